/*
 * Lists one provider's cached channels, movies or series, grouped by category name, on a screen
 * built entirely in code. onCreate reads the provider id and name from the launching intent,
 * builds the views, then calls loadAndRender. loadAndRender reads the selected tab's items and
 * category names on the IO dispatcher and passes them to a renderer that appends section headers
 * and rows to listContainer. Tab clicks and the refresh button both lead back into loadAndRender,
 * which cancels the previous load job first so rows from an older tab are not drawn after a newer
 * one. Refresh reloads the merged catalogs, then re-reads the per-provider caches for the current
 * tab.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.obrivio.tv.data.MergedLiveCatalog
import com.obrivio.tv.data.MergedVodCatalog
import com.obrivio.tv.data.PerProviderLiveCache
import com.obrivio.tv.data.PerProviderVodCache
import com.obrivio.tv.data.SecondaryProviderFilter
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.data.XtreamChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the channel/movie/series list pulled from one provider's
 * isolated cache.
 *
 * Three modes (Channels / Movies / Series). Each mode reads from the
 * matching per-provider cache (`PerProviderLiveCache` /
 * `PerProviderVodCache`). A "Refresh provider data" button re-pulls
 * the merged catalogs on demand and then reloads the current tab.
 *
 * For any non-primary provider, categories that SecondaryProviderFilter
 * would skip are marked as "filtered" and their rows are shown muted.
 */
class ProviderContentActivity : AppCompatActivity() {

  /**
   * The extra keys are shared between start, which writes them, and onCreate, which reads them
   * back.
   */
  companion object {
    const val EXTRA_PROVIDER_ID = "provider_id"
    const val EXTRA_PROVIDER_NAME = "provider_name"

    /**
     * Callers must pass a non-blank providerId, because onCreate finishes immediately when the id
     * extra is missing or blank.
     */
    fun start(ctx: Context, providerId: String, providerName: String) {
      ctx.startActivity(
        Intent(ctx, ProviderContentActivity::class.java)
          .putExtra(EXTRA_PROVIDER_ID, providerId)
          .putExtra(EXTRA_PROVIDER_NAME, providerName)
      )
    }
  }

  /**
   * Set once in onCreate; used as the key for every cache read and compared with a fixed literal
   * to decide whether this is the primary provider.
   */
  private lateinit var providerId: String
  private lateinit var providerName: String
  private lateinit var liveCache: PerProviderLiveCache
  private lateinit var vodCache: PerProviderVodCache

  /**
   * All view fields are assigned in buildLayout; loadAndRender writes to statusView and
   * listContainer, so it must not run before buildLayout.
   */
  private lateinit var titleView: TextView
  private lateinit var statusView: TextView
  private lateinit var tabChannels: TextView
  private lateinit var tabMovies: TextView
  private lateinit var tabSeries: TextView
  private lateinit var listScroll: ScrollView
  private lateinit var listContainer: LinearLayout
  private lateinit var refreshButton: TextView

  private enum class Tab { CHANNELS, MOVIES, SERIES }
  /**
   * Starts on CHANNELS and changes only on a tab click; both applyTabStyle and loadAndRender read
   * it.
   */
  private var currentTab: Tab = Tab.CHANNELS

  /**
   * Holds only the latest load coroutine. The refresh coroutine is not tracked here, so it is
   * never cancelled by a tab switch.
   */
  private var currentLoadJob: Job? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // orEmpty turns a missing extra into an empty string, so the blank check below catches both
    // the missing and the blank case.
    providerId = intent.getStringExtra(EXTRA_PROVIDER_ID).orEmpty()
    providerName = intent.getStringExtra(EXTRA_PROVIDER_NAME).orEmpty()
    // Returning here skips cache creation and layout, so no lateinit field is touched on a
    // finishing activity.
    if (providerId.isBlank()) { finish(); return }
    liveCache = PerProviderLiveCache(this)
    vodCache = PerProviderVodCache(this)
    // The layout has to exist before loading, because loadAndRender clears listContainer and sets
    // statusView.
    setContentView(buildLayout())
    loadAndRender()
  }

  /**
   * Builds a vertical column of title, status line, tab row, scrolling list and refresh row. Every
   * dp value is multiplied by the display density; at density 2.0, for example, the 24dp side
   * padding becomes 48 px.
   */
  private fun buildLayout(): View {
    val density = resources.displayMetrics.density
    val container = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(0xFF07071A.toInt())
      val pad = (24 * density).toInt()
      val padY = (20 * density).toInt()
      setPadding(pad, padY, pad, (16 * density).toInt())
    }

    titleView = TextView(this).apply {
      // Falls back to a fixed label when the name extra was missing or blank.
      text = providerName.ifBlank { "Provider" }
      setTextColor(0xFFFFFFFF.toInt())
      textSize = 22f
      setTypeface(typeface, Typeface.BOLD)
    }
    container.addView(titleView)

    statusView = TextView(this).apply {
      text = "Loading…"
      setTextColor(0xCCFFFFFF.toInt())
      textSize = 12f
      val padTop = (4 * density).toInt()
      val padBottom = (12 * density).toInt()
      setPadding(0, padTop, 0, padBottom)
    }
    container.addView(statusView)

    // Tab row.
    val tabs = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      val padBottom = (12 * density).toInt()
      setPadding(0, 0, 0, padBottom)
    }
    tabChannels = makeTab("Channels", Tab.CHANNELS)
    tabMovies = makeTab("Movies", Tab.MOVIES)
    tabSeries = makeTab("Series", Tab.SERIES)
    // Each tab gets width 0 and weight 1, so the three tabs split the row equally.
    tabs.addView(tabChannels, tabLp(density))
    tabs.addView(tabMovies, tabLp(density))
    tabs.addView(tabSeries, tabLp(density))
    container.addView(tabs)

    // Content list.
    listScroll = ScrollView(this).apply {
      // The scroll view does not take focus itself; only the tabs and the refresh button are made
      // focusable.
      isFocusable = false
      isFillViewport = true
    }
    listContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    listScroll.addView(listContainer)
    // Height 0 with weight 1 lets the list absorb the leftover height, which keeps the refresh row
    // at the bottom.
    container.addView(
      listScroll,
      LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        0,
        1f
      )
    )

    // Refresh button.
    refreshButton = TextView(this).apply {
      text = "  ↻ Refresh provider data  "
      setTextColor(0xFF000000.toInt())
      setTypeface(typeface, Typeface.BOLD)
      textSize = 13f
      background = GradientDrawable().apply {
        cornerRadius = 8 * density
        setColor(0xFFD4A847.toInt())
      }
      val pad = (20 * density).toInt()
      val padY = (12 * density).toInt()
      setPadding(pad, padY, pad, padY)
      isFocusable = true
      isFocusableInTouchMode = true
      setOnClickListener { triggerRefresh() }
    }
    val refreshRow = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.END
      val padTop = (12 * density).toInt()
      setPadding(0, padTop, 0, 0)
    }
    refreshRow.addView(refreshButton)
    container.addView(refreshRow)

    // Styling runs only after all three tab views exist, so the initial CHANNELS tab is
    // highlighted on first draw.
    applyTabStyle()
    return container
  }

  /**
   * Clicking a tab, even the one already selected, sets currentTab, restyles all tabs and starts a
   * fresh load.
   */
  private fun makeTab(label: String, tab: Tab): TextView {
    val density = resources.displayMetrics.density
    return TextView(this).apply {
      text = label
      setTextColor(0xFFFFFFFF.toInt())
      textSize = 14f
      setTypeface(typeface, Typeface.BOLD)
      gravity = Gravity.CENTER
      val pad = (10 * density).toInt()
      setPadding(pad, pad, pad, pad)
      isFocusable = true
      isFocusableInTouchMode = true
      setOnClickListener { currentTab = tab; applyTabStyle(); loadAndRender() }
    }
  }

  /**
   * The parameter is the display density, not a dp value. Each call returns a new params object,
   * so every tab gets its own. At density 3.0 the 6dp right margin becomes 18 px.
   */
  private fun tabLp(dp: Float): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).also {
      val r = (6 * dp).toInt()
      it.rightMargin = r
    }

  /**
   * Builds a new rounded background for each tab on every call: gold with black text when
   * selected, dark with white text otherwise.
   */
  private fun applyTabStyle() {
    val density = resources.displayMetrics.density
    listOf(tabChannels to Tab.CHANNELS, tabMovies to Tab.MOVIES, tabSeries to Tab.SERIES)
      .forEach { (view, t) ->
        val selected = t == currentTab
        val bg = GradientDrawable().apply {
          cornerRadius = 8 * density
          setColor(if (selected) 0xFFD4A847.toInt() else 0xFF131330.toInt())
        }
        view.background = bg
        view.setTextColor(if (selected) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
      }
  }

  private fun loadAndRender() {
    // The old job is cancelled before the list is cleared. withContext checks for cancellation
    // when it resumes, so a stale job cannot append rows after this clear.
    currentLoadJob?.cancel()
    listContainer.removeAllViews()
    statusView.text = "Loading…"

    // Only this exact id counts as primary; every other provider gets its categories checked
    // against SecondaryProviderFilter.
    val isPrimary = providerId == "primary-xtream"
    currentLoadJob = lifecycleScope.launch {
      when (currentTab) {
        Tab.CHANNELS -> {
          // Items and categories are read in two sequential IO hops; rendering happens back on the
          // main thread after both return.
          val channels = withContext(Dispatchers.IO) { collectChannels() }
          val cats = withContext(Dispatchers.IO) { collectLiveCategoriesById() }
          renderChannels(channels, cats, isPrimary)
        }
        Tab.MOVIES -> {
          val items = withContext(Dispatchers.IO) { collectVod(PerProviderVodCache.Mode.MOVIES) }
          val cats = withContext(Dispatchers.IO) { collectVodCategoriesById(PerProviderVodCache.Mode.MOVIES) }
          renderVod(items, cats, isPrimary, "movies")
        }
        Tab.SERIES -> {
          val items = withContext(Dispatchers.IO) { collectVod(PerProviderVodCache.Mode.SERIES) }
          val cats = withContext(Dispatchers.IO) { collectVodCategoriesById(PerProviderVodCache.Mode.SERIES) }
          renderVod(items, cats, isPrimary, "series")
        }
      }
    }
  }

  /**
   * Streams channels through a callback into a list; 2000 is only an initial capacity, and the
   * list grows past it.
   */
  private fun collectChannels(): List<XtreamChannel> {
    val out = ArrayList<XtreamChannel>(2000)
    liveCache.streamChannels(providerId) { out.add(it) }
    return out
  }

  private fun collectLiveCategoriesById(): Map<String, String> {
    val m = HashMap<String, String>(256)
    // Ids are trimmed so they match the trimmed categoryId lookups in the renderers; if an id
    // repeats, the last name wins.
    liveCache.streamCategories(providerId) { c -> m[c.id.trim()] = c.name }
    return m
  }

  private fun collectVod(mode: PerProviderVodCache.Mode): List<VodItem> {
    val out = ArrayList<VodItem>(5000)
    vodCache.streamItems(providerId, mode) { out.add(it) }
    return out
  }

  private fun collectVodCategoriesById(mode: PerProviderVodCache.Mode): Map<String, String> {
    val m = HashMap<String, String>(256)
    vodCache.streamCategories(providerId, mode) { c -> m[c.id.trim()] = c.name }
    return m
  }

  // ---- Renderers ----

  private fun renderChannels(
    channels: List<XtreamChannel>,
    catsById: Map<String, String>,
    isPrimary: Boolean,
  ) {
    // With no items, only the empty message is shown and no sections are built.
    if (channels.isEmpty()) {
      renderEmpty("No channels cached for this provider yet.\n\nTap “Refresh provider data” below to fetch from the source.")
      return
    }
    // "%,d" inserts locale grouping separators, so 12345 shows as "12,345" in an English locale.
    statusView.text = "${"%,d".format(channels.size)} channels"
    // Items whose category id has no known name go under "(uncategorised)"; different ids that
    // share one name merge into a single group.
    val byCatName = channels.groupBy { catsById[it.categoryId.trim()] ?: "(uncategorised)" }
    // toSortedMap orders names by case-sensitive String order, so uppercase names sort before
    // lowercase ones.
    byCatName.toSortedMap().forEach { (catName, items) ->
      val filtered = !isPrimary && SecondaryProviderFilter.shouldSkipCategory(catName)
      addSection(catName, items.size, filtered)
      // At most 50 rows are drawn per category. A category with 130 items, for example, shows 50
      // rows plus "… 80 more in this category".
      items.take(50).forEach { ch ->
        addRow(ch.name, subtitle = ch.streamId, muted = filtered)
      }
      if (items.size > 50) {
        // The overflow row is not muted but is dim, which gives it the same faded color as
        // filtered rows.
        addRow("… ${items.size - 50} more in this category", null, muted = false, dim = true)
      }
    }
  }

  /**
   * Works like renderChannels, except rows have no subtitle and label fills in the status and
   * empty-state text.
   */
  private fun renderVod(
    items: List<VodItem>,
    catsById: Map<String, String>,
    isPrimary: Boolean,
    label: String,
  ) {
    if (items.isEmpty()) {
      renderEmpty("No $label cached for this provider yet.\n\nTap “Refresh provider data” below to fetch from the source.")
      return
    }
    statusView.text = "${"%,d".format(items.size)} $label"
    val byCatName = items.groupBy { catsById[it.categoryId.trim()] ?: "(uncategorised)" }
    byCatName.toSortedMap().forEach { (catName, group) ->
      val filtered = !isPrimary && SecondaryProviderFilter.shouldSkipCategory(catName)
      addSection(catName, group.size, filtered)
      group.take(50).forEach { v ->
        addRow(v.name, null, muted = filtered)
      }
      if (group.size > 50) {
        addRow("… ${group.size - 50} more in this category", null, muted = false, dim = true)
      }
    }
  }

  /**
   * The message becomes the only child of listContainer, which loadAndRender has already cleared.
   */
  private fun renderEmpty(message: String) {
    statusView.text = "Empty"
    val density = resources.displayMetrics.density
    val tv = TextView(this).apply {
      text = message
      setTextColor(0xCCFFFFFF.toInt())
      textSize = 14f
      setLineSpacing(0f, 1.3f)
      val padTop = (24 * density).toInt()
      val padBottom = (12 * density).toInt()
      setPadding(0, padTop, 0, padBottom)
    }
    listContainer.addView(tv)
  }

  /**
   * Marking a section muted only appends a red "filtered" tag; the header name and count keep
   * their normal colors.
   */
  private fun addSection(label: String, count: Int, muted: Boolean) {
    val density = resources.displayMetrics.density
    val row = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      val padTop = (12 * density).toInt()
      val padBottom = (4 * density).toInt()
      setPadding(0, padTop, 0, padBottom)
    }
    val name = TextView(this).apply {
      text = label
      setTextColor(0xFFD4A847.toInt())
      textSize = 13f
      setTypeface(typeface, Typeface.BOLD)
    }
    val countView = TextView(this).apply {
      text = "  • %,d".format(count)
      setTextColor(0x88FFFFFF.toInt())
      textSize = 12f
    }
    row.addView(name)
    row.addView(countView)
    if (muted) {
      row.addView(TextView(this).apply {
        text = "  filtered"
        setTextColor(0xFFE53935.toInt())
        textSize = 11f
        setTypeface(typeface, Typeface.BOLD)
        setPadding((6 * density).toInt(), 0, 0, 0)
      })
    }
    listContainer.addView(row)
  }

  /**
   * The title takes all remaining width and is cut to one line with an ellipsis; a subtitle is
   * added only when it is non-blank. Either muted or dim selects the faded title color.
   */
  private fun addRow(title: String, subtitle: String?, muted: Boolean, dim: Boolean = false) {
    val density = resources.displayMetrics.density
    val row = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      val padX = (8 * density).toInt()
      val padY = (4 * density).toInt()
      setPadding(padX, padY, padX, padY)
    }
    val titleView = TextView(this).apply {
      text = title
      setTextColor(
        when {
          muted || dim -> 0x77FFFFFF.toInt()
          else -> 0xEEFFFFFF.toInt()
        }
      )
      textSize = 13f
      maxLines = 1
      ellipsize = TextUtils.TruncateAt.END
    }
    row.addView(titleView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    if (!subtitle.isNullOrBlank()) {
      row.addView(TextView(this).apply {
        text = subtitle
        setTextColor(0x66FFFFFF.toInt())
        textSize = 11f
      })
    }
    listContainer.addView(row)
  }

  /**
   * The button is disabled while the refresh runs, which blocks overlapping refreshes from clicks.
   * When the refresh ends, it reloads whichever tab is current at that moment.
   */
  private fun triggerRefresh() {
    statusView.text = "Refreshing… this can take 10–30s for large providers."
    refreshButton.isEnabled = false
    refreshButton.alpha = 0.5f
    lifecycleScope.launch {
      // Re-pull the merged live, movie and series catalogs; failures are ignored.
      withContext(Dispatchers.IO) {
        // Each load is wrapped separately, so one failure does not stop the others. The results
        // are discarded, and the tab is then re-read from the per-provider caches.
        runCatching { MergedLiveCatalog.load(this@ProviderContentActivity) }
        runCatching { MergedVodCatalog.load(this@ProviderContentActivity, MergedVodCatalog.Mode.MOVIES) }
        runCatching { MergedVodCatalog.load(this@ProviderContentActivity, MergedVodCatalog.Mode.SERIES) }
      }
      // The button is re-enabled even when every load failed, because runCatching swallowed the
      // failures.
      refreshButton.isEnabled = true
      refreshButton.alpha = 1f
      // Reload current tab.
      loadAndRender()
    }
  }
}
