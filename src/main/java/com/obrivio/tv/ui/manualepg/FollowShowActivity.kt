/*
 * Lets the user follow one show title so that its future airings trigger an automatic tune, a
 * recording, or both, and saves that choice as a rule. onCreate reads the title from the intent
 * and seeds the two toggle fields from any stored rule. buildUi then builds the whole view tree in
 * code, and starts background loaders that fetch artwork, metadata and upcoming guide airings and
 * post their results back to the UI thread. A trailer popup is attached and positioned after
 * layout and is fed by a coroutine. onFollow reads the two toggle fields, stores the rule,
 * publishes it, and for recordings waits for a conflict check before closing.
 */
package com.obrivio.tv.ui.manualepg

import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.request.ImageRequest
import coil.target.Target
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.FollowRuleStore
import com.obrivio.tv.data.LiveChannelSnapshot
import com.obrivio.tv.guide.EpgDatabase
import com.obrivio.tv.guide.GuideProgramRowView
import com.obrivio.tv.network.TmdbClient
import com.obrivio.tv.ui.DVR.DvrArtwork
import com.obrivio.tv.ui.DVR.FollowRuleSync
import com.obrivio.tv.ui.HudsonBrand
import com.obrivio.tv.ui.TrailerPopupController
import com.obrivio.tv.ui.TrailerWorkerClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every lateinit view below is assigned inside buildUi, so any method that touches them must run
 * after setContentView(buildUi()) in onCreate.
 */
class FollowShowActivity : AppCompatActivity() {

    /**
     * Trimmed intent extra. It is the key for FollowRuleStore and the guide search, and the query
     * for every TMDB and trailer lookup.
     */
    private var showTitle = ""
    // Toggle state
    private var autoTune = true
    private var record = true

    private lateinit var airingsLabel: TextView
    private lateinit var airRow: LinearLayout
    private lateinit var toggleRow: LinearLayout
    private lateinit var autoTuneDesc: TextView
    private lateinit var autoTuneBtn: TextView
    private lateinit var recordDesc: TextView
    private lateinit var recordBtn: TextView
    private lateinit var conflictNote: TextView

    /**
     * Attached in onCreate and nulled in onDestroy, so every use goes through a safe call and does
     * nothing once the activity is torn down.
     */
    private var trailerPopup: TrailerPopupController? = null
    /**
     * Ensures startAutoTrailer launches its lookup at most once per activity instance.
     */
    private var trailerTriggered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        showTitle = intent.getStringExtra(EXTRA_SHOW_TITLE).orEmpty().trim()
        // A blank title ends the activity before any view is built, so no lateinit field is ever
        // read and trailerPopup stays null for onPause and onDestroy.
        if (showTitle.isBlank()) { finish(); return }

        // Pre-populate toggles from any existing rule
        val existing = FollowRuleStore.rulesForTitle(this, showTitle).firstOrNull()
        if (existing != null) { autoTune = existing.autoTune; record = existing.record }

        // buildUi inflates overlay_trailer_popup into the root frame, so that overlay is part of
        // the content view before TrailerPopupController.attach runs.
        setContentView(buildUi())
        trailerPopup = TrailerPopupController.attach(this)
        // Posted so it runs after the first layout pass, when getLocationInWindow and the card
        // widths hold real values instead of zeros.
        airRow.post {
            val rowOnScreen = IntArray(2).also { airRow.getLocationInWindow(it) }
            // The second child of toggleRow is the Record card, whose left edge becomes the
            // popup's left edge.
            val secondCard = if (::toggleRow.isInitialized && toggleRow.childCount >= 2) {
                toggleRow.getChildAt(1)
            } else null
            // rightMargin = screen width − (card left + popup width), so a right-anchored popup
            // starts exactly at the card's left. Example: 1920 px wide, density 1.5, card left 980
            // gives a 555 px popup and a 385 px margin, clamped to at least 36 px (24dp). An
            // unmeasured card falls back to 150dp.
            val rightMargin = if (secondCard != null && secondCard.width > 0) {
                val cardLeft = IntArray(2).also { secondCard.getLocationInWindow(it) }[0]
                (resources.displayMetrics.widthPixels - (cardLeft + dp(TRAILER_W))).coerceAtLeast(dp(24))
            } else dp(150)
            // The top margin is the air row's window Y, so the popup sits over the space the air
            // row reserves for it.
            trailerPopup?.setCompactBounds(
                widthPx = dp(TRAILER_W),
                heightPx = dp(TRAILER_H),
                topMarginPx = rowOnScreen[1],
                rightMarginPx = rightMargin,
                cornerRadiusPx = dp(18).toFloat()
            )
        }
        // Runs before the layout pass; the popup is shown only after the lookup resolves, by which
        // point the bounds from the posted block are normally set.
        startAutoTrailer()
        // toggleCard returns unstyled pills, so these calls give the pills and descriptions their
        // first text and colours.
        refreshAutoTuneLabel(); refreshRecordLabel()
    }

    /**
     * Truncates rather than rounds. At density 1.5, dp(13) is 19.5 and becomes 19.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private lateinit var posterView: ImageView
    private lateinit var backdropView: ImageView
    private lateinit var metaView: TextView
    private lateinit var synopsisView: TextView

    /**
     * Each loader is started only after the views it writes are assigned: backdrop, then poster
     * and meta, then airings. The loaders touch views only inside runOnUiThread.
     */
    private fun buildUi(): View {
        // Z-order of the frame's children: backdrop, gradient scrim, scroll content, and last the
        // inflated trailer overlay on top.
        val b = FrameLayout(this).apply { setBackgroundColor(0xFF0A1226.toInt()) }

        // Full-bleed backdrop, softened by a left→right gradient so the left
        // content panel stays legible while the artwork shows on the right.
        backdropView = ImageView(this).apply {
            // Starts invisible; loadBackdrop fades it in only when an image arrives, so a failed
            // lookup leaves the plain background.
            scaleType = ImageView.ScaleType.CENTER_CROP; alpha = 0f
        }
        b.addView(backdropView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        b.addView(View(this).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(0xF20A1226.toInt(), 0xD90A1226.toInt(), 0x8C0A1226.toInt())
            )
        }, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Clipping is turned off here and down the tree so the 1.01–1.03 focus scale-ups and
        // stroke borders are not cut at container edges.
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            clipChildren = false
            clipToPadding = false
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(40), dp(14), dp(40), dp(16))
            clipChildren = false
            clipToPadding = false
        }
        scroll.addView(root)
        b.addView(scroll)
        loadBackdrop()

        // Header: poster + title/meta
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, 0, 0, dp(6))
        }
        posterView = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            // The outline provider rounds the loaded image to the same 10dp radius as the
            // background shape; without clipToOutline the photo would draw square corners over it.
            clipToOutline = true
            background = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat(); setColor(0xFF141B2E.toInt()); setStroke(dp(1), 0x33FFFFFF)
            }
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, dp(10).toFloat())
                }
            }
        }
        header.addView(posterView, LinearLayout.LayoutParams(dp(76), dp(114)).apply { rightMargin = dp(18) })
        val titles = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL }
        titles.addView(TextView(this).apply {
            text = "🎟  SEASON PASS"; textSize = 12f; letterSpacing = 0.08f
            typeface = Typeface.DEFAULT_BOLD; setTextColor(GOLD)
        })
        titles.addView(TextView(this).apply {
            text = showTitle; textSize = 24f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.WHITE); setPadding(0, dp(4), 0, dp(2))
        })
        metaView = TextView(this).apply {
            textSize = 12f; setTextColor(GOLD); typeface = Typeface.MONOSPACE
            setPadding(0, dp(5), 0, 0); visibility = View.GONE
        }
        titles.addView(metaView)
        synopsisView = TextView(this).apply {
            // Default blurb that loadShowMeta replaces only when TMDB returns a non-blank
            // overview.
            text = "Follow once — HudsonTV watches the guide and acts every time this exact show airs, on any channel."
            textSize = 13f; setTextColor(0xFFB9C4DA.toInt()); setPadding(0, dp(5), 0, 0); maxLines = 3
            ellipsize = TextUtils.TruncateAt.END
        }
        titles.addView(synopsisView)
        header.addView(titles, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Header, toggle row, note and buttons share a fixed 760dp width; only the air row spans
        // the full width.
        root.addView(header, LinearLayout.LayoutParams(dp(760), ViewGroup.LayoutParams.WRAP_CONTENT))
        loadPoster()
        loadShowMeta()

        // Upcoming airings label (hidden until loaded)
        airingsLabel = TextView(this).apply {
            textSize = 13f; setTextColor(0xFF7FD0FF.toInt()); setPadding(0, dp(2), 0, 0); visibility = View.GONE
        }
        // The minimum height reserves TRAILER_H of vertical space for the popup that is later
        // placed over this row.
        airRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; minimumHeight = dp(TRAILER_H) }
        airRow.addView(
            LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(airingsLabel) },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        // An empty spacer the popup width plus 16dp wide, so the airings text never runs under the
        // popup.
        airRow.addView(View(this), LinearLayout.LayoutParams(dp(TRAILER_W + 16), 1))
        root.addView(airRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) })
        loadAirings()
        // attachToRoot is true, so the overlay becomes the frame's last child and draws above the
        // scroll content.
        layoutInflater.inflate(R.layout.overlay_trailer_popup, b, true)

        // ---- Behaviour toggles: two side-by-side cards ----
        root.addView(label("WHAT HAPPENS WHEN IT AIRS"))

        toggleRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            clipChildren = false
            clipToPadding = false
        }

        // Card 1 — Auto-tune
        run {
            val (card, pill, desc) = toggleCard(
                emoji = "🔔",
                title = "Auto-tune",
                onToggle = { autoTune = !autoTune; refreshAutoTuneLabel() },
            )
            autoTuneBtn = pill; autoTuneDesc = desc
            toggleRow.addView(card, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                rightMargin = dp(12)
            })
        }

        // Card 2 — Record
        run {
            val (card, pill, desc) = toggleCard(
                emoji = "⏺",
                title = "Record",
                onToggle = {
                    record = !record; refreshRecordLabel()
                    if (record) {
                        HudsonBrand.toast(this, "At airtime HudsonTV tunes to the channel and records — your service has one line")
                        checkConflicts()
                    }
                },
            )
            recordBtn = pill; recordDesc = desc
            toggleRow.addView(card, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }

        root.addView(toggleRow, LinearLayout.LayoutParams(dp(760), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(10)
        })

        // Tuner conflict note (records)
        conflictNote = TextView(this).apply {
            textSize = 12f; setTextColor(0xFF9FB0CE.toInt()); setPadding(0, 0, 0, dp(6)); maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            // Initial text. Only checkConflicts changes it, and that runs only when Record is
            // toggled on here, not when the screen opens with Record already on.
            text = "One stream at a time — recording takes over the TV at airtime."
        }
        root.addView(conflictNote, LinearLayout.LayoutParams(dp(760), ViewGroup.LayoutParams.WRAP_CONTENT))

        // Actions
        val btnRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; clipChildren = false; clipToPadding = false
        }
        val followBtn = actionBtn("🎟  Start Season Pass", primary = true) { onFollow() }
        val cancelBtn = actionBtn("Cancel", primary = false) { finish() }
        // Weights 2:1 make the primary button twice the width of Cancel.
        btnRow.addView(followBtn, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f)
            .apply { rightMargin = dp(10) })
        btnRow.addView(cancelBtn, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(btnRow, LinearLayout.LayoutParams(dp(760), ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })

        // Posted so focus is requested once the button is attached, giving D-pad users a starting
        // point on the primary action.
        followBtn.post { followBtn.requestFocus() }
        return b
    }

    companion object {
        /**
         * Intent extra key read in onCreate; a missing or blank value closes the screen.
         */
        const val EXTRA_SHOW_TITLE = "fs_title"
        private val GOLD = 0xFFFFD55A.toInt()
        /**
         * Sizes in dp, converted through dp() both for the popup bounds and for the space the air
         * row reserves.
         */
        private const val TRAILER_W = 370
        private const val TRAILER_H = 208
    }

    // ---- poster (TMDB) ----
    private fun loadPoster() {
        // Runs on a plain thread. A blank token, a search exception or a missing or blank poster
        // URL ends the thread silently and leaves the placeholder shape.
        Thread {
            val url = runCatching {
                val token = AppPreferences(this).tmdbReadToken.trim()
                if (token.isBlank()) return@runCatching null
                // Strips "Live:" or "LIVE:" after DvrArtwork.clean, and falls back to the raw
                // title if nothing is left.
                val cleanTitle = DvrArtwork.clean(showTitle).removePrefix("Live:").removePrefix("LIVE:").trim()
                val best = TmdbClient(token).searchBestTv(cleanTitle.ifBlank { showTitle }, null)
                best?.posterUrl?.takeIf { it.isNotBlank() }
            }.getOrNull() ?: return@Thread
            runOnUiThread {
                // Skips enqueueing the image request once the activity is finishing.
                if (isFinishing) return@runOnUiThread
                // Custom Target: only success changes the view; error and start are ignored, so
                // the rounded background stays as the placeholder.
                Coil.imageLoader(this).enqueue(
                    ImageRequest.Builder(this).data(url)
                        .target(object : Target {
                            override fun onSuccess(result: Drawable) {
                                posterView.setImageDrawable(result)
                            }
                            override fun onError(error: Drawable?) {}
                            override fun onStart(placeholder: Drawable?) {}
                        }).build()
                )
            }
        }.start()
    }

    // Wide backdrop shown behind the gradient.
    private fun loadBackdrop() {
        Thread {
            val url = runCatching {
                val token = AppPreferences(this).tmdbReadToken.trim()
                if (token.isBlank()) return@runCatching null
                // Searches with showTitle as it stands, without the cleanup used for the poster
                // and metadata.
                TmdbClient(token).searchBestTv(showTitle, null)?.backdropUrl?.takeIf { it.isNotBlank() }
            }.getOrNull() ?: return@Thread
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                Coil.imageLoader(this).enqueue(
                    ImageRequest.Builder(this).data(url)
                        .target(object : Target {
                            override fun onSuccess(result: Drawable) {
                                backdropView.setImageDrawable(result)
                                // Fades the backdrop from 0 to full opacity over 450 ms.
                                backdropView.animate().alpha(1f).setDuration(450).start()
                            }
                            override fun onError(error: Drawable?) {}
                            override fun onStart(placeholder: Drawable?) {}
                        }).build()
                )
            }
        }.start()
    }

    // ---- live metadata: year, rating, next season / return date, synopsis ----
    private fun loadShowMeta() {
        Thread {
            // The token is read outside runCatching; only the TMDB calls below are wrapped.
            val token = AppPreferences(this).tmdbReadToken.trim()
            if (token.isBlank()) return@Thread
            val client = TmdbClient(token)
            val cleanTitle = DvrArtwork.clean(showTitle).removePrefix("Live:").removePrefix("LIVE:").trim()
            // Only a failed or empty search ends the thread. The details and airing-info calls
            // below fail independently to null, so partial data still produces chips.
            val seed = runCatching { client.searchBestTv(cleanTitle.ifBlank { showTitle }, null) }.getOrNull() ?: return@Thread
            val details = runCatching { client.getTvDetails(seed.tmdbId) }.getOrNull()
            val airInfo = runCatching { client.getTvAiringInfo(seed.tmdbId) }.getOrNull()

            // Chips appear in order: year, rating, then either season/return info or a status.
            val chips = mutableListOf<String>()
            details?.year?.let { if (it.isNotBlank()) chips.add(it) }
            // A null or zero vote average adds no chip; 7.6 becomes "★ 7.6".
            seed.voteAverage?.takeIf { it > 0 }?.let { chips.add("★ ${"%.1f".format(it)}") }
            airInfo?.let { a ->
                val bits = StringBuilder()
                // A season number and a parseable date give "Season N · returns <date>". A date
                // alone gives just the date. An unparseable date adds nothing, separator included.
                a.nextSeasonNumber?.let { bits.append("Season $it") }
                a.nextAirDate?.let { d ->
                    prettyDate(d)?.let { p ->
                        if (bits.isNotEmpty()) bits.append(" · returns ")
                        bits.append(p)
                    }
                }
                // chips.add returns true, so the elvis branch runs only when the built string is
                // blank. It then falls back to a status, except a blank one or "Returning Series".
                bits.toString().takeIf { it.isNotBlank() }?.let { chips.add(it) }
                    ?: a.status?.takeIf { it.isNotBlank() && it != "Returning Series" }?.let { chips.add(it) }
            }
            val synopsis = details?.overview?.takeIf { it.isNotBlank() }

            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                // Without an overview the default blurb stays, and with no chips metaView stays
                // GONE.
                synopsis?.let { synopsisView.text = it }
                if (chips.isNotEmpty()) {
                    metaView.text = chips.joinToString("   ·   ")
                    metaView.visibility = View.VISIBLE
                }
            }
        }.start()
    }

    /**
     * Parses an ISO yyyy-MM-dd day and reformats it as "MMM d, yyyy" in US English. Parse errors
     * are caught by runCatching and give null; the inline return null exits prettyDate itself.
     */
    private fun prettyDate(iso: String): String? = runCatching {
        val d = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(iso) ?: return null
        SimpleDateFormat("MMM d, yyyy", Locale.US).format(d)
    }.getOrNull()

    // ---- tuner-conflict info when Record turns on ----
    private fun checkConflicts() {
        // Guards against a call before buildUi has assigned the note.
        if (!::conflictNote.isInitialized) return
        lifecycleScope.launch {
            val conflicts = withContext(Dispatchers.IO) {
                // Any failure becomes an empty list, so an error shows the same text as "no
                // conflicts".
                runCatching { RecordConflicts.forTitle(this@FollowShowActivity, showTitle) }.getOrDefault(emptyList())
            }
            // Rechecked after the IO switch, since the activity may have started finishing
            // meanwhile.
            if (isFinishing) return@launch
            if (conflicts.isEmpty()) {
                conflictNote.setTextColor(0xFF9FB0CE.toInt())
                conflictNote.text = "Your provider allows one stream at a time, so recording takes over the TV at airtime."
            } else {
                // Only the first conflict is named; the rest are counted, so three conflicts add
                // "(+2 more).".
                val first = conflicts.first()
                // Uses the device locale for the weekday and 12-hour time, unlike prettyDate's
                // fixed US format.
                val fmt = SimpleDateFormat("EEE h:mm a", Locale.getDefault())
                conflictNote.setTextColor(0xFFFFC24D.toInt())
                conflictNote.text = "⚠  Overlaps “${first.otherTitle}” at ${fmt.format(Date(first.otherStartMs))}. " +
                    "One line means only one records — the earlier start wins" +
                    if (conflicts.size > 1) " (+${conflicts.size - 1} more)." else "."
            }
        }
    }

    // ---- upcoming airings from guide DB ----
    private fun loadAirings() {
        Thread {
            val now = System.currentTimeMillis()
            // Both sides go through normalize, so only results whose normalized title exactly
            // matches survive the looser searchByTitle results.
            val target = FollowRuleStore.normalize(showTitle)
            val hits = runCatching {
                EpgDatabase.get(this@FollowShowActivity).searchByTitle(showTitle, now)
            }.getOrDefault(emptyList())
                .filter { FollowRuleStore.normalize(it.title) == target }
                .sortedBy { it.startMs }.take(3)
            // With no matches the label stays GONE and the row keeps only its reserved empty
            // space.
            if (hits.isEmpty()) return@Thread
            // A load failure is ignored; nameFor then may return null, and "your guide" is shown
            // instead of a channel name.
            runCatching { LiveChannelSnapshot.ensureLoaded(this@FollowShowActivity) }
            val fmt = SimpleDateFormat("EEE h:mm a", Locale.getDefault())
            val summary = hits.joinToString("\n") { hit ->
                val chName = LiveChannelSnapshot.nameFor(hit.streamId) ?: "your guide"
                // Episode number and subtitle are joined with " · " after dropping blanks; if both
                // are empty, the trailing segment is omitted.
                val ep = listOfNotNull(hit.episodeNum, hit.subTitle).filter { it.isNotBlank() }.joinToString(" · ")
                "📅  ${fmt.format(Date(hit.startMs))}  ·  ${chName}${if (ep.isNotBlank()) "  ·  $ep" else ""}"
            }
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                airingsLabel.text = "COMING UP\n$summary"; airingsLabel.visibility = View.VISIBLE
            }
        }.start()
    }

    // ---- auto-trailer ----
    private fun startAutoTrailer() {
        // Set before launching, so a second call returns immediately even while the first lookup
        // is still running.
        if (trailerTriggered) return
        trailerTriggered = true
        lifecycleScope.launch {
            val resolved = withContext(Dispatchers.IO) {
                val cleanTitle = DvrArtwork.clean(showTitle).removePrefix("Live:").removePrefix("LIVE:").trim()
                // A null or blank id skips the resolve call, making resolved null and showing the
                // unavailable state.
                val tmdbId = TrailerWorkerClient.findTvId(cleanTitle.ifBlank { showTitle })
                if (tmdbId.isNullOrBlank()) null else TrailerWorkerClient.resolve(tmdbId, "tv")
            }
            if (isFinishing) return@launch
            if (resolved != null) {
                // Passes the resolved URL with a 1200 ms auto-start delay.
                trailerPopup?.show(resolved.playUrl, autoStartDelayMs = 1200L)
            } else {
                trailerPopup?.showUnavailable()
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The popup gets first look at every key event; when it consumes one, normal focus
        // navigation for that key is skipped.
        if (trailerPopup?.handleKey(event) == true) return true
        return super.dispatchKeyEvent(event)
    }

    override fun onPause() {
        super.onPause()
        // Exceptions from pausing the player are swallowed so they cannot break the pause
        // lifecycle.
        runCatching { trailerPopup?.pausePlayback() }
    }

    override fun onDestroy() {
        // Released before super.onDestroy and then nulled, so coroutines that finish later only
        // hit null safe calls.
        runCatching { trailerPopup?.release() }
        trailerPopup = null
        super.onDestroy()
    }

    // ---- actions ----
    private fun onFollow() {
        // With both toggles off, nothing is saved and the screen stays open.
        if (!autoTune && !record) {
            HudsonBrand.toast(this, "Turn on Auto-tune or Record first"); return
        }
        FollowRuleStore.set(this, showTitle, autoTune, record, System.currentTimeMillis())
        // Invalidates the guide's cached follow markers so rows redraw with the new rule.
        GuideProgramRowView.invalidateMarkers()
        // Publishing runs on the IO dispatcher and its failures are swallowed; the local rule
        // above is already stored either way.
        lifecycleScope.launch(Dispatchers.IO) { runCatching { FollowRuleSync.publishState(this@FollowShowActivity) } }

        // For recordings, finishing waits for the conflict check so the closing toast can mention
        // an overlap. The return skips the auto-tune-only toast.
        if (record) {
            // Report any recording overlap before closing.
            lifecycleScope.launch {
                val conflicts = withContext(Dispatchers.IO) {
                    runCatching { RecordConflicts.forTitle(this@FollowShowActivity, showTitle) }.getOrDefault(emptyList())
                }
                // Checks isDestroyed as well as isFinishing before showing the toast and
                // finishing.
                if (isFinishing || isDestroyed) return@launch
                val msg = if (conflicts.isEmpty())
                    "Following “$showTitle” — HudsonTV will tune in and record it"
                else "Following “$showTitle” — heads up: it overlaps “${conflicts.first().otherTitle}”, " +
                    "and your one line records the earlier start"
                HudsonBrand.toast(this@FollowShowActivity, msg, longDuration = true)
                finish()
            }
            return
        }

        // Reached only when Record is off, so Auto-tune must be on.
        HudsonBrand.toast(this, "Following “$showTitle” — will auto-tune when it airs")
        finish()
    }

    // ---- UI helpers ----
    private fun lp() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
    )
    /**
     * Small uppercase section heading with 7dp bottom spacing.
     */
    private fun label(t: String) = TextView(this).apply {
        text = t; textSize = 10f; letterSpacing = 0.08f
        typeface = Typeface.DEFAULT_BOLD; setTextColor(0xFF8FA0BF.toInt())
        setPadding(0, 0, 0, dp(7))
    }

    /** Nav button; primary = gold, secondary = ghost outline. */
    private fun actionBtn(text: String, primary: Boolean, onClick: () -> Unit) =
        TextView(this).apply {
            this.text = text; gravity = Gravity.CENTER; textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(if (primary) Color.BLACK else Color.WHITE)
            background = if (primary) rounded(GOLD, 13)
                         else rounded(0xCC1A2338.toInt(), 13, strokeColor = 0x33FFFFFF, strokeDp = 1)
            setPadding(dp(14), dp(13), dp(14), dp(13))
            // Focusable in touch mode too, so focus styling and requestFocus work the same with
            // touch or a remote.
            isFocusable = true; isFocusableInTouchMode = true
            setOnClickListener { onClick() }
            setOnFocusChangeListener { _, has ->
                alpha = if (has) 1f else 0.85f
                scaleX = if (has) 1.03f else 1f
                scaleY = if (has) 1.03f else 1f
            }
        }

    /**
     * Reads the current autoTune field and updates both the pill and the description; it
     * dereferences views assigned in buildUi.
     */
    private fun refreshAutoTuneLabel() {
        stylePill(autoTuneBtn, autoTune)
        autoTuneDesc.text = if (autoTune) "Switches to this channel when it starts (no recording)"
        else "Off — you'll keep watching whatever's on"
    }
    /**
     * Same pattern for record. onFollow reads the same field, so the text shown always matches
     * what will be saved.
     */
    private fun refreshRecordLabel() {
        stylePill(recordBtn, record)
        recordDesc.text = if (record) "Tunes in and records the show at airtime"
        else "Off — nothing is recorded"
    }

    /**
     * Stroke is applied only when strokeDp > 0; the defaults give a fill-only rounded shape.
     */
    private fun rounded(color: Int, radiusDp: Int, strokeColor: Int = 0, strokeDp: Int = 0) =
        GradientDrawable().apply {
            cornerRadius = dp(radiusDp).toFloat(); setColor(color)
            if (strokeDp > 0) setStroke(dp(strokeDp), strokeColor)
        }

    /**
     * On is a gold fill with black text; off is a transparent fill with a 2dp muted outline and
     * matching text colour.
     */
    private fun stylePill(pill: TextView, on: Boolean) {
        pill.text = if (on) "ON" else "OFF"
        pill.setTextColor(if (on) Color.BLACK else 0xFF8FA0BF.toInt())
        pill.background = if (on) rounded(GOLD, 15)
        else rounded(0x00000000, 15, strokeColor = 0x668FA0BF, strokeDp = 2)
    }

    /**
     * One behaviour card: emoji badge + title/blurb on the left, a big ON/OFF pill
     * on the right. The whole card toggles on click. Returns (root, pill, desc).
     */
    private fun toggleCard(emoji: String, title: String, onToggle: () -> Unit): Triple<View, TextView, TextView> {
        // Only the card root is focusable and clickable; the pill is a plain TextView, so D-pad
        // focus and clicks land on the card. Focus swaps in a gold 2dp border and a 1.01 scale.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14), dp(12), dp(16), dp(12))
            isFocusable = true; isFocusableInTouchMode = true
            background = rounded(0xCC121B30.toInt(), 14, strokeColor = 0x26FFFFFF, strokeDp = 1)
            setOnClickListener { onToggle() }
            setOnFocusChangeListener { v, has ->
                v.background = if (has) rounded(0xE6182543.toInt(), 14, strokeColor = GOLD, strokeDp = 2)
                else rounded(0xCC121B30.toInt(), 14, strokeColor = 0x26FFFFFF, strokeDp = 1)
                v.scaleX = if (has) 1.01f else 1f; v.scaleY = if (has) 1.01f else 1f
            }
        }
        // emoji badge
        val badge = TextView(this).apply {
            text = emoji; textSize = 17f; gravity = Gravity.CENTER
            // A radius of 21dp on a 42dp square makes the badge a circle.
            background = rounded(0x1AFFD55A, 21)
        }
        root.addView(badge, LinearLayout.LayoutParams(dp(42), dp(42)).apply { rightMargin = dp(13) })
        // text block
        val text = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        text.addView(TextView(this).apply {
            this.text = title; textSize = 15f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.WHITE)
        })
        val desc = TextView(this).apply {
            textSize = 12f; setTextColor(0xFF9FB0CE.toInt()); maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, dp(2), 0, 0)
        }
        text.addView(desc)
        root.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // ON/OFF pill
        val pill = TextView(this).apply {
            textSize = 12f; typeface = Typeface.DEFAULT_BOLD; letterSpacing = 0.06f
            gravity = Gravity.CENTER; setPadding(dp(16), dp(6), dp(16), dp(6))
        }
        root.addView(pill)
        // The pill and description come back without text; callers set it through
        // refreshAutoTuneLabel or refreshRecordLabel.
        return Triple(root, pill, desc)
    }
}
