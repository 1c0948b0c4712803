/*
 * Lets the user view, edit, test and clear a stored TMDB read token. onCreate binds the views,
 * wires click and focus listeners, and draws the token state; onResume redraws it from
 * AppPreferences so the screen matches the stored value each time it returns. Saving a token from
 * the dialog also wipes cached files and two SharedPreferences caches before redrawing. testToken
 * sends a request to the TMDB authentication endpoint on the IO dispatcher, then restores the
 * button and reports the result on the main thread.
 */
package com.obrivio.tv.ui.tvbox

import android.app.AlertDialog
import android.os.Bundle
import android.view.KeyEvent
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

class TmdbSettingsActivity : AppCompatActivity() {

    private lateinit var tokenStatus: TextView
    private lateinit var tokenPreview: TextView
    private lateinit var editTokenBtn: TextView
    private lateinit var clearCacheBtn: TextView
    private lateinit var testTokenBtn: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tmdb_settings)
        tokenStatus = findViewById(R.id.tmdbTokenStatus)
        tokenPreview = findViewById(R.id.tmdbTokenPreview)
        editTokenBtn = findViewById(R.id.tmdbEditTokenBtn)
        clearCacheBtn = findViewById(R.id.tmdbClearCacheBtn)
        testTokenBtn = findViewById(R.id.tmdbTestTokenBtn)

        editTokenBtn.setOnClickListener { promptEditToken() }
        // Focused buttons turn white and unfocused ones blue, so D-pad focus is visible; the same
        // pattern repeats for each button.
        editTokenBtn.setOnFocusChangeListener { _, hasFocus ->
            editTokenBtn.setTextColor(if (hasFocus) 0xFFFFFFFF.toInt() else 0xFF4488FF.toInt())
        }
        clearCacheBtn.setOnClickListener { clearTmdbCache() }
        clearCacheBtn.setOnFocusChangeListener { _, hasFocus ->
            clearCacheBtn.setTextColor(if (hasFocus) 0xFFFFFFFF.toInt() else 0xFF4488FF.toInt())
        }
        testTokenBtn.setOnClickListener { testToken() }
        testTokenBtn.setOnFocusChangeListener { _, hasFocus ->
            testTokenBtn.setTextColor(if (hasFocus) 0xFFFFFFFF.toInt() else 0xFF4488FF.toInt())
        }

        refreshTokenDisplay()
    }

    override fun onResume() {
        super.onResume()
        refreshTokenDisplay()
    }

    private fun refreshTokenDisplay() {
        val token = AppPreferences.get(this).tmdbReadToken.trim()
        if (token.isBlank()) {
            tokenStatus.text = "Not configured"
            tokenStatus.setTextColor(android.graphics.Color.GRAY)
            tokenPreview.text = ""
        } else {
            tokenStatus.text = "Token configured"
            tokenStatus.setTextColor(0xFF4CAF50.toInt())
            // Only long tokens are masked. A 40-character token shows its first 8 characters, "…",
            // then its last 8. A token of 20 or fewer characters is shown whole.
            tokenPreview.text = if (token.length > 20) token.take(8) + "…" + token.takeLast(8) else token
        }
    }

    private fun promptEditToken() {
        val dialog = AlertDialog.Builder(this)
            .setTitle("TMDB Read Token")
            .setMessage("Paste your TMDB Read Access Token:")
            .create()
        val input = EditText(this).apply {
            setSingleLine(false)
            minLines = 3
            maxLines = 6
            // The field starts with the stored value untrimmed, while Save trims it.
            setText(AppPreferences.get(this@TmdbSettingsActivity).tmdbReadToken)
        }
        dialog.setView(input)
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Save") { _, _ ->
            val newValue = input.text.toString().trim()
            // Saving an empty field stores an empty string, which the display then shows as "Not
            // configured".
            AppPreferences.get(this).tmdbReadToken = newValue
            // Any cache is cleared on every save, even if the token is unchanged. clearTmdbCache
            // shows its own toast, so a save shows two toasts.
            clearTmdbCache()
            refreshTokenDisplay()
            Toast.makeText(this, "Token saved", Toast.LENGTH_SHORT).show()
        }
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel") { d, _ -> d.dismiss() }
        dialog.show()
    }

    private fun clearTmdbCache() {
        // Any exception from deleting files or editing preferences is swallowed, and the "cleared"
        // toast is shown anyway. listFiles returns null if the directory can't be read, so nothing
        // is deleted. Only top-level entries are matched, and File.delete fails on non-empty
        // directories.
        runCatching {
            cacheDir.listFiles { f -> f.name.startsWith("tmdb_") || f.name.startsWith("coil_") }
                ?.forEach { it.delete() }
            getSharedPreferences("hudson_tmdb_cache", android.content.Context.MODE_PRIVATE).edit().clear().apply()
            getSharedPreferences("hudson_fire_media_cache", android.content.Context.MODE_PRIVATE).edit().clear().apply()
        }
        Toast.makeText(this, "TMDB cache cleared", Toast.LENGTH_SHORT).show()
    }

    private fun testToken() {
        val token = AppPreferences.get(this).tmdbReadToken.trim()
        if (token.isBlank()) {
            Toast.makeText(this, "No token configured", Toast.LENGTH_SHORT).show()
            return
        }
        // The button stays unclickable until the coroutine finishes, which stops overlapping
        // tests.
        testTokenBtn.text = "Testing…"
        testTokenBtn.isClickable = false
        // Because lifecycleScope is cancelled when the activity is destroyed, the button is not
        // restored and no toast appears afterwards.
        lifecycleScope.launch {
            val valid = withContext(Dispatchers.IO) {
                // Timeouts of 8 seconds, network errors and other exceptions all give false. Only
                // a 200 status counts as valid.
                runCatching {
                    val conn = (URL("https://api.themoviedb.org/3/authentication").openConnection() as HttpURLConnection).apply {
                        setRequestProperty("Authorization", "Bearer $token")
                        setRequestProperty("accept", "application/json")
                        connectTimeout = 8000
                        readTimeout = 8000
                    }
                    // Reading responseCode is what actually sends the request.
                    val code = conn.responseCode
                    conn.disconnect()
                    code == 200
                }.getOrDefault(false)
            }
            testTokenBtn.text = "✓  Test Token"
            testTokenBtn.isClickable = true
            Toast.makeText(
                this@TmdbSettingsActivity,
                if (valid) "Token is valid ✓" else "Token test failed — check the token and try again",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back and Escape both close the screen and consume the key.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
