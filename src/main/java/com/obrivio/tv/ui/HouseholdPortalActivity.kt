package com.obrivio.tv.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.obrivio.tv.data.HouseholdPortal
import kotlinx.coroutines.launch

/**
 * Household web portal (Settings → Household portal): a one-time code, minted by [HouseholdPortal], that claims
 * this household on the portal, where its sources, channel folders, parental rules and hidden categories are
 * managed (applied here by the portal's config sync).
 */
class HouseholdPortalActivity : AppCompatActivity() {

    private lateinit var codeView: TextView
    private lateinit var nameView: TextView
    private lateinit var newCode: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildUi())
        if (!HouseholdPortal.isConfigured()) {
            codeView.text = "The household portal is not set up on this TV."
            newCode.visibility = View.GONE
            return
        }
        mint()
        lifecycleScope.launch {
            nameView.text = HouseholdPortal.fetchHouseholdName(this@HouseholdPortalActivity)?.let { "Household: $it" }.orEmpty()
        }
    }

    private fun mint() {
        codeView.text = "Getting a code…"
        lifecycleScope.launch {
            val code = HouseholdPortal.mintPortalCode(this@HouseholdPortalActivity)
            codeView.text = code ?: "Couldn't reach the portal. Try again."
        }
    }

    private fun buildUi(): View {
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(64, 48, 64, 48)
            setBackgroundColor(0xFF101318.toInt())
        }
        col.addView(text("Household portal", 28f))
        col.addView(text("On your phone or computer open ${HouseholdPortal.base()} and enter this code:", 16f))
        codeView = text("", 44f).also { col.addView(it) }
        nameView = text("", 16f).also { col.addView(it) }
        newCode = Button(this).apply {
            text = "New code"
            setOnClickListener { mint() }
        }
        col.addView(newCode)
        return col
    }

    private fun text(value: String, size: Float) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(0xFFFFFFFF.toInt())
        setPadding(0, 8, 0, 8)
    }
}
