package com.obrivio.tv.ui.DVR

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.obrivio.tv.R
import com.obrivio.tv.data.HouseholdLinkCodes
import com.obrivio.tv.ui.HudsonBrand
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The "show my household a code / join a household with a code" dialogs.
 *
 * On the device that has the recordings, [showMyCode] shows a short code (+ a QR). On the other
 * device, [showJoinPrompt] lets the user type the code and redeem it. The [HouseholdLinkCodes]
 * calls run on a background thread and only the dialogs are built back on the UI thread.
 */
object HouseholdLinkUi {

    // The TV app's own dialog theme.
    private val DIALOG_THEME = R.style.Theme_HudsonTV_Dialog_Guide

    // region Show my household a code

    /**
     * Fetch (or mint) this device's active household-link code, then show it — big text, a QR to
     * scan, and the instruction for the other device. Shows a toast if no code could be obtained.
     * Safe to call from the main thread; the lookup runs on a background thread.
     */
    fun showMyCode(activity: Activity) {
        Toast.makeText(activity, "Preparing your link code…", Toast.LENGTH_SHORT).show()
        Thread {
            // Any exception from the lookup becomes null, so it ends in the "couldn't create"
            // toast instead of crashing the background thread.
            val code = runCatching { HouseholdLinkCodes.currentOrCreate(activity.applicationContext) }.getOrNull()
            // The code's expiry, when we can tell — shown so the user knows the window.
            val expiresAt = runCatching { HouseholdLinkCodes.statusFor(activity.applicationContext)?.expiresAt ?: 0L }
                .getOrDefault(0L)
            // The expiry lookup is separate and can fail on its own. 0 then means "unknown" and
            // the text falls back to the generic 24-hour line.
            activity.runOnUiThread {
                // The activity may have closed while the background calls ran, and a dialog can't
                // be shown on a finishing or destroyed activity.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                if (code == null) {
                    Toast.makeText(activity, "Couldn't create a link code — check the connection and try again", Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                renderCodeDialog(activity, code, expiresAt)
            }
        }.start()
    }

    private fun renderCodeDialog(activity: Activity, code: String, expiresAt: Long) {
        val density = activity.resources.displayMetrics.density
        // Rounds to the nearest pixel. At density 1.5, dp(28) = 28 × 1.5 + 0.5 = 42.5, which
        // truncates to 42.
        fun dp(v: Int) = (v * density + 0.5f).toInt()

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(28), dp(20), dp(28), dp(8))
        }

        // The code itself — large, gold, easy to read across the room / off a phone screen.
        // Letter-spaced so the characters read as distinct keys, not a word.
        val codeView = TextView(activity).apply {
            // "AB12CD" is shown as "A  B  1  2  C  D". Only the display is spaced; the QR encodes
            // the raw code.
            text = code.toCharArray().joinToString("  ")
            setTextColor(HudsonBrand.GOLD)
            textSize = 40f
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            letterSpacing = 0.08f
        }
        root.addView(codeView)

        // Expiry line — says when the code stops working.
        val expiryView = TextView(activity).apply {
            text = buildString {
                // expiresAt is epoch milliseconds and is formatted in the device's locale and time
                // zone. Zero or negative takes the fallback text.
                if (expiresAt > 0) append("Works until ${SimpleDateFormat("EEE h:mm a", Locale.getDefault()).format(Date(expiresAt))}")
                else append("Works for 24 hours")
                append("  ·  links as many devices as you like")
            }
            setTextColor(0xFF9AA6C2.toInt())
            textSize = 13f
            gravity = Gravity.CENTER
            setPadding(0, dp(10), 0, 0)
        }
        root.addView(expiryView)

        // The QR — sized to fit the dialog; the white padding around it keeps it scannable.
        val qrSize = dp(190)
        // If encoding fails, the QR and its caption are left out and the dialog still shows the
        // typed code.
        val qr = qrBitmap(code, qrSize)
        if (qr != null) {
            val img = ImageView(activity).apply {
                setImageBitmap(qr)
                setBackgroundColor(Color.WHITE)
                val pad = dp(10)
                setPadding(pad, pad, pad, pad)
            }
            // The view is fixed at qrSize square. The 10dp padding sits inside that box, so the
            // bitmap is drawn smaller within it.
            root.addView(img, LinearLayout.LayoutParams(qrSize, qrSize).apply {
                topMargin = dp(16)
                gravity = Gravity.CENTER_HORIZONTAL
            })
            val qrCaption = TextView(activity).apply {
                text = "Scan with the HudsonTV phone app"
                setTextColor(0xFF9AA6C2.toInt())
                textSize = 12f
                gravity = Gravity.CENTER
                setPadding(0, dp(6), 0, 0)
            }
            root.addView(qrCaption)
        }

        // The instruction for the other device — the whole point of the screen.
        val help = TextView(activity).apply {
            text = "On the other TV or the phone app:\nCloud DVR  →  “Link this device”  →  scan or type this code"
            setTextColor(0xFFCFD8EA.toInt())
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(0, dp(16), 0, 0)
        }
        root.addView(help)

        // Reassure: joining shares the household (recordings/history/profiles), not the provider login.
        val reassure = TextView(activity).apply {
            text = "Shares recordings, Continue Watching and profiles.\nYour provider login is never shared."
            setTextColor(0xFF7FC787.toInt())
            textSize = 12f
            gravity = Gravity.CENTER
            setPadding(0, dp(14), 0, 0)
        }
        root.addView(reassure, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        AlertDialog.Builder(activity, DIALOG_THEME)
            .setTitle("🔗  Link a device to this DVR")
            .setView(root)
            .setPositiveButton("Done", null)
            .setNeutralButton("New code") { _, _ ->
                // Mint a fresh code, then show the dialog again.
                Toast.makeText(activity, "Minting a fresh code…", Toast.LENGTH_SHORT).show()
                Thread {
                    // The result of create is ignored. showMyCode then shows whatever code is
                    // current, so a failed create re-shows the old code.
                    runCatching { HouseholdLinkCodes.create(activity.applicationContext) }
                    activity.runOnUiThread { if (!activity.isFinishing && !activity.isDestroyed) showMyCode(activity) }
                }.start()
            }
            .setNegativeButton("Stop sharing") { _, _ ->
                Thread {
                    // An exception counts as "not revoked" and gives the retry message.
                    val revoked = runCatching { HouseholdLinkCodes.revoke(activity.applicationContext) }.getOrDefault(false)
                    activity.runOnUiThread {
                        Toast.makeText(
                            activity,
                            if (revoked) "Link code turned off — devices already linked stay linked"
                            else "Couldn't turn it off — try again",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }.start()
            }
            .show()
    }

    // endregion

    // region Join a household with a code

    /**
     * Ask for a code and redeem it via [HouseholdLinkCodes.redeem], then report the outcome.
     * [onJoined] runs (on the UI thread) when the user confirms the success dialog.
     */
    fun showJoinPrompt(activity: Activity, onJoined: () -> Unit = {}) {
        val input = EditText(activity).apply {
            hint = "6-character code"
            setSingleLine(true)
            setTextColor(Color.WHITE)
            // Force caps so the typed code matches what is shown.
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        }
        AlertDialog.Builder(activity, DIALOG_THEME)
            .setTitle("Link this device to a household")
            .setMessage(
                "Type the code shown on the TV that has the recordings.\n\n" +
                    "This device will share that household's Cloud DVR, Continue Watching and profiles. " +
                    "Its own provider login stays as-is."
            )
            .setView(input)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Link") { _, _ ->
                val code = input.text?.toString()?.trim().orEmpty()
                // Input under 4 characters is rejected here without any lookup. Longer input is
                // passed through unchecked.
                if (code.length < 4) {
                    Toast.makeText(activity, "That code looks too short", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                Toast.makeText(activity, "Linking…", Toast.LENGTH_SHORT).show()
                Thread {
                    // An exception during redeem is reported as NotFound, so a network failure
                    // shows the same message as a wrong code.
                    val result = runCatching { HouseholdLinkCodes.redeem(activity.applicationContext, code) }
                        .getOrDefault(HouseholdLinkCodes.RedeemResult.NotFound)
                    activity.runOnUiThread {
                        if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                        when (result) {
                            is HouseholdLinkCodes.RedeemResult.Ok -> {
                                AlertDialog.Builder(activity, DIALOG_THEME)
                                    .setTitle("✓  Linked")
                                    .setMessage(
                                        "This device joined ${result.fromLabel}'s household.\n\n" +
                                            "Its Cloud DVR, Continue Watching and profiles now sync here. " +
                                            "You can leave any time from Settings → Household."
                                    )
                                    .setPositiveButton("Great") { _, _ -> onJoined() }
                                    .show()
                            }
                            HouseholdLinkCodes.RedeemResult.AlreadyThisHousehold ->
                                Toast.makeText(activity, "This device is already in that household", Toast.LENGTH_LONG).show()
                            HouseholdLinkCodes.RedeemResult.Expired ->
                                Toast.makeText(activity, "That code expired — ask for a fresh one", Toast.LENGTH_LONG).show()
                            HouseholdLinkCodes.RedeemResult.Revoked ->
                                Toast.makeText(activity, "That code was turned off — ask for a fresh one", Toast.LENGTH_LONG).show()
                            HouseholdLinkCodes.RedeemResult.NotFound ->
                                Toast.makeText(activity, "That code didn't work — check it and try again", Toast.LENGTH_LONG).show()
                        }
                    }
                }.start()
            }
            .show()
    }

    // endregion

    /** Encode [text] as a QR bitmap of roughly [sizePx]². Null if encoding fails. */
    private fun qrBitmap(text: String, sizePx: Int): Bitmap? {
        return runCatching {
            // The writer may return a matrix larger than requested when the code needs it, so
            // width and height are read from the matrix, not from sizePx.
            val matrix = QRCodeWriter().encode(
                text,
                BarcodeFormat.QR_CODE,
                sizePx,
                sizePx,
                mapOf(EncodeHintType.MARGIN to 1)
            )
            val w = matrix.width
            val h = matrix.height
            val pixels = IntArray(w * h)
            for (y in 0 until h) {
                val offset = y * w
                for (x in 0 until w) {
                    // Pixels are filled row-major to match setPixels with a stride of w.
                    pixels[offset + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
                }
            }
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, w, 0, 0, w, h) }
        }.getOrNull()
    }
}
