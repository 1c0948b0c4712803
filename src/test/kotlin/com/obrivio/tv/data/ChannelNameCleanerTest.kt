/*
 * Checks the String extensions that clean channel names: trailing quality tags, a country prefix
 * before a separator, and hash marks at either end.
 */
package com.obrivio.tv.data

import org.junit.Assert.assertEquals
import org.junit.Test

class ChannelNameCleanerTest {
    @Test
    fun qualityTagsGoOnlyWhenTheyAreKnownAndTrailing() {
        // Both trailing tags are known, so both go.
        assertEquals("ESPN", "ESPN ᴴᴰ ᴿᴬᵂ".stripQualityTags())
        // The last tag is not a known one, so nothing is stripped, not even the known tag before
        // it.
        assertEquals("ESPN ᴴᴰ ᶠᴼˣ", "ESPN ᴴᴰ ᶠᴼˣ".stripQualityTags())
        // A name made only of a tag is kept whole.
        assertEquals("ᴴᴰ", "ᴴᴰ".stripQualityTags())
        assertEquals("SPORTS HD", "SPORTS HD".stripQualityTags())
    }

    @Test
    fun countryPrefixGoesOnlyForTheFourCountriesBeforeASeparator() {
        assertEquals("CNN HD", "US: CNN HD".stripCountryPrefix())
        assertEquals("BBC One", "uk | BBC One".stripCountryPrefix())
        // Only the first prefix is removed.
        assertEquals("UK: X", "US: UK: X".stripCountryPrefix())
        assertEquals("FOX SOCCER PLUS", "FOX SOCCER PLUS".stripCountryPrefix())
        assertEquals("DE: ARD", "DE: ARD".stripCountryPrefix())
        // A prefix with nothing after it is left as it is.
        assertEquals("US:", "US:".stripCountryPrefix())
    }

    @Test
    fun hashMarksGoAtTheEndsOnly() {
        assertEquals("AE Visual HD", "#AE Visual HD#".cleanChannelName())
        assertEquals("Channel #5", "## Channel #5".cleanChannelName())
        // A name made only of hash marks is kept rather than emptied.
        assertEquals("###", "###".cleanChannelName())
    }
}
