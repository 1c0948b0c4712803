package com.obrivio.tv.ui

import android.content.Context

/**
 * Lưu/đọc lựa chọn tỉ lệ khung hình cho từng phim, khóa theo vodId, trong một file
 * SharedPreferences riêng.
 */
internal object VodAspectRatioStore {

    /**
     * Các chế độ tỉ lệ khung hình, kèm nhãn ngắn cho nút và nhãn cho danh sách chọn.
     * Giá trị lưu là tên hằng số enum.
     */
    enum class AspectMode(val buttonLabel: String, val pickerLabel: String) {
        /**
         * The saved value is the constant name, so renaming a constant makes older saves fall back
         * to NORMAL, while reordering is harmless.
         */
        NORMAL("NORM", "Normal"),
        ZOOM("ZOOM", "Zoom"),
        STRETCH_4_3("4:3", "4:3"),
        STRETCH_16_9("16:9", "16:9"),
        ORIGINAL("ORIG", "Original"),
        STRETCH_14_9("14:9", "14:9"),
    }

    private const val PREFS_NAME = "hudson_aspect_ratio"

    fun load(context: Context, vodId: String): AspectMode {
        if (vodId.isBlank()) return AspectMode.NORMAL
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The key is "ar_" plus the vodId, so vodId "42" is stored under "ar_42".
        val name = prefs.getString("ar_$vodId", null) ?: return AspectMode.NORMAL
        // An unknown or stale stored name falls back to NORMAL instead of throwing.
        return runCatching { AspectMode.valueOf(name) }.getOrDefault(AspectMode.NORMAL)
    }

    fun save(context: Context, vodId: String, mode: AspectMode) {
        if (vodId.isBlank()) return
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString("ar_$vodId", mode.name).apply()
    }
}
