package com.obrivio.tv.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** The profile screens: the picker at launch, its edit menu and who's watching (profiles from another TV: ProfilesFromAnotherTvTest). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class ProfilePickerActivityTest {
    private val host = Host()
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = AppPreferences.get(app)

    @Before fun setUp() {
        prefs.homeStyle = "classic"
        prefs.username = "demo"
        prefs.password = "demo"
        ProfilesStore.addProfile(app, "Anna")
        ProfilesStore.addProfile(app, "Ben")
        prefs.setProfilePin("Ben", "4321")
    }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun names(a: Activity) = views(a.findViewById(R.id.profileContainer)).filter { it.id == R.id.cardName }.map { (it as TextView).text.toString() }

    private fun card(a: Activity, name: String): View {
        val container = a.findViewById<ViewGroup>(R.id.profileContainer)
        return (0 until container.childCount).map(container::getChildAt).first { c -> views(c).any { it.id == R.id.cardName && (it as TextView).text == name } }
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun answer(text: String) {
        val d = dialog()
        views(d.window!!.decorView).filterIsInstance<EditText>().first().setText(text)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.settle(300)
    }

    /** Guest, which every list shows, can't be deleted: it came back with a blank id. */
    @Test fun guestCannotBeDeleted() {
        val id = ProfilesStore.idForName(app, "Guest")
        assertFalse(ProfilesStore.deleteProfile(app, "Guest"))
        assertEquals(id, ProfilesStore.idForName(app, "Guest"))
    }

    /** The picker and a profile PIN: it lists the profiles over its backdrop, a card focused; a wrong PIN is refused, the right one opens the home. */
    @Test fun pickingAProfileNeedsItsPinAndOpensTheHome() {
        val a = host.start(ProfilePickerActivity::class.java.name) as ProfilePickerActivity
        assertTrue(names(a).containsAll(listOf("Anna", "Ben", "Guest")))
        assertTrue(views(a.window.decorView).any { it is PosterWallView })
        // With no touch mode a card has the focus, so OK picks it (renders in onResume dropped its request).
        assertTrue(card(a, ProfilesStore.getActiveName(app)).isFocused)
        card(a, "Ben").performClick()
        answer("1111")
        assertEquals(ProfilePickerActivity::class.java, host.current?.javaClass)
        assertFalse(ProfilesStore.getActiveName(app) == "Ben")
        card(a, "Ben").performClick()
        answer("4321")
        assertEquals(HomeActivity::class.java, host.current?.javaClass)
        assertTrue(host.current!!.intent.getBooleanExtra(HomeActivity.EXTRA_SKIP_WHO_WATCHING, false))
        assertEquals("Ben", ProfilesStore.getActiveName(app))
    }

    /** The picker's featured banner takes the backdrop of the featured manifest (fetched at start from
     *  media-proxy.example's stand-in) and puts its image (image.tmdb.org) in pickerFeaturedBackdropView. */
    @Test fun pickerShowsTheFeaturedBackdrop() {
        val a = host.start(ProfilePickerActivity::class.java.name) as ProfilePickerActivity
        fun shown() = org.robolectric.shadows.ShadowLog.getLogsForTag("FeaturedTrailerPlayer").any { it.msg.startsWith("showing backdrop [1/1] The Long Road") }
        var t = 0
        while (!shown() && t++ < 300) host.settle(250)
        assertTrue(shown())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.pickerFeaturedBackdropView).visibility)
    }

    /** Holding OK on a card opens its edit menu: rename (the PIN moves with the name), set a PIN, delete. */
    @Test fun editMenuRenamesSetsAPinAndDeletes() {
        val a = host.start(ProfilePickerActivity::class.java.name) as ProfilePickerActivity
        card(a, "Ben").performLongClick()
        shadowOf(dialog()).clickOnItem(0)
        answer("Benjamin")
        assertTrue(names(a).contains("Benjamin"))
        assertEquals("4321", prefs.getProfilePin("Benjamin"))

        card(a, "Anna").performLongClick()
        shadowOf(dialog()).clickOnItem(2)
        answer("12")
        assertEquals("", prefs.getProfilePin("Anna"))
        card(a, "Anna").performLongClick()
        shadowOf(dialog()).clickOnItem(2)
        answer("2580")
        assertEquals("2580", prefs.getProfilePin("Anna"))

        card(a, "Benjamin").performLongClick()
        shadowOf(dialog()).clickOnItem(3)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.settle(300)
        assertFalse(ProfilesStore.getProfiles(app).any { it.name == "Benjamin" })
        assertFalse(names(a).contains("Benjamin"))
        assertEquals("", prefs.getProfilePin("Benjamin"))
    }

    /** The edit menu changes a profile's avatar to a built-in one; a profile with a photo gets "Reframe photo", whose D-pad offsets OK keeps. */
    @Test fun editMenuPicksAnAvatarAndReframesAPhoto() {
        val png = java.io.ByteArrayOutputStream().also { android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        ProfilesStore.setAvatarFile(app, "Ben", ProfilesStore.saveAvatarBytes(app, "Ben", png, "image/png")!!)
        val a = host.start(ProfilePickerActivity::class.java.name) as ProfilePickerActivity
        card(a, "Anna").performLongClick()
        shadowOf(dialog()).clickOnItem(1)
        val tile = views(dialog().window!!.decorView).first { it.contentDescription == "Avatar option 2" }
        (tile.parent as View).performClick()
        assertEquals(R.drawable.avatar_hudson_king, ProfilesStore.getProfiles(app).first { it.name == "Anna" }.avatarRes)

        card(a, "Ben").performLongClick()
        shadowOf(dialog()).clickOnItem(1)
        for (k in listOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER)) a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, k))
        val step = (12 * a.resources.displayMetrics.density).toInt().toFloat()
        val crop = a.getSharedPreferences("hudson_avatar_crop", android.content.Context.MODE_PRIVATE)
        assertEquals(2 * step, crop.getFloat("Ben_x", 0f), 0.01f)
        assertEquals(step, crop.getFloat("Ben_y", 0f), 0.01f)
    }

    /** Renaming a profile keeps its reframed photo's offset under the new name. */
    @Test fun renameKeepsTheReframedPhotoOffset() {
        val crop = app.getSharedPreferences("hudson_avatar_crop", android.content.Context.MODE_PRIVATE)
        crop.edit().putFloat("Ben_x", 24f).putFloat("Ben_y", -12f).commit()
        val a = host.start(ProfilePickerActivity::class.java.name) as ProfilePickerActivity
        card(a, "Ben").performLongClick()
        shadowOf(dialog()).clickOnItem(0)
        answer("Benjamin")
        assertEquals(24f, crop.getFloat("Benjamin_x", 0f), 0.01f)
        assertEquals(-12f, crop.getFloat("Benjamin_y", 0f), 0.01f)
    }

    /** The home's profile badge opens Who's Watching; picking a profile makes it active and returns home. */
    @Test fun whoWatchingFromTheHomeSwitchesProfile() {
        host.start(HomeActivity::class.java.name, Intent().putExtra(HomeActivity.EXTRA_SKIP_WHO_WATCHING, true))
        host.current!!.findViewById<View>(R.id.profileBadge).performClick()
        host.settle(500)
        val ww = pick("Anna")
        assertEquals("Anna", ProfilesStore.getActiveName(app))
        assertTrue(ww.isFinishing)
        assertEquals(HomeActivity::class.java, host.current?.javaClass)
    }

    private fun pick(name: String): WhoWatchingActivity {
        val ww = host.current as WhoWatchingActivity
        val row = views(ww.findViewById(R.id.profileList)).first { (it as? TextView)?.text == name }
        generateSequence(row) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        host.settle(500)
        return ww
    }

    /** Who's Watching turns to the next backdrop once the pool (here the saved one) has loaded after the screen resumed. */
    @Test fun whoWatchingRotatesTheBackdropsOnceTheyLoad() {
        val pool = org.json.JSONArray((1..20).map { org.json.JSONObject().put("id", "b$it").put("url", "http://127.0.0.1:9/b$it.jpg").put("title", "Backdrop $it") })
        app.getSharedPreferences("hudson_ww_backdrop_cache", 0).edit().putString("backdrop_urls_json_v1", pool.toString())
            .putLong("backdrop_urls_saved_at_v1", System.currentTimeMillis()).commit()
        val title = host.start(WhoWatchingActivity::class.java.name)!!.findViewById<TextView>(R.id.wwBackdropTitle)
        host.settle(1_000)
        val first = title.text.toString()
        host.settle(8_000)
        assertTrue(first, first.startsWith("Backdrop") && title.text.toString() != first)
    }

    /** Who's Watching on the TvBox home's plain start opens the home of the stored style. */
    @Test fun whoWatchingOpensTheStoredHomeStyle() {
        prefs.homeStyle = "tvbox"
        host.start(com.obrivio.tv.ui.tvbox.TvBoxHomeActivity::class.java.name, Intent())
        pick("Anna")
        assertEquals(com.obrivio.tv.ui.tvbox.TvBoxHomeActivity::class.java, host.current?.javaClass)
    }
}
