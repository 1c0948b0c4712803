/*
 * Drives the profile picker against two extra sources of profiles. The first is a household backup
 * written to a local ObjectStoreServer. The second is TVs announced over network service
 * discovery, whose discovery and resolve callbacks the tests fire by hand through the NsdManager
 * shadow. setUp points the admin backup properties at that server, and tearDown stops it and
 * clears them, so each test starts from fresh settings. card returns null while no card carries
 * the name, so the tests can both poll for a card and check that one is gone.
 */
package com.obrivio.tv.ui

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obrivio.stubs.ObjectStoreServer
import com.obrivio.tv.R
import com.obrivio.tv.admin.AdminConfig
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.ProfileStateBackup
import com.obrivio.tv.host.Host
import com.obrivio.tv.network.HostBreaker
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Profiles found on another TV of the home, in the picker. Its own class: the household sync the picker
 * starts runs at most once per 30 s in a process.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class ProfilesFromAnotherTvTest {
    @get:Rule val tmp = TemporaryFolder()
    private val host = Host()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var store: ObjectStoreServer
    /**
     * The four property names, e.g. "endpoint" gives "hudson.admin.r2_endpoint"; one list, so
     * tearDown clears exactly what setUp set.
     */
    private val r2 = listOf("endpoint", "bucket", "access_key", "secret_key").map { "hudson.admin.r2_$it" }

    @Before fun setUp() {
        store = ObjectStoreServer("127.0.0.1", 0, tmp.newFolder("r2")).apply { start(5_000, false) }
        // zip pairs names and values by position: the server's URL on the port it chose, then the
        // bucket, the access key and the secret.
        r2.zip(listOf("http://127.0.0.1:${store.listeningPort}", "hudson", "key", "secret")).forEach { (k, v) -> System.setProperty(k, v) }
        AdminConfig.enabled = true
        HostBreaker.onSuccess("127.0.0.1")
        val prefs = AppPreferences.get(app)
        prefs.homeStyle = "classic"
        prefs.username = "demo"
        prefs.password = "demo"
    }

    @After fun tearDown() {
        store.stop()
        r2.forEach { System.clearProperty(it) }
    }

    /**
     * Flattens a view tree depth first, each view before its children; a plain View yields just
     * itself.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun card(a: ProfilePickerActivity, name: String): View? {
        val container = a.findViewById<ViewGroup>(R.id.profileContainer)
        return (0 until container.childCount).map(container::getChildAt).firstOrNull { c -> views(c).any { it.id == R.id.cardName && (it as TextView).text == name } }
    }

    /** The account's backup (another TV's profiles, in the object store) adds Carla, marked new; a TV advertising Dana on the LAN shows her under the network profiles, and picking her adds and opens her. */
    @Test fun profilesFromTheHouseholdBackupAndTheLanShowInThePicker() {
        // Carla is backed up and then deleted locally, so the picker can only get her back from
        // the backup; asserting the backup's result stops the test if the upload failed.
        ProfilesStore.addProfile(app, "Carla")
        assertTrue(runBlocking { ProfileStateBackup.backupAllProfiles(app) })
        ProfilesStore.deleteProfile(app, "Carla")

        val a = host.start(ProfilePickerActivity::class.java.name) as ProfilePickerActivity
        var t = 0
        // The sync fetches the backup after the picker starts, so this waits up to 50 rounds of
        // 100 ms, about 5 s, before the lookup below must succeed.
        while (card(a, "Carla") == null && t++ < 50) host.settle(100)
        val meta = views(card(a, "Carla")!!).first { it.id == R.id.cardMeta } as TextView
        assertEquals("\u2726 New from your household", meta.text.toString())

        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val found = NsdServiceInfo().apply { serviceName = "Living Room"; serviceType = "_hudsontv._tcp." }
        // Calling onServiceFound on the listeners the picker registered for the service type acts
        // as the platform reporting a TV; the picker then asks to resolve it, which the resolve
        // listeners below depend on.
        nsd.getDiscoveryListeners("_hudsontv._tcp.")!!.forEach { it.onServiceFound(found) }
        // The TXT attribute p carries the TV's profiles as a JSON array; deviceName is what the
        // card's meta line shows after the home network label.
        val resolved = NsdServiceInfo().apply {
            serviceName = "Living Room"; host = InetAddress.getByName("127.0.0.1"); port = 9
            setAttribute("p", """[{"name":"Dana","deviceName":"Living Room TV"}]""")
        }
        nsd.getResolveListeners(found)!!.forEach { it.onServiceResolved(resolved) }
        host.settle(300)
        val dana = card(a, "Dana")!!
        assertEquals("Home network \u2022 Living Room TV", (views(dana).first { it.id == R.id.cardMeta } as TextView).text.toString())
        dana.performClick()
        host.settle(500)
        assertTrue(ProfilesStore.getProfiles(app).any { it.name == "Dana" })
        assertEquals("Dana", ProfilesStore.getActiveName(app))
        assertEquals(HomeActivity::class.java, host.current?.javaClass)
    }

    /** A TV that leaves the network takes its profiles out of the picker (the lost event names the service only). */
    @Test fun aTvThatLeavesTheNetworkTakesItsProfilesAway() {
        val a = host.start(ProfilePickerActivity::class.java.name) as ProfilePickerActivity
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val found = NsdServiceInfo().apply { serviceName = "Den"; serviceType = "_hudsontv._tcp." }
        nsd.getDiscoveryListeners("_hudsontv._tcp.")!!.forEach { it.onServiceFound(found) }
        val resolved = NsdServiceInfo().apply {
            serviceName = "Den"; host = InetAddress.getByName("127.0.0.1"); port = 9
            setAttribute("p", """[{"name":"Eli"}]""")
        }
        nsd.getResolveListeners(found)!!.forEach { it.onServiceResolved(resolved) }
        host.settle(300)
        assertTrue(card(a, "Eli") != null)
        // The lost event carries only the service name and type, not the profiles, so the picker
        // has to drop what it took from that service by its name.
        nsd.getDiscoveryListeners("_hudsontv._tcp.")!!.forEach { it.onServiceLost(found) }
        host.settle(300)
        assertEquals(null, card(a, "Eli"))
    }
}
