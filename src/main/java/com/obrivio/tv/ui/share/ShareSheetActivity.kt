package com.obrivio.tv.ui.share

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.obrivio.tv.share.ShareSheet

/**
 * Hosts the share sheet ([ShareSheet.showSuggestion]) for a title, so any context can open it
 * (the Premium quick menu's "Share"). The screen is see-through and closes with the sheet.
 */
class ShareSheetActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_ID = "share_item_id"
        private const val EXTRA_TYPE = "share_type"
        private const val EXTRA_TITLE = "share_title"
        private const val EXTRA_COVER = "share_cover"

        /** [type] is "movie" or "series". */
        fun launch(ctx: Context, itemId: String, type: String, title: String, cover: String?) {
            val i = Intent(ctx, ShareSheetActivity::class.java)
                .putExtra(EXTRA_ID, itemId).putExtra(EXTRA_TYPE, type).putExtra(EXTRA_TITLE, title).putExtra(EXTRA_COVER, cover)
            if (ctx !is android.app.Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(i)
        }
    }

    private var sheetShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = intent.getStringExtra(EXTRA_ID).orEmpty()
        if (id.isBlank()) { finish(); return }
        ShareSheet.showSuggestion(this, lifecycleScope, intent.getStringExtra(EXTRA_TYPE) ?: "movie", id,
            intent.getStringExtra(EXTRA_TITLE).orEmpty(), intent.getStringExtra(EXTRA_COVER))
        sheetShown = true
    }

    /** The sheet (a dialog) took the focus; getting it back means the sheet closed. */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && sheetShown && !isFinishing) finish()
    }
}
