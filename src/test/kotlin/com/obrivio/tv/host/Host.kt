package com.obrivio.tv.host

import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewRootImpl
import android.view.WindowManager.LayoutParams
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/**
 * The device this app runs on: Robolectric creates the Application from the manifest, then the host starts an
 * activity as `am start` does, follows the activities it starts, takes a remote's steps, and writes the screen
 * (screen.png) and the view tree (views.txt). Run through build/start.sh; the arguments are read from the file that
 * the system property host.args names, one a line:
 *   [activity class]  (default: the manifest's launcher)
 *   --action A | --data URI | --extra K=V | --extra-bool K=V | --extra-int K=V | --extra-long K=V
 *   --key NAME (DPAD_DOWN, ENTER, BACK, ...) | --hold NAME (a long press) | --text TEXT | --click ID_NAME | --wait MS
 *   --start ACTIVITY (opens it over the current one as `am start` does; the --action/--data/--extra… after it are its)
 *   --out DIR  (default target/host)
 * It is a TV: no touch mode, keys go to the top window that takes focus (a D-pad key nobody handles moves the focus
 * as the framework's focus search does; ENTER clicks the focused view), dialogs and popups are windows over the
 * activity. Under the start command it is also the TV of DeviceApplication (display, storage, decoders, WorkManager),
 * runs the services the app starts, fires due alarms and runs due work; tests drive those their own way.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.TV, shadows = [DeviceApplication::class, DeviceResources::class, DeviceDisplayEventReceiver::class])
class Host {
    private val started = mutableListOf<ActivityController<out Activity>>()
    private val stopped = mutableSetOf<ActivityController<out Activity>>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var device = false
    private val starting = ArrayDeque<Intent>()
    private var focusedWindow: View? = null
    private val display by lazy { Canvas(Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888)) }

    val current: Activity? get() = started.lastOrNull { !it.get().isFinishing }?.get()

    init { InstrumentationRegistry.getInstrumentation().setInTouchMode(false) }

    @Test
    fun run() {
        val args = File(System.getProperty("host.args") ?: return).readLines().filter { it.isNotBlank() }
        device = true
        var out = File("target/host")
        val intent = Intent(Intent.ACTION_MAIN)
        var target = intent
        var component: String? = null
        var i = 0
        val steps = mutableListOf<Pair<String, String>>()
        while (i < args.size) {
            val a = args[i]
            if (!a.startsWith("--")) { component = a; i++; continue }
            val v = args.getOrElse(i + 1) { "" }
            when (a) {
                "--action" -> target.action = v
                "--data" -> target.data = Uri.parse(v)
                "--start" -> { target = Intent().setClassName(RuntimeEnvironment.getApplication(), v); starting += target; steps += a to v }
                "--extra", "--extra-bool", "--extra-int", "--extra-long" -> {
                    val (k, value) = v.split("=", limit = 2)
                    when (a) {
                        "--extra-bool" -> target.putExtra(k, value.toBoolean())
                        "--extra-int" -> target.putExtra(k, value.toInt())
                        "--extra-long" -> target.putExtra(k, value.toLong())
                        else -> target.putExtra(k, value)
                    }
                }
                "--out" -> out = File(v)
                else -> steps += a to v
            }
            i += 2
        }
        start(component, intent)
        for ((step, value) in steps) if (current != null) step(step, value)
        write(out)
        // What the app keeps in its shared storage (recordings and the like), as a file manager on the TV lists it.
        val storage = RuntimeEnvironment.getApplication().getExternalFilesDir(null)
        storage?.walk()?.filter { it.isFile }?.forEach { System.err.println("host: file ${it.relativeTo(storage)} ${it.length()} bytes") }
        // The notifications the app has up, as the TV's notification panel lists them.
        for (n in shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications)
            System.err.println("host: notification \"${n.extras.getCharSequence("android.title")}\" \"${n.extras.getCharSequence("android.text")}\"")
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

    /**
     * Opens the activity [intent] names over the current one, which pauses and stops as on a device. As on a device, an
     * instance it already has gets the intent in onNewIntent instead: REORDER_TO_FRONT brings it to the top, SINGLE_TOP
     * takes it when it is on top, CLEAR_TOP|SINGLE_TOP finishes the activities above it.
     */
    private fun launch(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val top = started.lastOrNull { !it.get().isFinishing }
        val below = top?.takeIf { it !in stopped }
        val clear = intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0
        val single = intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0
        started.lastOrNull { !it.get().isFinishing && it.get().javaClass == cls }?.takeIf {
            if (clear) single else intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0 || single && it == top
        }?.let { reused ->
            System.err.println("host: new intent ${cls.name}")
            if (clear) started.dropWhile { it != reused }.drop(1).forEach { it.get().finish() }
            started -= reused; started += reused
            below?.pause()
            if (stopped.remove(reused)) reused.restart().start()
            reused.newIntent(intent).resume()
            below?.takeIf { it != reused }?.stop()?.also { stopped += it }
            return
        }
        // As on a device, an activity that finishes in onCreate is neither started nor resumed.
        System.err.println("host: start ${cls.name}")
        val controller = Robolectric.buildActivity(cls, intent).create()
        started += controller
        if (controller.get().isFinishing) return
        below?.pause()
        controller.start().postCreate(null).resume().visible()
        below?.stop()?.also { stopped += it }
    }

    /**
     * Runs the main looper for [ms] of app time, letting background threads work: opens started activities, destroys
     * finished ones and resumes the one they uncover; under the start command also runs started services, due alarms
     * and due work, and ends early once no activity is left and none is starting.
     */
    fun settle(ms: Long) {
        val app = RuntimeEnvironment.getApplication()
        var left = ms
        do {
            val slice = minOf(left, 100)
            Thread.sleep(slice / 4 + 1)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
            // The display draws each frame that the traversal laid out (a TextView rebuilds there the text layout it dropped).
            if (device) for ((v, _) in windows()) v.draw(display)
            left -= slice
            while (true) {
                val next = started.asReversed().firstNotNullOfOrNull { shadowOf(it.get()).nextStartedActivity }
                    ?: shadowOf(app).nextStartedActivity ?: break
                if (next.component == null) next.component = next.resolveActivity(app.packageManager)
                if (next.component != null) launch(next)
            }
            for (c in started.filter { it.get().isFinishing && !it.get().isDestroyed }) {
                System.err.println("host: ${c.get().javaClass.name} finished")
                if (!stopped.remove(c) && c.get().window.peekDecorView()?.isAttachedToWindow == true) c.pause().stop()
                c.destroy()
            }
            started.lastOrNull { !it.get().isFinishing }?.takeIf { stopped.remove(it) }?.restart()?.start()?.resume()
            // The window manager gives window focus to the top window that takes keys (a focused ripple shows then).
            val top = windows().lastOrNull { it.second.flags and LayoutParams.FLAG_NOT_FOCUSABLE == 0 }?.first
            if (top != focusedWindow) for ((v, has) in listOf(focusedWindow to false, top to true))
                (v?.parent as? ViewRootImpl)?.let { Shadow.extract<ShadowViewRootImpl>(it).callWindowFocusChanged(has) }
            focusedWindow = top
            if (device) { runServices(); fireAlarms(); runDueWork(app) }
        } while (left > 0 && (!device || current != null || shadowOf(app).peekNextStartedActivity() != null))
    }

    /** Creates and starts the services the app starts, and destroys those it (or they themselves) stop. */
    private fun runServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val service = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
            service.withIntent(intent).startCommand(0, 1)
        }
        while (true) services.remove((app.nextStoppedService ?: break).component?.className)?.destroy()
        services.values.removeAll { shadowOf(it.get()).isStoppedBySelf.also { stop -> if (stop) it.destroy() } }
        // ActivityManager.getRunningServices lists them, as on a device.
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.getSystemService(ActivityManager::class.java)).setServices(
            services.keys.map { ActivityManager.RunningServiceInfo().apply { service = ComponentName(context, it) } })
    }

    /** Fires the alarms whose time has come on the looper's clock (RTC alarms: on [deviceTime]). */
    private fun fireAlarms() {
        val alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))
        for (alarm in alarms.scheduledAlarms) {
            val now = if (alarm.type <= AlarmManager.RTC) deviceTime() else SystemClock.elapsedRealtime()
            if (alarm.triggerAtMs <= now && alarm in alarms.scheduledAlarms) {
                System.err.println("host: alarm fires ${shadowOf(alarm.operation).savedIntent.action}")
                alarms.fireAlarm(alarm)
            }
        }
    }

    fun step(step: String, value: String) {
        when (step) {
            "--key", "--hold" -> {
                val code = KeyEvent.keyCodeFromString("KEYCODE_$value")
                windows().lastOrNull { it.second.flags and LayoutParams.FLAG_NOT_FOCUSABLE == 0 }?.first?.let { root ->
                    if (!root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))) moveFocus(root, code)
                    // A held key comes up once the platform's long-press time has passed.
                    if (step == "--hold") settle(ViewConfiguration.getLongPressTimeout() + 100L)
                    root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                }
            }
            "--text" -> (windows().asReversed().firstNotNullOfOrNull { it.first.findFocus() } as? android.widget.EditText)?.append(value)
                ?: System.err.println("host: no focused text field for --text")
            "--click" -> {
                val id = RuntimeEnvironment.getApplication().resources.getIdentifier(value, "id", RuntimeEnvironment.getApplication().packageName)
                (windows().asReversed().firstNotNullOfOrNull { it.first.findViewById<View>(id) } ?: error("no view with id $value")).performClick()
            }
            "--start" -> launch(starting.removeFirst())
            "--wait" -> {}
            else -> error("unknown step $step")
        }
        settle(if (step == "--wait") value.toLong() else 300)
    }

    /** What ViewRootImpl does with a D-pad key that no view handled: focus moves to the next view that way. */
    private fun moveFocus(root: View, code: Int) {
        val direction = when (code) {
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
            KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            KeyEvent.KEYCODE_TAB -> View.FOCUS_FORWARD
            else -> return
        }
        val focused = root.findFocus() ?: run { root.restoreDefaultFocus(); return }
        val next = focused.focusSearch(direction)
        if (next != null && next != focused) {
            val rect = Rect().also { focused.getFocusedRect(it) }
            (root as? ViewGroup)?.run { offsetDescendantRectToMyCoords(focused, rect); offsetRectIntoDescendantCoords(next, rect) }
            if (next.requestFocus(direction, rect)) return
        }
        root.dispatchUnhandledMove(focused, direction)
    }

    /** The windows on screen, bottom to top: the current activity's and the dialogs, popups and toasts over it. */
    fun windows(): List<Pair<View, LayoutParams>> {
        val global = WindowManagerGlobal.getInstance()
        val views = ReflectionHelpers.getField<List<View>>(global, "mViews").toList()
        val params = ReflectionHelpers.getField<List<LayoutParams>>(global, "mParams").toList()
        fun owner(i: Int): IBinder? = when (params[i].type) {
            in LayoutParams.FIRST_SUB_WINDOW..LayoutParams.LAST_SUB_WINDOW ->
                views.indexOfFirst { it.windowToken == params[i].token }.takeIf { it >= 0 }?.let(::owner)
            in LayoutParams.FIRST_APPLICATION_WINDOW..LayoutParams.LAST_APPLICATION_WINDOW -> params[i].token
            else -> null
        }
        val token = current?.activityToken ?: return emptyList()
        return views.indices.filter { (owner(it) ?: token) == token && views[it].isShown && views[it].width > 0 }
            .sortedBy { params[it].type }.map { views[it] to params[it] }
    }

    /** Writes the current screen as [out]/screen.png and its windows' view trees as [out]/views.txt. */
    fun write(out: File) {
        out.mkdirs()
        val windows = windows()
        val screen = windows.firstOrNull()?.first
        val bitmap = Bitmap.createBitmap(screen?.width ?: 960, screen?.height ?: 540, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The display draws every frame: what a drawing starts (a focused ripple fading in) has run by the screenshot.
        for ((v, _) in windows) v.draw(canvas)
        settle(100)
        bitmap.eraseColor(Color.TRANSPARENT)
        val views = StringBuilder((current?.javaClass?.name ?: "no activity on screen") + "\n")
        // As the window manager sees it: a shown window whose flags (its own, or a shown view's keepScreenOn) keep the screen on.
        if (windows.any { ReflectionHelpers.getField<LayoutParams>(it.first.parent, "mWindowAttributes").flags and LayoutParams.FLAG_KEEP_SCREEN_ON != 0 })
            views.append("keeps the screen on\n")
        for ((v, p) in windows) {
            // Where the window manager puts the window: by its gravity and offset (a dialog is centred).
            val at = Rect().also { Gravity.apply(p.gravity, v.width, v.height, Rect(0, 0, bitmap.width, bitmap.height), p.x, p.y, it) }
            if (v != screen) views.append("window type ${p.type}\n")
            views.append(tree(v, "", at.left, at.top))
            if (p.flags and LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((p.dimAmount * 255).toInt(), 0, 0, 0))
            canvas.save()
            canvas.translate(at.left.toFloat(), at.top.toFloat())
            v.draw(canvas)
            canvas.restore()
        }
        File(out, "views.txt").writeText(views.toString())
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** [v]'s tree, a line a view: id, class, visibility, text, place on the screen (its window at [x],[y]), focus. */
    fun tree(v: View, indent: String, x: Int = 0, y: Int = 0, scrollClip: Rect? = null): String {
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val box = Rect(at[0], at[1], at[0] + v.width, at[1] + v.height)
        // A view faded to alpha 0 (a panel that slides and fades out) draws nothing, nor does one scrolled wholly out of
        // its scrolling parent (it shows once scrolled to): both listed as invisible.
        val clipped = scrollClip != null && !Rect.intersects(scrollClip, box)
        val vis = when (v.visibility) { View.VISIBLE -> if (v.alpha == 0f || clipped) " invisible" else ""; View.INVISIBLE -> " invisible"; else -> " gone" }
        val text = (v as? TextView)?.text?.let { " \"${it.toString().replace('\n', ' ')}\"" } ?: ""
        val scrolls = v is android.widget.ScrollView || v is android.widget.HorizontalScrollView || v is androidx.core.view.ScrollingView
        val clip = if (scrolls) Rect(box).apply { if (scrollClip != null && !intersect(scrollClip)) setEmpty() } else scrollClip
        val focused = if (v.isFocused) " FOCUSED" else ""
        // Its place is the part its scrolling parents show.
        val shown = if (scrollClip == null || clipped) box else Rect(box).apply { intersect(scrollClip) }
        val line = "$indent${v.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$vis$text [${shown.left + x},${shown.top + y} ${shown.width()}x${shown.height()}]$focused\n"
        return line + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).joinToString("") { tree(g.getChildAt(it), "$indent  ", x, y, clip) } } ?: "")
    }

    companion object {
        const val TV = "w960dp-h540dp-land-television-mdpi"
    }
}
