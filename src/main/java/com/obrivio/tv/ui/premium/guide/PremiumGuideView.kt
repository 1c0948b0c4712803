package com.obrivio.tv.ui.premium.guide

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import coil.load
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.databinding.ViewPremiumGuideBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The Premium guide (the host's guide host): channel rows with their programme strips under a
 * two-hour timeline, and a preview pane for the focused channel (now/next, the record and
 * catch-up markers, TMDB art and credits for the programme) with a muted live preview.
 * OK tunes the channel through [onTune]; [streamUrl] gives a channel's live URL.
 */
class PremiumGuideView(
    context: Context,
    private val streamUrl: (XtreamChannel) -> String,
    private val onTune: (XtreamChannel) -> Unit,
) : FrameLayout(context) {

    private val binding = ViewPremiumGuideBinding.inflate(LayoutInflater.from(context), this, true)
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private val data = GuideDataSource()
    private val preview = PremiumGuidePreviewController(context)
    private val adapter = ChannelRowAdapter(data, { ch, _ -> onTune(ch) }, { ch, _ -> showPreview(ch) })
    private val timeFormat = SimpleDateFormat("h:mm", Locale.getDefault())
    private val windowMs = 2L * 60 * 60 * 1000

    /** TMDB art and credits looked up per programme title (blank: looked up, nothing found). */
    internal val epgArtByTitle = HashMap<String, String>()
    internal val epgCreditsByTitle = HashMap<String, String>()
    /** The channel the preview pane shows. */
    internal var previewChannelId: String = ""

    init {
        binding.premGrid.layoutManager = LinearLayoutManager(context)
        binding.premGrid.adapter = adapter
        binding.premGuideClock.text = timeFormat.format(Date())
        adapter.onProgramSelected = { ch, startMs -> showProgram(ch, startMs) }
        scope.launch {
            withContext(Dispatchers.IO) { runCatching { data.load(context) } }
            val start = System.currentTimeMillis() / (30 * 60_000L) * (30 * 60_000L)
            binding.premTimeline.setWindow(start, windowMs)
            adapter.submit(data.allChannels(), start, windowMs)
            binding.premGrid.post { binding.premGrid.getChildAt(0)?.requestFocus() }
        }
    }

    private fun showPreview(ch: XtreamChannel) {
        previewChannelId = ch.id
        preview.request(ch.id, streamUrl(ch), binding.premGpvPip)
        showProgram(ch, System.currentTimeMillis())
    }

    /** Fills the preview pane with the programme airing on [ch] at [atMs] and the one after. */
    private fun showProgram(ch: XtreamChannel, atMs: Long) {
        val now = data.nowPlaying(ch, atMs)
        val next = now?.let { data.nextAfter(ch, it.endMs) }
        binding.premGpvKick.text = if (ch.num > 0) "CH ${ch.num} · ${ch.name}" else ch.name
        binding.premGpvTitle.text = now?.title ?: ch.name
        binding.premGpvDesc.text = now?.description.orEmpty()
        binding.premGpvTime.text = now?.let { "${timeFormat.format(Date(it.startMs))} – ${timeFormat.format(Date(it.endMs))}" }.orEmpty()
        binding.premGpvNext.text = next?.let { "Next: ${it.title}" }.orEmpty()
        val mark = now?.let { GuideMarkers.forAiring(context, ch.streamId, it.startMs, it.title) }
        binding.premGpvTagRec.visibility = if (mark?.record == true) View.VISIBLE else View.GONE
        binding.premGpvBadge.text = if (mark?.autoTune == true) "AUTO-TUNE" else ""
        binding.premGpvBadge.visibility = if (mark?.autoTune == true) View.VISIBLE else View.GONE
        binding.premGpvTagCatchup.visibility = if (ch.tvArchive) View.VISIBLE else View.GONE
        binding.premGpvCredits.text = ""
        val title = now?.title?.trim().orEmpty()
        if (title.isEmpty()) return
        val key = title.lowercase(Locale.ROOT)
        val cachedArt = epgArtByTitle[key]
        if (cachedArt != null) {
            if (cachedArt.isNotBlank()) applyProgramBackdrop(cachedArt)
            applyCredits(epgCreditsByTitle[key].orEmpty())
            return
        }
        val token = AppPreferences.get(context).tmdbReadToken.trim()
        if (token.isBlank()) return
        scope.launch { fetchLiveArt(key, ch.id, true, token, title) }
    }

    internal fun applyProgramBackdrop(url: String) {
        binding.premGpvBd.load(url)
    }

    internal fun applyCredits(credits: String) {
        binding.premGpvCredits.text = credits
    }

    /** "Dir. X · A, B", either part left out when blank. */
    internal fun creditsLine(director: String, actors: List<String>): String =
        listOfNotNull(director.takeIf { it.isNotBlank() }?.let { "Dir. $it" }, actors.takeIf { it.isNotEmpty() }?.joinToString(", "))
            .joinToString(" · ")

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        preview.release()
        scope.cancel()
    }
}
