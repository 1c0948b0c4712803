package com.obrivio.tv.remote

import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.host.Host
import com.obrivio.tv.ui.remote.PlaybackLanSyncManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** LAN sync between TVs: another TV on the LAN pulls this TV's lists from its sync server (:8787). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class LanSyncTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @After
    fun stop() = PlaybackLanSyncManager.stop()

    private fun pull(token: String): Pair<Int, String> {
        val c = URL("http://127.0.0.1:8787/sync/pull").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("X-Hudson-Lan-Token", token)
        c.outputStream.use { it.write("{\"since\":0}".toByteArray()) }
        val code = c.responseCode
        return code to (if (code < 400) c.inputStream else c.errorStream).bufferedReader().use { it.readText() }
    }

    @Test
    fun aPairedTvPullsTheFavouritesAndAStrangerIsRefused() {
        val prefs = AppPreferences.get(ctx)
        prefs.lanPairToken = "household-token"
        prefs.toggleMovieFavorite("4242")
        awaitTheAppsLanSync() // the app's start-up starts the manager too, so it doesn't start or bind 8787 after ours below
        PlaybackLanSyncManager.stop() // the manager is process-wide: an earlier test's application may have started it at boot
        PlaybackLanSyncManager.start(ctx)
        val (status, body) = pull("household-token")
        assertEquals(200, status)
        assertTrue(body, JSONObject(body).getJSONArray("movieFavorites").toString().contains("4242"))
        assertEquals(401, pull("not-the-token").first)
    }
}
