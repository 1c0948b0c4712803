/*
 * Shows Watch Party chat messages in a RecyclerView: callers submit lists of ChatItem through
 * ListAdapter, DIFF decides which rows were added, moved or changed, and onBindViewHolder fills a
 * VH's cached views with the sender name, its colour, the formatted time and either the message
 * text or a GIF preview loaded through WatchPartyGifPicker's shared loader.
 */
package com.obrivio.tv.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import coil.request.ImageRequest

import com.obrivio.tv.R

/**
 * WpChatOverlayAdapter
 *
 * RecyclerView adapter that displays Watch Party chat messages in an overlay.
 * Supports plain text messages and GIF messages.
 */
class WpChatOverlayAdapter : ListAdapter<WpChatOverlayAdapter.ChatItem, WpChatOverlayAdapter.VH>(DIFF) {

    /**
     * One chat row; timestampMs defaults to the moment the item is built, and the GIF branch is
     * taken only when type is exactly "gif" and gifPreviewUrl is non-blank, otherwise text is
     * shown.
     */
    data class ChatItem(
        val senderName: String,
        val text: String,
        val type: String = "text",
        val gifPreviewUrl: String? = null,
        val isLocal: Boolean = false,
        val isAdmin: Boolean = false,
        val timestampMs: Long = System.currentTimeMillis()
    )

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<ChatItem>() {
            // Rows are matched on timestamp plus sender name only, so an item whose text changes
            // but keeps both values is treated as the same row and rebound rather than inserted.
            override fun areItemsTheSame(a: ChatItem, b: ChatItem): Boolean =
                a.timestampMs == b.timestampMs && a.senderName == b.senderName

            // Data-class equality compares every field, so a change to any of them, such as
            // isLocal or gifPreviewUrl, causes a rebind.
            override fun areContentsTheSame(a: ChatItem, b: ChatItem): Boolean = a == b
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_wp_chat_overlay, parent, false))

    override fun onBindViewHolder(h: VH, pos: Int) {
        val item = getItem(pos)

        h.sender.text = item.senderName

        // Admin messages get a fixed amber sender label; all others use per-username colour.
        val senderColor = if (item.isAdmin) 0xFFF0A500.toInt()
        else WatchPartyChatHelpers.colorForUsername(item.senderName, item.isLocal)
        h.sender.setTextColor(senderColor)
        h.time.text = WatchPartyChatHelpers.formatTimestamp(item.timestampMs)

        // Show a GIF preview or plain text depending on the message type.
        if (item.type == "gif" && !item.gifPreviewUrl.isNullOrBlank()) {
            h.text.visibility = View.GONE
            h.gif.visibility = View.VISIBLE
            // The request targets h.gif, so the loader writes the decoded image straight into that
            // view when it arrives.
            h.gif.context.let { ctx ->
                WatchPartyGifPicker.sharedGifLoader(ctx).enqueue(
                    ImageRequest.Builder(h.gif.context)
                        .data(item.gifPreviewUrl)
                        .target(h.gif)
                        .build()
                )
            }
        } else {
            // Both branches set both visibilities because a recycled VH may still carry the other
            // state from the item it showed before.
            h.gif.visibility = View.GONE
            h.text.visibility = View.VISIBLE
            h.text.text = item.text
        }
    }

    /**
     * Looks up the four child views once per inflated row, so each bind only assigns values.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val sender: TextView = v.findViewById(R.id.wpcoSender)
        val time:   TextView = v.findViewById(R.id.wpcoTime)
        val text:   TextView = v.findViewById(R.id.wpcoText)
        val gif:    ImageView = v.findViewById(R.id.wpcoGif)
    }
}
