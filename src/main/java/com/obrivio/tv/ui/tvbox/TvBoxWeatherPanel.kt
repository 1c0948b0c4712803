package com.obrivio.tv.ui.tvbox

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.NotificationSources
import com.obrivio.tv.data.WeatherManager
import com.obrivio.tv.databinding.FragmentTvboxGuideBinding
import com.obrivio.tv.ui.widget.WeatherAnimationView.WeatherMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The TvBox weather from [WeatherManager], read each time the home resumes (Settings may have changed the place),
 * its alerts synced to the notification inbox as the classic home does: the top bar's last entry (tvboxDatePanel)
 * shows the temperature with the icon, or the words (Settings → Weather: Icons / Text); OK on it opens the weather
 * panel over the guide (hidden meanwhile) with the place, the conditions line and the coming days, the scene of the
 * WMO code and the alert badge; a place the service doesn't know gets the placeholder line. OK or BACK
 * ([closeWeatherPanel]) closes it. With weather off or no place the entry stays blank and unreachable.
 */
internal fun TvBoxGuideFragment.bindWeatherPanel(b: FragmentTvboxGuideBinding) {
    var snap: WeatherManager.Snapshot? = null
    b.tvboxDatePanel.setOnClickListener {
        val s = snap ?: return@setOnClickListener
        val now = s.now
        val day = SimpleDateFormat("EEE", Locale.US)
        b.tvboxWeatherBrand.text = "Weather"
        b.tvboxWeatherCity.text = s.place
        b.tvboxWeatherLine.text = now?.let { n ->
            "${WeatherManager.looks(n.code).first} ${n.tempF}°  ${WeatherManager.looks(n.code).second}\n" +
                s.days.joinToString("   ") { "${day.format(Date(it.dateMs))} ${WeatherManager.looks(it.code).first} ${it.highF}°/${it.lowF}°" }
        }.orEmpty()
        b.tvboxWeatherAnim.setMode(now?.let { WeatherMode.fromWmo(it.code, it.isNight) } ?: WeatherMode.UNKNOWN)
        b.tvboxWeatherAlertBadge.text = s.alerts.joinToString("  ·  ") { "⚠ $it" }
        b.tvboxWeatherAlertBadge.visibility = if (s.alerts.isEmpty()) View.GONE else View.VISIBLE
        b.tvboxWeatherPlaceholder.text = if (now == null) "No weather for this place" else ""
        b.tvboxWeatherPlaceholder.visibility = if (now == null) View.VISIBLE else View.GONE
        b.tvboxWeatherPanel.visibility = View.VISIBLE
        b.tvboxGuideRoot.visibility = View.INVISIBLE
        b.tvboxWeatherFocus.requestFocus()
    }
    b.tvboxWeatherFocus.setOnClickListener { closeWeatherPanel(b) }
    viewLifecycleOwner.lifecycleScope.launch {
        viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            val s = withContext(Dispatchers.IO) { WeatherManager.getWeather(requireContext().applicationContext, false) }
            snap = s
            NotificationSources.refreshWeather(requireContext())
            val now = s?.now
            val looks = now?.let { WeatherManager.looks(it.code) }
            b.tvboxDateText.text = when {
                s == null -> ""
                now == null || looks == null -> "Weather"
                AppPreferences.get(requireContext()).weatherShowIcons -> "${looks.first} ${now.tempF}°"
                else -> "${looks.second} ${now.tempF}°"
            }
            b.tvboxDatePanel.isFocusable = s != null
        }
    }
}

/** Closes the weather panel when it is open, focus back on its entry; false when it wasn't open. */
internal fun closeWeatherPanel(b: FragmentTvboxGuideBinding): Boolean {
    if (b.tvboxWeatherPanel.visibility != View.VISIBLE) return false
    b.tvboxWeatherPanel.visibility = View.GONE
    b.tvboxGuideRoot.visibility = View.VISIBLE
    b.tvboxDatePanel.requestFocus()
    return true
}
