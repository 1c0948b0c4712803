package com.obrivio.tv.host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The device this app runs on: Robolectric creates the Application from the manifest, then the host starts an
 * activity as `am start` does, follows the activities it starts, takes a remote's steps, and writes the screen
 * (screen.png) and the view tree (views.txt). Run through build/start.sh; the arguments are read from the file that
 * the system property host.args names, one a line:
 *   [activity class]  (default: the manifest's launcher)
 *   --action A | --data URI | --extra K=V | --extra-bool K=V | --extra-int K=V | --extra-long K=V
 *   --key NAME (DPAD_DOWN, ENTER, BACK, ...) | --text TEXT | --click ID_NAME | --wait MS
 *   --out DIR  (default target/host)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.TV)
class Host {
    private val started = mutableListOf<ActivityController<out Activity>>()

    val current: Activity? get() = started.lastOrNull { !it.get().isFinishing }?.get()

    @Test
    fun run() {
        val args = File(System.getProperty("host.args") ?: return).readLines().filter { it.isNotBlank() }
        var out = File("target/host")
        val intent = Intent(Intent.ACTION_MAIN)
        var component: String? = null
        var i = 0
        val steps = mutableListOf<Pair<String, String>>()
        while (i < args.size) {
            val a = args[i]
            if (!a.startsWith("--")) { component = a; i++; continue }
            val v = args.getOrElse(i + 1) { "" }
            when (a) {
                "--action" -> intent.action = v
                "--data" -> intent.data = Uri.parse(v)
                "--extra", "--extra-bool", "--extra-int", "--extra-long" -> {
                    val (k, value) = v.split("=", limit = 2)
                    when (a) {
                        "--extra-bool" -> intent.putExtra(k, value.toBoolean())
                        "--extra-int" -> intent.putExtra(k, value.toInt())
                        "--extra-long" -> intent.putExtra(k, value.toLong())
                        else -> intent.putExtra(k, value)
                    }
                }
                "--out" -> out = File(v)
                else -> steps += a to v
            }
            i += 2
        }
        start(component, intent)
        for ((step, value) in steps) step(step, value)
        write(out)
    }

    /** Starts [component] (or the launcher) with [intent], then follows what it starts. */
    fun start(component: String?, intent: Intent = Intent(Intent.ACTION_MAIN)): Activity? {
        val app = RuntimeEnvironment.getApplication()
        val name = component ?: run {
            val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            app.packageManager.queryIntentActivities(query, 0).firstOrNull()?.activityInfo?.name
                ?: error("no launcher activity in the manifest")
        }
        if (component == null) intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.setClassName(app, if (name.startsWith(".")) app.packageName + name else name)
        launch(intent)
        settle(500)
        return current
    }

    private fun launch(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // As on a device, an activity that finishes in onCreate is neither started nor resumed.
        val controller = Robolectric.buildActivity(cls, intent).create()
        started += if (controller.get().isFinishing) controller else controller.start().postCreate(null).resume().visible()
    }

    /** Runs the main looper for [ms] of app time, letting background threads work, and opens started activities. */
    fun settle(ms: Long) {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var left = ms
        do {
            val slice = minOf(left, 100)
            Thread.sleep(slice / 4 + 1)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
            left -= slice
            while (true) {
                val next = started.asReversed().firstNotNullOfOrNull { shadowOf(it.get()).nextStartedActivity }
                    ?: app.nextStartedActivity ?: break
                if (next.component == null) next.component = next.resolveActivity(RuntimeEnvironment.getApplication().packageManager)
                if (next.component != null) launch(next)
            }
        } while (left > 0)
    }

    fun step(step: String, value: String) {
        val activity = current ?: return
        when (step) {
            "--key" -> {
                val code = KeyEvent.keyCodeFromString("KEYCODE_$value")
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            }
            "--text" -> (activity.currentFocus as? TextView)?.append(value)
            "--click" -> {
                val id = activity.resources.getIdentifier(value, "id", activity.packageName)
                activity.findViewById<View>(id)?.performClick() ?: error("no view with id $value")
            }
            "--wait" -> {}
            else -> error("unknown step $step")
        }
        settle(if (step == "--wait") value.toLong() else 300)
    }

    /** Writes the current screen as [out]/screen.png and its view tree as [out]/views.txt. */
    fun write(out: File) {
        out.mkdirs()
        val root = current?.window?.decorView ?: error("no activity on screen")
        File(out, "views.txt").writeText((current!!.javaClass.name + "\n") + tree(root, ""))
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun tree(v: View, indent: String): String {
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val vis = when (v.visibility) { View.VISIBLE -> ""; View.INVISIBLE -> " invisible"; else -> " gone" }
        val text = (v as? TextView)?.text?.let { " \"${it.toString().replace('\n', ' ')}\"" } ?: ""
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val focused = if (v.isFocused) " FOCUSED" else ""
        val line = "$indent${v.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$vis$text [${at[0]},${at[1]} ${v.width}x${v.height}]$focused\n"
        return line + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).joinToString("") { tree(g.getChildAt(it), "$indent  ") } } ?: "")
    }

    companion object {
        const val TV = "w960dp-h540dp-land-television-mdpi"
    }
}
