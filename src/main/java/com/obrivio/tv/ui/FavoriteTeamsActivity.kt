/*
 * Shows every league from TeamsCatalog as a header followed by wrapped rows of team chips, and
 * toggles the favourites stored through FavoriteTeamsManager. renderAll rebuilds the whole view
 * tree from stored state, so Clear only wipes storage and then re-renders. A chip tap instead
 * restyles just that chip and refreshes the count label. Rows wrap by measuring each chip against
 * the screen width. The buttons and chips also react to D-pad centre or Enter.
 */
package com.obrivio.tv.ui

import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.obrivio.tv.R
import com.obrivio.tv.data.FavoriteTeamsManager
import com.obrivio.tv.data.TeamsCatalog

/**
 * Full-screen team picker. Renders one section per league followed
 * by a flow of team chips.
 *
 * Each chip is toggled with a single tap (or D-pad OK). Selected
 * chips are backed by [FavoriteTeamsManager] persistence; the count
 * label shows the total favourite count.
 */
class FavoriteTeamsActivity : AppCompatActivity() {

    private lateinit var sectionsContainer: LinearLayout
    private lateinit var countLabel: TextView
    private lateinit var btnClear: Button
    private lateinit var btnDone: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite_teams)

        sectionsContainer = findViewById(R.id.favTeamsSectionsContainer)
        countLabel = findViewById(R.id.favTeamsCountLabel)
        btnClear = findViewById(R.id.favTeamsBtnClear)
        btnDone = findViewById(R.id.favTeamsBtnDone)

        btnClear.setOnClickListener {
            FavoriteTeamsManager.clear(this)
            renderAll()
        }
        btnDone.setOnClickListener { finish() }

        attachDpadOk(btnClear, btnDone)

        renderAll()
    }

    private fun renderAll() {
        // Cleared first, so repeat calls such as the one after Clear replace the sections rather
        // than appending duplicates.
        sectionsContainer.removeAllViews()
        for (league in TeamsCatalog.League.values()) {
            sectionsContainer.addView(buildHeader(league))
            sectionsContainer.addView(buildChipFlow(league))
        }
        renderCount()
    }

    private fun buildHeader(league: TeamsCatalog.League): View {
        return TextView(this).apply {
            text = "${league.emoji}  ${league.displayName}"
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(20) }
            textSize = 13f
            setTextColor(0xFFF0A500.toInt())
            letterSpacing = 0.06f
        }
    }

    /**
     * Renders one league's chips into a horizontal wrap entity.
     * Android's `LinearLayout` doesn't wrap a flow, so we group chips
     * into rows that fit the screen width; each chip is measured and
     * a new row is started once the running width would exceed it.
     */
    private fun buildChipFlow(league: TeamsCatalog.League): View {
        // The row budget is the screen width minus 56dp. On a 1920px-wide screen at density 2.0
        // that is 1920 - 112 = 1808px.
        val horizontalCap = resources.displayMetrics.widthPixels - dp(56)
        val container = LinearLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(8) }
            orientation = LinearLayout.VERTICAL
        }
        // The first row is added before the loop, so the first chip has a row to go into.
        var currentRow = newRow()
        container.addView(currentRow)
        var runningWidth = 0
        for (team in TeamsCatalog.byLeague(league)) {
            val chip = buildChip(team)
            // The chip isn't attached to a parent yet, so measuring with UNSPECIFIED gives its
            // natural width.
            chip.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            )
            // The budgeted width is the measured width plus 8dp, which is more than the 6dp right
            // margin set in buildChip.
            val w = chip.measuredWidth + dp(8)
            // With a cap of 1000, a running width of 900 and w of 150, the total of 1050 exceeds
            // the cap, so a new row starts and the running width resets before the chip is added.
            if (runningWidth + w > horizontalCap) {
                currentRow = newRow()
                container.addView(currentRow)
                runningWidth = 0
            }
            currentRow.addView(chip)
            runningWidth += w
        }
        return container
    }

    private fun newRow(): LinearLayout {
        return LinearLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = dp(6) }
            orientation = LinearLayout.HORIZONTAL
        }
    }

    private fun buildChip(team: TeamsCatalog.Team): TextView {
        // Selection is read once at build time, and later toggles restyle this view directly.
        val isSelected = FavoriteTeamsManager.isSelected(this, team.id)
        val tv = TextView(this).apply {
            text = team.displayName
            textSize = 12f
            gravity = Gravity.CENTER
            setTextColor(if (isSelected) 0xFFFFFFFF.toInt() else 0xCCFFFFFF.toInt())
            setPadding(dp(12), dp(8), dp(12), dp(8))
            background = ContextCompat.getDrawable(this@FavoriteTeamsActivity, R.drawable.bg_focus_pill)
            isFocusable = true
            isClickable = true
            // Selected chips get full white and alpha 1; unselected ones get translucent text and
            // alpha 0.65. The click handler below must keep this same pairing.
            alpha = if (isSelected) 1f else 0.65f
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { rightMargin = dp(6) }
        }
        tv.setOnClickListener {
            // toggle returns the new state, which drives the restyle without rebuilding the tree.
            val nowSelected = FavoriteTeamsManager.toggle(this, team.id)
            tv.setTextColor(if (nowSelected) 0xFFFFFFFF.toInt() else 0xCCFFFFFF.toInt())
            tv.alpha = if (nowSelected) 1f else 0.65f
            renderCount()
        }
        attachDpadOk(tv)
        return tv
    }

    private fun renderCount() {
        val n = FavoriteTeamsManager.count(this)
        // When n is 1 the label reads "1 team selected"; any other positive count takes the plural
        // "teams".
        countLabel.text = if (n == 0) {
            "No favourites yet — tap any team to add it."
        } else {
            "$n team${if (n == 1) "" else "s"} selected"
        }
    }

    private fun attachDpadOk(vararg views: View) {
        for (v in views) {
            v.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    v.performClick()
                    true
                } else false
            }
        }
    }

    /**
     * The result is truncated, not rounded: 8dp at density 1.33 gives 10.64, which becomes 10px.
     */
    private fun dp(v: Int): Int {
        return (v * resources.displayMetrics.density).toInt()
    }
}
