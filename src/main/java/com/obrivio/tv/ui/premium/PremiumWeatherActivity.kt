package com.obrivio.tv.ui.premium

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.WeatherManager
import com.obrivio.tv.databinding.ActivityPremiumWeatherBinding
import com.obrivio.tv.ui.widget.WeatherAnimationView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The Premium WEATHER route from [WeatherManager]: the user's place, its conditions (icon, temperature, words, the
 * day's high and low) over the scene of its WMO code, the alerts, the coming hours and days and the humidity and
 * wind. A place the service doesn't know shows its empty line. With weather off (no service set) or no place,
 * nothing is fetched and the scene stays UNKNOWN with no alerts. BACK returns to live TV.
 */
class PremiumWeatherActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPremiumWeatherBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPremiumWeatherBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.premWxMini.visibility = View.GONE
        binding.premWxFull.visibility = View.VISIBLE
        binding.premWxScene.setMode(WeatherAnimationView.WeatherMode.UNKNOWN)
        binding.premWxCity.text = AppPreferences.get(this).userState.trim().uppercase()
        lifecycleScope.launch {
            val snap = withContext(Dispatchers.IO) { WeatherManager.getWeather(applicationContext, false) }
            binding.premWxAlerts.removeAllViews()
            snap?.alerts?.forEach { text ->
                binding.premWxAlerts.addView(TextView(this@PremiumWeatherActivity).apply {
                    this.text = "⚠ $text"
                    setTextColor(0xFFE5484D.toInt())
                    textSize = 16f
                })
            }
            binding.premWxAlerts.visibility = if (snap?.alerts.isNullOrEmpty()) View.GONE else View.VISIBLE
            if (snap == null) return@launch
            val now = snap.now
            val today = snap.days.firstOrNull()
            binding.premWxCity.text = snap.place
            binding.premWxIcon.text = now?.let { WeatherManager.looks(it.code).first }.orEmpty()
            binding.premWxTemp.text = now?.let { "${it.tempF}°" }.orEmpty()
            binding.premWxCond.text = now?.let { WeatherManager.looks(it.code).second } ?: "No weather for this place"
            binding.premWxHeroMeta.text = today?.let { "Today  H ${it.highF}°  L ${it.lowF}°" }.orEmpty()
            now?.let {
                binding.premWxScene.setMode(WeatherAnimationView.WeatherMode.fromWmo(it.code, it.isNight))
                binding.premWxScene.windMph = it.windMph.toFloat()
            }
            val hour = SimpleDateFormat("h a", Locale.US)
            val day = SimpleDateFormat("EEE", Locale.US)
            fill(binding.premWxHourly, snap.hours.map { "${hour.format(Date(it.timeMs))}\n${WeatherManager.looks(it.code).first}\n${it.tempF}°" })
            fill(binding.premWxDaily, snap.days.map { "${day.format(Date(it.dateMs))}\n${WeatherManager.looks(it.code).first}\n${it.highF}° / ${it.lowF}°" })
            fill(binding.premWxStats, now?.let { listOf("Humidity ${it.humidity}%", "Wind ${it.windMph} mph") }.orEmpty())
        }
    }

    /** One equal-width cell a text in [row]. */
    private fun fill(row: LinearLayout, cells: List<String>) {
        row.removeAllViews()
        cells.forEach { text ->
            row.addView(TextView(this).apply {
                this.text = text
                gravity = Gravity.CENTER
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 14f
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
    }
}
