/*
 * Exercises AppPreferences. Values written through one instance are read by another and by get(),
 * the home-style flags are checked, and per-profile lists are tested. The active profile is read
 * from "active_profile" in the "hudson_profiles" preferences, and list values go into a
 * preferences file named after that profile. Changes to those lists are published on
 * PrefsMutationBus.
 */
package com.obrivio.tv.data

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AppPreferencesTest {

    private lateinit var ctx: Context

    @Before
    fun setUp() {
        ctx = RuntimeEnvironment.getApplication()
    }

    /**
     * commit() writes synchronously, so the next AppPreferences read already sees the new profile.
     */
    private fun activateProfile(name: String) {
        ctx.getSharedPreferences("hudson_profiles", Context.MODE_PRIVATE).edit()
            .putString("active_profile", name).commit()
    }

    @Test
    fun settingWrittenThroughOneInstanceIsReadByAnother() {
        val writer = AppPreferences(ctx)
        writer.baseUrl = "http://127.0.0.1:8080"
        writer.onboardingComplete = true
        writer.whosWatchingAutoPickWithinHours = 6
        // Stamping the failure time to now puts the provider-direct path into cooldown.
        writer.providerDirectFailedAtMs = System.currentTimeMillis()

        val reader = AppPreferences.get(ctx)
        assertEquals("http://127.0.0.1:8080", reader.baseUrl)
        assertEquals(reader.baseUrl, reader.storedBaseUrl)
        assertTrue(reader.onboardingComplete)
        assertEquals(6, AppPreferences(ctx).whosWatchingAutoPickWithinHours)
        assertTrue(reader.isProviderDirectInCooldown())
        // With the failure stamped two hours back, cooldown has ended, so its length is under two
        // hours. The other instance sees the change at once.
        reader.providerDirectFailedAtMs = System.currentTimeMillis() - 2 * 60 * 60 * 1000L
        assertFalse(writer.isProviderDirectInCooldown())
    }

    @Test
    fun homeStyleSelectsExactlyOneHome() {
        val p = AppPreferences(ctx)
        // Unset reads as TvBox, the style the settings screen labels it with.
        assertTrue(p.isTvBoxHome)
        // An unset style must not also count as any other home.
        assertFalse(p.isPremiumHome || p.isFireHome || p.isSparkHome)

        p.homeStyle = "premium"
        assertTrue(p.isPremiumHome())
        assertFalse(p.isTvBoxHome || p.isFireHome || p.isSparkHome)
        p.homeStyle = "spark"
        assertTrue(AppPreferences.get(ctx).isSparkHome)
        p.homeStyle = "fire"
        assertTrue(p.isFireHome())
        // A style outside the four known ones turns every flag off.
        p.homeStyle = "classic"
        assertFalse(p.isTvBoxHome || p.isPremiumHome || p.isFireHome || p.isSparkHome)
    }

    @Test
    fun listsBelongToTheActiveProfileInTheFileBackupAndHouseholdSyncRead() {
        val events = mutableListOf<PrefMutationEvent>()
        val listener: (PrefMutationEvent) -> Unit = { events += it }
        PrefsMutationBus.subscribe(listener)
        try {
            activateProfile("Anna Lee")
            val p = AppPreferences(ctx)
            // The toggle returns the new state: true when the id is added, false when it is
            // removed.
            assertTrue(p.toggleMovieFavorite("m1"))
            assertTrue(p.toggleMovieFavorite("m2"))
            assertFalse(p.toggleMovieFavorite("m1"))
            assertEquals(listOf("m2"), p.movieFavoriteIds)
            assertTrue(p.getMovieFavoriteUpdatedAt("m2") > 0L)

            // The layout ProfileStateBackup and HouseholdProfileSync read.
            val sp = ctx.getSharedPreferences("hudson_tv_prefs_profile_anna_lee", Context.MODE_PRIVATE)
            // The profile's file name uses its display name in lower case, with spaces turned into
            // underscores. The list is stored there comma-joined under "movie_favorites".
            assertEquals("m2", sp.getString("movie_favorites", ""))
            assertTrue(sp.getLong("movie_favorites_touched_at", 0L) > 0L)
            val meta = org.json.JSONObject(sp.getString("movie_favorites_meta_v3", "{}")!!)
            // m1 was added and then removed, and its meta entry keeps an "r" value no lower than
            // its "a" value.
            assertTrue(meta.getJSONObject("m1").getLong("r") >= meta.getJSONObject("m1").getLong("a"))

            activateProfile("Guest")
            // The same instance p now reads the new profile's file, so profile lookups happen on
            // each access rather than once at construction.
            assertFalse(p.isMovieFavorite("m2"))
            assertEquals(emptyList<String>(), AppPreferences.get(ctx).movieFavoriteIds)

            // Events reach the listener only after the main looper runs, so they are delivered
            // there. The three events follow the three toggles in order.
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
            assertEquals(listOf(true, true, false), events.filter { it.kind == PrefMutationKind.MOVIE_FAVORITE }.map { it.enabled })
        } finally {
            // Unsubscribing in finally keeps the listener from collecting events in later tests.
            PrefsMutationBus.unsubscribe(listener)
        }
    }
}
