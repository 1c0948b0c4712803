/*
 * Hosts the Fire home screen in one fragment container, or, when the Fire home preference is off,
 * passes the launch intent's extras to HomeActivity and closes. On a normal create it prefetches
 * content, adds FireHomeFragment only on a fresh start, hands the launch intent to that fragment,
 * then starts launch-time favorites and progress pulls, telemetry upload, DNS prewarming and a
 * launch counter. Later intents are stored with setIntent and go to the same fragment handler.
 * Each resume retries pending favorites syncs, and the menu key opens the TV guide.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.obrivio.tv.R
import com.obrivio.tv.admin.TelemetryCounters
import com.obrivio.tv.admin.TelemetryUploader
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.ContentPrefetcher
import com.obrivio.tv.data.FavoritesSyncManager
import com.obrivio.tv.data.VodFavoritesSyncManager
import com.obrivio.tv.data.VodProgressSyncManager
import com.obrivio.tv.guide.TvGuideActivity
import com.obrivio.tv.network.DnsPrewarmer
import com.obrivio.tv.ui.fire.FireHomeFragment

class FireHomeActivity : AppCompatActivity() {

    private fun dispatchNavigationIntent(navIntent: Intent) {
        // The safe cast yields null if the container holds no FireHomeFragment, and then the
        // navigation intent is dropped without error.
        val fragment = supportFragmentManager.findFragmentById(R.id.fireHomeHostContainer) as? FireHomeFragment
        fragment?.handleNavigationIntent(navIntent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!AppPreferences.get(this).isFireHome) {
            startActivity(
                Intent(this, HomeActivity::class.java).apply {
                    // Falls back to an empty Intent so putExtras always gets a non-null argument.
                    putExtras(intent ?: Intent())
                },
            )
            finish()
            // Returning here stops the layout, fragment and launch work below from running for an
            // activity that is already finishing.
            return
        }
        setContentView(R.layout.activity_home_fire_host)
        ContentPrefetcher.prefetchAll(this, lifecycleScope)
        // On recreation the fragment manager restores the existing fragment, so replacing it again
        // would throw away its state.
        if (savedInstanceState == null) {
            // A synchronous commit attaches the fragment before dispatchNavigationIntent looks it
            // up a few lines below.
            supportFragmentManager.beginTransaction()
                .replace(R.id.fireHomeHostContainer, FireHomeFragment())
                .commitNowAllowingStateLoss()
        }
        dispatchNavigationIntent(intent)
        FavoritesSyncManager.maybePullOnLaunch(this)
        VodFavoritesSyncManager.maybePullOnLaunch(this)
        VodProgressSyncManager.maybePullOnLaunch(this)
        TelemetryUploader.maybeUploadOnLaunch(this)
        DnsPrewarmer.prewarmOnLaunch(this)
        TelemetryCounters.inc(this, "app_launches")
    }

    override fun onResume() {
        super.onResume()
        FavoritesSyncManager.retryPendingIfAny(this)
        VodFavoritesSyncManager.retryPendingIfAny(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent means later reads of the activity's intent see this one, not the
        // launch intent.
        setIntent(intent)
        dispatchNavigationIntent(intent)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            TvGuideActivity.launch(this)
            // Returning true consumes the menu key so it goes no further.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
