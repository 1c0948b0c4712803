/*
 * Opens the DVR recordings screen, adding NEW_TASK so any Context can launch it.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.content.Intent
import com.obrivio.tv.ui.DVR.DvrRecordingsActivity

object DvrRouter {
    fun open(context: Context) {
        val intent = Intent(context, DvrRecordingsActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
