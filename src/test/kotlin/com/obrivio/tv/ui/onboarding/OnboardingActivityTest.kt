package com.obrivio.tv.ui.onboarding

import android.content.Intent
import android.net.Uri
import com.obrivio.stubs.ObjectStoreServer
import com.obrivio.stubs.PanelServer
import com.obrivio.tv.network.HostBreaker
import com.obrivio.tv.admin.ActivationCoordinator
import com.obrivio.tv.admin.ActivationCoordinator.Step
import com.obrivio.tv.admin.AdminConfig
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.host.Host
import java.io.File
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
import org.robolectric.annotation.Config

/** Onboarding by activation link, against the panel and object-store stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class OnboardingActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var panel: PanelServer
    private lateinit var store: ObjectStoreServer
    private val host = Host()
    private val prefs get() = AppPreferences.get(RuntimeEnvironment.getApplication())
    private val r2 = listOf("endpoint", "bucket", "access_key", "secret_key").map { "hudson.admin.r2_$it" }

    @Before fun setUp() {
        panel = PanelServer("127.0.0.1", 0, File("stubs/data")).apply { start(5_000, false) }
        store = ObjectStoreServer("127.0.0.1", 0, tmp.newFolder("r2")).apply { start(5_000, false) }
        // The admin settings a run passes with -D, read when used; the app started before they were set.
        r2.zip(listOf("http://127.0.0.1:${store.listeningPort}", "hudson", "key", "secret")).forEach { (k, v) -> System.setProperty(k, v) }
        AdminConfig.enabled = true
        // An earlier test's stand-ins on this host may have tripped the app's connection breaker.
        HostBreaker.onSuccess("127.0.0.1")
    }

    @After fun tearDown() {
        panel.stop(); store.stop()
        r2.forEach { System.clearProperty(it) }
    }

    private fun activate(pass: String): Step {
        val link = "hudsontv://onboard?server=127.0.0.1:${panel.listeningPort}&user=demo&pass=$pass"
        host.start(OnboardingActivity::class.java.name, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        var t = 0
        while (ActivationCoordinator.currentStep.value !in setOf(Step.READY, Step.FAILED) && t++ < 600) host.settle(100)
        return ActivationCoordinator.currentStep.value
    }

    /** The link stores the account, the heartbeat lands in the object store and the pipeline reaches READY. */
    @Test fun activationLinkSignsInAndLoadsTheCatalog() {
        val step = activate("demo")
        assertEquals("http://127.0.0.1:${panel.listeningPort}", prefs.baseUrl)
        assertEquals("demo", prefs.username)
        assertEquals(ActivationCoordinator.failureReason.value, Step.READY, step)
        assertTrue(prefs.onboardingComplete)
        assertTrue(tmp.root.walk().any { it.name == "heartbeat.json" })
    }

    /** A wrong password stops the pipeline at the provider step, which says why (the panel's answer has no message). */
    @Test fun wrongPasswordFailsAtTheProviderStep() {
        assertEquals(Step.FAILED, activate("wrong"))
        assertEquals("CONNECTING_PROVIDER: Credentials rejected by provider", ActivationCoordinator.failureReason.value)
    }
}
