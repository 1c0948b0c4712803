package com.obrivio.tv.ui.spark

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.obrivio.tv.R

/**
 * Settings tab of the Spark home (SparkHomeFragment.ensureSettingsFragment places it in
 * sparkSettingsContainer). It hands on to the app's settings screen.
 */
class SparkSettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val open = Button(context).apply {
            setText(R.string.title_settings)
            isFocusable = true
            setOnClickListener {
                startActivity(Intent().setClassName(context, "com.obrivio.tv.ui.SettingsActivity"))
            }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(open)
        }
    }
}
