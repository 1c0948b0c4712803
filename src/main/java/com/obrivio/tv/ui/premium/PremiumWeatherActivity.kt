package com.obrivio.tv.ui.premium

import android.os.Bundle
import android.view.View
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

/**
 * The Premium WEATHER route: the animated scene behind the user's state and its current alerts
 * from [WeatherManager]. With weather off (no service set) or no state, nothing is fetched and
 * the scene stays UNKNOWN with no alerts. BACK returns to live TV.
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
        }
    }
}
