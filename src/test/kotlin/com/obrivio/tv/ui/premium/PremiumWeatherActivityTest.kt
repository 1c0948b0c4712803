package com.obrivio.tv.ui.premium

import android.view.View
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.databinding.ActivityPremiumWeatherBinding
import com.obrivio.tv.host.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** F12: the Premium weather screen with no weather service set shows the state and no alerts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class PremiumWeatherActivityTest {
    @Test fun showsTheStateAndNoAlertsWithNoServiceSet() {
        System.clearProperty("hudson.weather.base_url")
        AppPreferences.get(RuntimeEnvironment.getApplication()).userState = "tx"
        val host = Host()
        val a = host.start(PremiumWeatherActivity::class.java.name)!!
        host.settle(300)
        val b = ActivityPremiumWeatherBinding.bind(a.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) })
        assertEquals("TX", b.premWxCity.text.toString())
        assertEquals(View.GONE, b.premWxAlerts.visibility)
        assertEquals(View.VISIBLE, b.premWxFull.visibility)
    }
}
