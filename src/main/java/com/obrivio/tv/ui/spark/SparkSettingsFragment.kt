package com.obrivio.tv.ui.spark

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.ui.NavigationRouter

/**
 * Settings tab of the Spark home (SparkHomeFragment.ensureSettingsFragment places it in
 * sparkSettingsContainer): the tab Spark opens on (AppPreferences.sparkStartupTab, read by
 * SparkHomeFragment.startupTabFromPrefs), and a way to the app's settings screen.
 */
class SparkSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The values land in the store AppPreferences reads.
        preferenceManager.sharedPreferencesName = AppPreferences.PREFS_NAME
        setPreferencesFromResource(R.xml.spark_preferences, rootKey)
        findPreference<androidx.preference.Preference>("spark_all_settings")?.setOnPreferenceClickListener {
            NavigationRouter.openSettings(requireActivity())
            true
        }
    }
}
