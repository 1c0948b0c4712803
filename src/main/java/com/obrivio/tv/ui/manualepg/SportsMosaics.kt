package com.obrivio.tv.ui.manualepg

/**
 * Title guard for mosaic playback: names of known reality and entertainment shows are not
 * treated as sport.
 */
object SportsMosaics {
    /**
     * Whole words only, ignoring case; "big brother", "big-brother" and "bigbrother" all match,
     * but "survivors" does not match "survivor".
     */
    private val NON_SPORT_RX = Regex(
        "\\b(big[\\- ]?brother|celebrity[\\- ]?big[\\- ]?brother|love[\\- ]?island|bachelor(ette)?" +
        "|survivor|the[\\- ]?voice|american[\\- ]?idol|masterchef|dancing[\\- ]?with[\\- ]?the[\\- ]?stars" +
        "|strictly|housemates|geordie[\\- ]?shore|jersey[\\- ]?shore|keeping[\\- ]?up|real[\\- ]?housewives" +
        "|the[\\- ]?traitors|the[\\- ]?circle|too[\\- ]?hot)\\b",
        RegexOption.IGNORE_CASE
    )

    /** True when [name] is not blank and matches none of the known non-sport shows. */
    fun isSport(name: String): Boolean =
        name.isNotBlank() && !NON_SPORT_RX.containsMatchIn(name)
}
