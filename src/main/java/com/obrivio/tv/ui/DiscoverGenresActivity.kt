/*
 * Shows a three-column grid of genre names for one kind and lets the user toggle each one on or
 * off. The kind comes from the "kind" extra, and any value other than the TV constant falls back
 * to movie. The picked list is loaded from AppPreferences once, changed by toggle(), and saved
 * back after every change. The adapter reads it to draw checkmarks and colours, and the summary
 * line above the grid reflects it.
 */
package com.obrivio.tv.ui

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.DiscoverGenres

/**
 * Discover by genre (extra "kind": "movie" or "tv"): the genres of that kind, each switched on or
 * off with OK. The picked ones steer what Trailer Mode and the discover rows offer; none picked
 * means every genre.
 */
class DiscoverGenresActivity : AppCompatActivity() {

    private lateinit var prefs: AppPreferences
    private lateinit var kind: String
    private lateinit var summary: TextView
    /**
     * Picked genre names for the current kind. An empty list is shown as "All genres".
     */
    private var picked: MutableList<String> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = AppPreferences.get(this)
        kind = if (intent.getStringExtra("kind") == DiscoverGenres.KIND_TV) DiscoverGenres.KIND_TV else DiscoverGenres.KIND_MOVIE
        picked = prefs.discoverGenres(kind).toMutableList()
        val genres = DiscoverGenres.forKind(kind)
        summary = TextView(this).apply { textSize = 14f; setTextColor(0xCCFFFFFF.toInt()) }
        val grid = RecyclerView(this).apply {
            layoutManager = GridLayoutManager(context, 3)
            adapter = GenreAdapter(genres)
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF101418.toInt())
            setPadding(48, 36, 48, 36)
            addView(TextView(context).apply {
                text = if (kind == DiscoverGenres.KIND_TV) "TV genres" else "Movie genres"
                textSize = 26f
                setTextColor(0xFFFFFFFF.toInt())
            })
            addView(summary)
            // A height of 0 with weight 1 makes the grid fill the space left under the title and
            // summary, so it scrolls within that area.
            addView(grid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        updateSummary()
    }

    private fun toggle(genre: String) {
        // remove returns false when the genre was not picked, so this one line both unpicks and
        // picks; tapping "Drama" twice restores the set. A re-added genre goes to the end, which
        // changes the order in the summary.
        if (!picked.remove(genre)) picked.add(genre)
        // The list is saved on every tap, so no save step is needed when the screen closes.
        prefs.setDiscoverGenres(kind, picked)
        updateSummary()
    }

    private fun updateSummary() {
        summary.text = if (picked.isEmpty()) "All genres" else "Showing: ${picked.joinToString(", ")}"
    }

    private inner class GenreAdapter(private val genres: List<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(TextView(parent.context).apply {
                isFocusable = true
                textSize = 17f
                setPadding(12, 14, 12, 14)
                setBackgroundResource(com.obrivio.tv.R.drawable.lay2_row_focus)
            }) {}

        override fun getItemCount(): Int = genres.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val g = genres[position]
            val tv = holder.itemView as TextView
            val on = g in picked
            tv.text = if (on) "✓ $g" else g
            tv.setTextColor(if (on) 0xFF80CBC4.toInt() else 0xFFFFFFFF.toInt())
            tv.setOnClickListener {
                toggle(g)
                // Only the tapped cell is redrawn, and its position is read at click time rather
                // than taken from the position captured at bind time.
                notifyItemChanged(holder.bindingAdapterPosition)
            }
        }
    }
}
