/*
 * Binds a mixed list of DVR section headers and recording tiles into a RecyclerView, choosing the
 * holder type from each item's isHeader flag. A tile shows the title, a metadata line, a source
 * badge, a watched-progress bar and artwork. Artwork is chosen in order: the shared in-memory
 * bitmap cache, then a gradient cover with a monogram, then a background lookup of a poster URL, a
 * saved poster, a disk thumbnail or a frame grabbed from the video. Background results are posted
 * back to the image view, and the view's tag, set to the item's key at bind time, drops results
 * that arrive after the holder was rebound.
 */
package com.obrivio.tv.ui.DVR

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.media.MediaMetadataRetriever
import android.os.Build
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.target.Target

import com.obrivio.tv.R
import com.obrivio.tv.ui.SmbProxyManager

import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Positions index straight into items, so headers and tiles share one sequence; onClick,
 * onLongClick and onFocus receive the bound item, and the long-click result is returned to the
 * view as the consumed flag.
 */
class DvrRecordingsAdapter(
    private val items: List<DvrRecording>,
    private val onClick: (DvrRecording) -> Unit,
    private val onLongClick: (DvrRecording) -> Boolean,
    private val onFocus: ((DvrRecording) -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    companion object
    {
        const val TYPE_TILE = 0
        const val TYPE_HEADER = 1

        // Shared by every adapter instance and every holder; with LruCache's default per-entry
        // size of 1, it holds at most 32 bitmaps, keyed by storageKey.
        private val thumbCache = LruCache<String, Bitmap>(32)
        // Two worker threads, so at most two thumbnail lookups or frame extractions run at once;
        // further requests queue.
        private val thumbExec = Executors.newFixedThreadPool(2)

        // Clears only the in-memory bitmaps; JPEG thumbnails under dvr_thumbs in the cache
        // directory stay on disk.
        fun trimCaches() { runCatching { thumbCache.evictAll() } }

        // Start and end colour pairs for the top-left to bottom-right gradient in
        // applyBrandedCover, picked by hashSeed(seed) % COVERS.size.
        private val COVERS = arrayOf(
            intArrayOf(0xFF1B2A4A.toInt(), 0xFF0B1120.toInt()),
            intArrayOf(0xFF3A1F2E.toInt(), 0xFF190A12.toInt()),
            intArrayOf(0xFF1F3A2E.toInt(), 0xFF0A1912.toInt()),
            intArrayOf(0xFF3A2E1F.toInt(), 0xFF19130A.toInt()),
            intArrayOf(0xFF2E1F3A.toInt(), 0xFF120A19.toInt()),
            intArrayOf(0xFF1F333A.toInt(), 0xFF0A1519.toInt()),
            intArrayOf(0xFF3A251F.toInt(), 0xFF190E0A.toInt()),
            intArrayOf(0xFF262A33.toInt(), 0xFF101216.toInt())
        )
    }

    /**
     * Keys of items that have already played the entrance animation in this adapter instance, so
     * scrolling back or rebinding does not animate them again.
     */
    private val entered = HashSet<String>()

    override fun getItemViewType(position: Int): Int = if (items[position].isHeader) TYPE_HEADER else TYPE_TILE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == TYPE_HEADER) return HeaderVH(inflater.inflate(R.layout.item_dvr_section_header, parent, false))
        return VH(inflater.inflate(R.layout.item_dvr_recording, parent, false))
    }

    override fun getItemCount(): Int = items.size

    /**
     * Rebinds every non-header row whose title matches exactly, which reruns bind and loadThumb
     * for each copy of that title.
     */
    fun notifyTitleChanged(title: String)
    {
        items.forEachIndexed { index, rec ->
            if (!rec.isHeader && rec.title == title) notifyItemChanged(index)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        val item = items[position]
        if (holder is HeaderVH) { holder.bind(item); return }
        if (holder !is VH) return

        holder.bind(item)
        // Items without a storageKey fall back to their title, so two such items with the same
        // title share one animation entry.
        val key = item.storageKey.ifBlank { item.title }
        // add() returns false for a key already seen, so only the first bind of each key animates,
        // and only in the first 12 positions. Example: position 8 gets a start delay of (8 % 6) *
        // 60 = 120 ms, so rows enter in staggered waves of six.
        if (entered.add(key) && position < 12)
        {
            holder.itemView.alpha = 0f
            // The slide distance is 16 dp converted to pixels, so it looks the same across screen
            // densities.
            holder.itemView.translationY = 16f * holder.itemView.resources.displayMetrics.density
            holder.itemView.animate().alpha(1f).translationY(0f)
                .setStartDelay((position % 6) * 60L).setDuration(300)
                .setInterpolator(DecelerateInterpolator()).start()
        }
        else { holder.itemView.alpha = 1f; holder.itemView.translationY = 0f }

        // Listeners are reset on every bind so they capture the current item and not one from an
        // earlier use of this recycled view.
        holder.itemView.setOnClickListener { onClick(item) }
        holder.itemView.setOnLongClickListener { onLongClick(item) }
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            holder.setFocused(hasFocus)
            if (hasFocus) onFocus?.invoke(item)
        }
    }

    class HeaderVH(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        private val label: TextView = itemView.findViewById(R.id.dvrSectionLabel)
        private val count: TextView = itemView.findViewById(R.id.dvrSectionCount)
        /**
         * Headers cannot take focus, so D-pad navigation moves from one tile to the next and skips
         * section labels.
         */
        init { itemView.isFocusable = false; itemView.isFocusableInTouchMode = false }
        fun bind(item: DvrRecording)
        {
            label.text = item.title
            // A count of zero or less shows nothing instead of "0".
            count.text = if (item.groupCount > 0) item.groupCount.toString() else ""
        }
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        private val thumb: FrameLayout = itemView.findViewById(R.id.dvrThumb)
        private val img: ImageView = itemView.findViewById(R.id.imgThumb)
        private val chip: TextView = itemView.findViewById(R.id.txtChannelFallback)
        private val badge: TextView = itemView.findViewById(R.id.badgeState)
        private val progress: ProgressBar = itemView.findViewById(R.id.dvrItemProgress)
        private val badgeNew: TextView = itemView.findViewById(R.id.badgeNew)
        private val title: TextView = itemView.findViewById(R.id.textRecordingTitle)
        private val meta: TextView = itemView.findViewById(R.id.textRecordingMeta)

        private val gold = Color.parseColor("#FFD55A")
        private val green = Color.parseColor("#2ECC71")
        private val red = Color.parseColor("#E53935")

        /**
         * Each holder builds its own drawables once, and bind swaps them in without allocating;
         * the fixed radii and stroke widths are in pixels, not dp.
         */
        private val thumbBg = GradientDrawable().apply { cornerRadius = 12f; setColor(Color.parseColor("#15110A")) }
        private val normalBg = GradientDrawable().apply { cornerRadius = 14f; setColor(Color.parseColor("#00000000")); setStroke(1, Color.parseColor("#1AFFFFFF")) }
        private val focusBg = GradientDrawable().apply { cornerRadius = 14f; setColor(Color.parseColor("#1FFFD55A")); setStroke(3, Color.parseColor("#FFD55A")) }
        private val recBadgeBg = GradientDrawable().apply { cornerRadius = 40f; setColor(Color.parseColor("#E53935")) }
        private val folderBadgeBg = GradientDrawable().apply { cornerRadius = 8f; setColor(Color.parseColor("#CC0E1A3A")); setStroke(2, Color.parseColor("#FFD55A")) }
        private val newBadgeBg = GradientDrawable().apply { cornerRadius = 6f; setColor(Color.parseColor("#FFD55A")) }
        private val cloudBadgeBg = GradientDrawable().apply { cornerRadius = 8f; setColor(Color.parseColor("#CC0E1A3A")); setStroke(2, Color.parseColor("#4FA3FF")) }
        private val nasBadgeBg = GradientDrawable().apply { cornerRadius = 8f; setColor(Color.parseColor("#CC0E1A3A")); setStroke(2, Color.parseColor("#5FE0A4")) }
        private val deviceBadgeBg = GradientDrawable().apply { cornerRadius = 8f; setColor(Color.parseColor("#CC0E1A3A")); setStroke(2, Color.parseColor("#33456A")) }

        /**
         * Tiles must be focusable for setFocused and the onFocus callback to run under D-pad
         * navigation.
         */
        init { itemView.background = normalBg; thumb.background = thumbBg; badge.background = recBadgeBg; badgeNew.background = newBadgeBg; itemView.isFocusable = true; itemView.isFocusableInTouchMode = true }

        fun bind(item: DvrRecording)
        {
            title.text = item.title
            badgeNew.visibility = if (item.isNew) View.VISIBLE else View.GONE

            // Folder tiles show a count badge and a pluralised summary and return early, so the
            // channel chip text, watched flag and progress colouring below do not apply to them.
            // Example: groupCount 3 with locSummary "NAS" gives "3 recordings  •  NAS".
            if (item.isFolder)
            {
                loadThumb(item)
                badge.visibility = View.VISIBLE
                val n = item.groupCount
                badge.text = (if (item.isCloud) "☁  " else "📁  ") + n
                badge.background = if (item.isCloud) cloudBadgeBg else folderBadgeBg
                progress.visibility = View.GONE
                val label = if (n == 1) "recording" else "recordings"
                meta.text = if (item.locSummary.isNotBlank()) "$n $label  •  ${item.locSummary}" else "$n $label"
                return
            }

            // Sets the chip text before loadThumb; when no cached bitmap is found,
            // applyBrandedCover then replaces it with the monogram.
            chip.text = item.channelName.ifBlank { "▷" }
            loadThumb(item)

            // "Watched" wins over "Resume": a recording at 0.97 with a resume position still reads
            // "Watched".
            val watchedFlag = when
            {
                item.watchedFraction >= 0.95f -> " · Watched"
                item.resumePositionMs > 0L -> " · Resume"
                else -> ""
            }
            // Blank channel, episode and duration are turned into null so listOfNotNull drops them
            // and no empty fields appear between separators.
            meta.text = listOfNotNull(
                item.channelName.ifBlank { null },
                item.episode.ifBlank { null },
                item.dateLabel,
                item.durationLabel.ifBlank { null },
                item.sizeLabel
            ).joinToString("  •  ") + watchedFlag

            // Only one badge shows, in this order: recording now, then cloud, then remote, then a
            // local file; an item that is both cloud and remote gets the cloud badge.
            when
            {
                item.isRecordingNow ->
                {
                    badge.text = "● REC"; badge.background = recBadgeBg; badge.visibility = View.VISIBLE
                }
                item.isCloud ->
                {
                    badge.text = "☁"; badge.background = cloudBadgeBg; badge.visibility = View.VISIBLE
                }
                item.isRemote ->
                {
                    badge.text = "\uD83C\uDF10"; badge.background = nasBadgeBg; badge.visibility = View.VISIBLE
                }
                item.file != null ->
                {
                    badge.text = "📱"; badge.background = deviceBadgeBg; badge.visibility = View.VISIBLE
                }
                else -> badge.visibility = View.GONE
            }

            if (item.watchedFraction > 0f)
            {
                progress.visibility = View.VISIBLE
                // The fraction is clamped and scaled by 1000, so 0.42 sets progress 420; at 0.95
                // or above the tint switches from gold to green.
                progress.progress = (item.watchedFraction.coerceIn(0f, 1f) * 1000).toInt()
                progress.progressTintList = ColorStateList.valueOf(if (item.watchedFraction >= 0.95f) green else gold)
            }
            else progress.visibility = View.GONE
        }

        /**
         * Loads a poster URL through Coil with memory and disk caching; the result is not stored
         * in thumbCache. The tag check in onSuccess drops the image if the holder has since been
         * bound to another key.
         */
        private fun loadUrlIntoImg(url: String, key: String)
        {
            img.scaleType = ImageView.ScaleType.CENTER_CROP
            val request = ImageRequest.Builder(itemView.context)
                .data(url)
                .memoryCachePolicy(CachePolicy.ENABLED).diskCachePolicy(CachePolicy.ENABLED)
                .target(object : Target
                {
                    override fun onStart(placeholder: Drawable?) {}
                    override fun onError(error: Drawable?) {}
                    override fun onSuccess(result: Drawable)
                    {
                        if (img.tag != key) return
                        img.setImageDrawable(result); img.visibility = View.VISIBLE; chip.visibility = View.GONE
                    }
                }).build()
            Coil.imageLoader(itemView.context).enqueue(request)
        }

        /**
         * Names the file after the MD5 hex digest of the key, so each key maps to the same
         * 32-character name across runs and any key is safe as a file name; mkdirs runs on every
         * call, so the directory is recreated if the cache was cleared.
         */
        private fun diskThumbFile(ctx: Context, key: String): File
        {
            val dir = File(ctx.cacheDir, "dvr_thumbs").apply { mkdirs() }
            val hash = MessageDigest.getInstance("MD5").digest(key.toByteArray())
                .joinToString("") { "%02x".format(it) }
            return File(dir, "$hash.jpg")
        }

        /**
         * Empty files are treated as missing, and a decode failure yields null, which lets
         * makeThumb run again.
         */
        private fun loadDiskThumb(ctx: Context, key: String): Bitmap? =
            diskThumbFile(ctx, key).takeIf { it.exists() && it.length() > 0 }
                ?.let { runCatching { BitmapFactory.decodeFile(it.absolutePath) }.getOrNull() }

        private fun saveDiskThumb(ctx: Context, key: String, bmp: Bitmap)
        {
            // JPEG quality 82; any write failure is swallowed, and only the disk copy is lost
            // because the bitmap is still cached in memory.
            runCatching { FileOutputStream(diskThumbFile(ctx, key)).use { bmp.compress(Bitmap.CompressFormat.JPEG, 82, it) } }
        }

        private fun loadSavedPoster(ctx: Context, item: DvrRecording): Bitmap?
        {
            val file = DvrPosters.posterFor(ctx, item) ?: return null
            return if (file.exists() && file.length() > 0) runCatching { BitmapFactory.decodeFile(file.absolutePath) }.getOrNull() else null
        }

        /**
         * Runs on the main thread during bind. A memory hit is shown at once and returns.
         * Otherwise the image is cleared and the gradient cover shown, so a recycled view never
         * keeps the previous item's picture. Everything after that runs on thumbExec.
         */
        private fun loadThumb(item: DvrRecording)
        {
            val key = item.storageKey
            // The tag records which key this view currently wants; each later callback compares it
            // before touching the view.
            img.tag = key
            thumbCache[key]?.let { bmp ->
                img.scaleType = ImageView.ScaleType.CENTER_CROP; img.setImageBitmap(bmp)
                img.visibility = View.VISIBLE; chip.visibility = View.GONE; return
            }
            img.setImageBitmap(null); img.visibility = View.GONE
            applyBrandedCover(item)
            // A blank key cannot name a disk file or cache entry, so such items keep the generated
            // cover.
            if (key.isBlank()) return
            val app = itemView.context.applicationContext
            thumbExec.execute {
                val chosenOverride = runCatching { DvrArtwork.overrideFor(app, item.title) }.getOrNull()
                // Titles overridden with "@branded" keep the generated cover
                if (chosenOverride == "@branded") return@execute
                val chosenUrl = runCatching { DvrArtwork.posterUrlForTitle(app, item.title) }.getOrNull()
                // The hint title is used only when it is non-blank and differs from the title
                // ignoring case; otherwise it would repeat the lookup already done.
                val localHintTitle = item.artHintTitle.takeIf { it.isNotBlank() }?.takeUnless { it.equals(item.title, ignoreCase = true) }
                val metaPosterUrl = if (chosenUrl != null) chosenUrl else if (localHintTitle != null) runCatching { DvrArtwork.posterUrlForTitle(app, localHintTitle) }.getOrNull() else null
                // A poster URL, for the title first and then the hint title, takes priority over
                // local frames; loading is handed to the main thread because it touches the view.
                if (metaPosterUrl != null) { img.post { if (img.tag == key) loadUrlIntoImg(metaPosterUrl, key) }; return@execute }
                val cached = loadDiskThumb(app, key)
                val savedPoster = loadSavedPoster(app, item)
                // A saved poster beats a cached frame thumbnail, and a frame is extracted only
                // when neither exists; only freshly extracted frames are written to disk. If all
                // three fail, the generated cover stays.
                val bmp = if (savedPoster != null) savedPoster else (cached ?: (makeThumb(app, item)?.also { saveDiskThumb(app, key, it) } ?: return@execute))
                thumbCache.put(key, bmp)
                img.post { if (img.tag == key) { img.scaleType = ImageView.ScaleType.CENTER_CROP; img.setImageBitmap(bmp); img.visibility = View.VISIBLE; chip.visibility = View.GONE } }
            }
        }

        private fun applyBrandedCover(item: DvrRecording)
        {
            // The seed falls back from title to channel name to "TV", so the same title always
            // gets the same colours and letters.
            val seed = item.title.ifBlank { item.channelName }.ifBlank { "TV" }
            // Example: seed "ab" folds to (0 * 31 + 97) * 31 + 98 = 3105, and 3105 % 8 = 1 selects
            // the second pair.
            val pair = COVERS[hashSeed(seed) % COVERS.size]
            thumb.background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(pair[0], pair[1])).apply { cornerRadius = 12f }
            chip.visibility = View.VISIBLE; chip.text = monogram(seed)
            chip.setTextColor(gold); chip.textSize = 34f; chip.typeface = android.graphics.Typeface.DEFAULT_BOLD; chip.alpha = 0.92f
        }

        private fun loadLogoCover(item: DvrRecording)
        {
            applyBrandedCover(item)
            val url = item.logoUrl ?: return
            val key = "logo:$url"
            img.tag = key; img.scaleType = ImageView.ScaleType.FIT_CENTER; img.visibility = View.GONE
            val request = ImageRequest.Builder(itemView.context)
                .data(url).memoryCachePolicy(CachePolicy.ENABLED).diskCachePolicy(CachePolicy.ENABLED)
                .target(object : Target
                {
                    override fun onStart(placeholder: Drawable?) {}
                    override fun onError(error: Drawable?) {}
                    override fun onSuccess(result: Drawable)
                    {
                        if (img.tag != key) return
                        img.setImageDrawable(result); img.visibility = View.VISIBLE; chip.visibility = View.GONE
                    }
                }).build()
            Coil.imageLoader(itemView.context).enqueue(request)
        }

        private fun monogram(channel: String): String
        {
            // Uses the cleaned name when DvrArtwork.clean gives non-blank text, otherwise the raw
            // text. After that, two or more words give their first letters ("Night Show" → "NS"),
            // one word gives its first two letters, and no words give "TV".
            val cleaned = (DvrArtwork.clean(channel)?.takeIf { it.isNotBlank() } ?: channel).trim()
            val words = cleaned.split(Regex("\\s+")).filter { it.isNotBlank() }
            return when
            {
                words.size >= 2 -> "${words[0].first()}${words[1].first()}"
                words.isNotEmpty() && words[0].length >= 2 -> words[0].take(2)
                words.isNotEmpty() -> words[0].take(1)
                else -> "TV"
            }.uppercase(Locale.getDefault())
        }

        /**
         * Java-style string hash over the lowercased text, masked to drop the sign bit so the
         * modulo in applyBrandedCover is never negative even when the fold overflows.
         */
        private fun hashSeed(s: String): Int = s.lowercase(Locale.getDefault()).fold(0) { acc, c -> acc * 31 + c.code } and 0x7fffffff

        /**
         * Picks the data source by type: cloud playback URL with its request headers, SMB path
         * through the local HTTP proxy, or the local file. A missing source returns null. Any
         * exception also gives null, and the retriever is released in every case.
         */
        private fun makeThumb(ctx: Context, item: DvrRecording): Bitmap?
        {
            val retriever = MediaMetadataRetriever()
            return try
            {
                when
                {
                    item.isCloud && item.cloudRec != null ->
                    {
                        val req = CloudUploader.playbackRequest(item.cloudRec ?: return null) ?: return null
                        retriever.setDataSource(req.first, HashMap(req.second))
                    }
                    item.isRemote && item.smbUrl != null ->
                    {
                        retriever.setDataSource(SmbProxyManager.toHttpUrl(ctx, item.smbUrl ?: return null), HashMap())
                    }
                    else ->
                    {
                        retriever.setDataSource((item.file ?: return null).absolutePath)
                    }
                }
                val frame = if (Build.VERSION.SDK_INT >= 27)
                {
                    // Asks for the sync frame nearest 3 seconds (the time argument is in
                    // microseconds), falling back to the start for clips with no frame there. API
                    // 27+ scales inside 320×180 during extraction.
                    retriever.getScaledFrameAtTime(3_000_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 320, 180)
                        ?: retriever.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 320, 180)
                } else
                {
                    retriever.getFrameAtTime(3_000_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                        ?: retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                }
                // Older APIs return full-size frames; ones wider than 360 px are scaled to 320 px
                // wide keeping aspect ratio, e.g. 1920×1080 becomes 320×180, and the original is
                // recycled unless createScaledBitmap returned that same bitmap.
                if (frame != null && Build.VERSION.SDK_INT < 27 && frame.width > 360)
                {
                    Bitmap.createScaledBitmap(frame, 320, frame.height * 320 / frame.width, true).also { if (it != frame) frame.recycle() }
                } else frame
            }
            catch (_: Throwable) { null }
            finally { runCatching { retriever.release() } }
        }

        /**
         * Called from the focus listener set in onBindViewHolder. Every property set for the
         * focused state is reset for the unfocused state, so recycled views do not keep a leftover
         * highlight or 1.04 scale.
         */
        fun setFocused(focused: Boolean)
        {
            itemView.background = if (focused) focusBg else normalBg
            title.setTextColor(if (focused) gold else Color.WHITE)
            title.typeface = if (focused) android.graphics.Typeface.DEFAULT_BOLD else android.graphics.Typeface.DEFAULT
            itemView.scaleX = if (focused) 1.04f else 1.0f
            itemView.scaleY = if (focused) 1.04f else 1.0f
        }
    }
}
