/*
 * Shows the saved playlist from PlaylistRepository as a vertical list that works with a remote or
 * with touch. refresh reloads the whole list from the repository, hands it to the inner adapter,
 * switches between the list and the empty message, and moves focus. It runs on create, on every
 * resume, and after each clear or remove. Selecting a row opens PlayerActivity through play, while
 * a long press, Menu or Del removes that row. The adapter builds its row views in code and finds
 * their text views by the numeric ids it gives them.
 */
package com.obrivio.tv.ui

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.R
import com.obrivio.tv.data.PlaylistRepository

class PlaylistsActivity : AppCompatActivity() {

    private lateinit var repo: PlaylistRepository
    private lateinit var list: RecyclerView
    private lateinit var empty: TextView
    private lateinit var clearButton: TextView
    private lateinit var backButton: TextView

    /**
     * Holds the last snapshot loaded by refresh; each call replaces it whole rather than editing
     * it in place.
     */
    private var items: List<PlaylistRepository.PlaylistItem> = emptyList()

    /**
     * The adapter is built when the activity is constructed, before onCreate sets repo. The remove
     * lambda reads repo only when a row is acted on, and by then onCreate has already run.
     */
    private val adapter = PlaylistAdapter(
        onPlay = { item -> play(item) },
        onRemove = { item ->
            repo.remove(item.contentType, item.id)
            refresh()
            Toast.makeText(this, "Removed from playlist", Toast.LENGTH_SHORT).show()
        }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlists)

        repo = PlaylistRepository(this)
        list = findViewById(R.id.playlistList)
        empty = findViewById(R.id.playlistEmpty)
        clearButton = findViewById(R.id.btnClearPlaylist)
        backButton = findViewById(R.id.btnBackPlaylist)

        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        // With no item animator, rows redraw without change animations when submit rebinds them.
        list.itemAnimator = null

        clearButton.setOnClickListener {
            repo.clear()
            refresh()
            Toast.makeText(this, "Playlist cleared", Toast.LENGTH_SHORT).show()
        }

        backButton.setOnClickListener { finish() }

        // Clicks when Enter or D-pad center is released; returning true consumes that release, and
        // any other key, or the key press, falls through to default handling.
        clearButton.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                clearButton.performClick()
                true
            } else {
                false
            }
        }
        // Uses the same key test as the clear button, but calls finish directly instead of going
        // through the click listener.
        backButton.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                finish()
                true
            } else {
                false
            }
        }

        refresh()
    }

    override fun onResume() {
        super.onResume()
        // Reloads on each return to the screen, so the list always matches the repository's
        // current contents.
        refresh()
    }

    private fun refresh() {
        items = repo.all()
        adapter.submit(items)
        val isEmpty = items.isEmpty()
        empty.visibility = if (isEmpty) View.VISIBLE else View.GONE
        list.visibility = if (isEmpty) View.GONE else View.VISIBLE
        // Focus goes to the list when it has rows and otherwise to the back button, so a D-pad
        // user always lands on a visible view. The list request is posted so it runs after the
        // visibility change has been applied.
        if (!isEmpty) {
            list.post { list.requestFocus() }
        } else {
            backButton.requestFocus()
        }
    }

    private fun play(item: PlaylistRepository.PlaylistItem) {
        val intent = Intent(this, PlayerActivity::class.java)
        intent.putExtra("extra_stream_url", item.streamUrl)
        intent.putExtra("extra_playback_mode", "vod")
        intent.putExtra("vod_mode", item.vodMode)
        intent.putExtra("vod_id", item.id)
        intent.putExtra("vod_name", item.title)
        // A null cover becomes an empty string, so this extra is always a String.
        intent.putExtra("vod_cover", item.coverUrl ?: "")
        intent.putExtra("series_id", item.seriesId)
        intent.putExtra("season_number", item.seasonNumber)
        intent.putExtra("episode_number", item.episodeNumber)
        intent.putExtra("extra_playlist_mode", true)
        startActivity(intent)
    }

    /**
     * It is an inner class so that dp can read the activity's resources. It keeps its own copy of
     * the rows, separate from items.
     */
    private inner class PlaylistAdapter(
        val onPlay: (PlaylistRepository.PlaylistItem) -> Unit,
        val onRemove: (PlaylistRepository.PlaylistItem) -> Unit
    ) : RecyclerView.Adapter<PlaylistAdapter.VH>() {

        private val data = ArrayList<PlaylistRepository.PlaylistItem>()

        // Child views are looked up by the ids assigned in onCreateViewHolder.
        inner class VH(root: View) : RecyclerView.ViewHolder(root) {
            val title: TextView = root.findViewById(1)
            val sub: TextView = root.findViewById(2)
        }

        /**
         * Replaces the whole copy and rebinds every row; an empty list leaves zero rows, and
         * refresh then hides the list.
         */
        fun submit(newData: List<PlaylistRepository.PlaylistItem>) {
            data.clear()
            data.addAll(newData)
            notifyDataSetChanged()
        }

        /**
         * Rows are built in code rather than inflated: a focusable vertical LinearLayout with the
         * selector background holds a bold title and a dimmer subtitle, each cut to one line with
         * a trailing ellipsis.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val root = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(8) }
                setPadding(dp(12), dp(10), dp(12), dp(10))
                setBackgroundResource(R.drawable.hudson_row_selector)
                isFocusable = true
                isFocusableInTouchMode = true
            }
            val t = TextView(parent.context).apply {
                id = 1
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 17f
                setTypeface(typeface, Typeface.BOLD)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
            val s = TextView(parent.context).apply {
                id = 2
                setTextColor(0xCCFFFFFF.toInt())
                textSize = 13f
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setPadding(0, dp(4), 0, 0)
            }
            root.addView(t)
            root.addView(s)
            return VH(root)
        }

        override fun getItemCount(): Int = data.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = data[position]
            holder.title.text = item.title
            // Only contentType "episode" shows vodMode in the subtitle, as in "Episode •
            // <vodMode>"; every other type, including unknown ones, reads "Movie".
            holder.sub.text = if (item.contentType == "episode") "Episode • ${item.vodMode}" else "Movie"
            // Listeners are set on every bind and replace those left from the view's previous
            // item, so a recycled view always acts on the item it now shows.
            holder.itemView.setOnClickListener { onPlay(item) }
            holder.itemView.setOnLongClickListener {
                onRemove(item)
                true
            }
            // Key presses return false; on release, center or Enter plays the item, and Menu or
            // Del removes it the same way a long press does.
            holder.itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_UP) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER -> {
                        onPlay(item)
                        true
                    }
                    KeyEvent.KEYCODE_MENU,
                    KeyEvent.KEYCODE_DEL -> {
                        onRemove(item)
                        true
                    }
                    else -> false
                }
            }
        }

        /**
         * Converts dp to pixels and truncates the result: at density 1.5, dp(10) = 15 and dp(8) =
         * 12, while at density 1.33, dp(8) = 10.64, which becomes 10.
         */
        private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
    }
}
