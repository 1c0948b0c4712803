package com.obrivio.tv.host

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.content.res.Resources
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.RunnableScheduler
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import com.obrivio.tv.ui.PlayerRig
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDisplayEventReceiver
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowResources
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Reflector.reflector
import java.time.Duration

private val bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime()

/** The start command's wall clock: the run's start plus the looper's time since (a wait runs faster than real time). */
fun deviceTime() = bootTime + SystemClock.elapsedRealtime()

/**
 * The TV the start command runs on, set up as the Application is created (before the app's own onCreate work): a
 * display that draws a frame every 16 ms of looper time, 16 GB of storage with half free, the decoders PlayerRig gives
 * the player tests, and WorkManager (androidx.work's testing one) running each request when its initial delay or
 * period has passed on the looper's clock ([runDueWork] tells it that a TV meets the requests' constraints).
 */
@Implements(Application::class)
class DeviceApplication : ShadowApplication() {
    @RealObject private lateinit var application: Application

    @Implementation
    protected fun onCreate() {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        ShadowStatFs.registerStats("/", 4 shl 20, 2 shl 20, 2 shl 20)
        PlayerRig.registerDecoders()
        val looper = Handler(Looper.getMainLooper())
        val configuration = Configuration.Builder().setClock { deviceTime() }.setRunnableScheduler(object : RunnableScheduler {
            override fun scheduleWithDelay(delayInMillis: Long, runnable: Runnable) { looper.postDelayed(runnable, delayInMillis) }
            override fun cancel(runnable: Runnable) = looper.removeCallbacks(runnable)
        }).build()
        WorkManagerTestInitHelper.initializeTestWorkManager(application, configuration, WorkManagerTestInitHelper.ExecutorsMode.USE_TIME_BASED_SCHEDULING)
    }
}

/** A TV's config_defaultInTouchMode is false: its views are out of touch mode before their window is added too. */
@Implements(Resources::class)
class DeviceResources : ShadowResources() {
    @RealObject private lateinit var resources: Resources

    @Implementation
    protected fun getBoolean(id: Int): Boolean =
        id != com.android.internal.R.bool.config_defaultInTouchMode && reflector(Real::class.java, resources).getBoolean(id)

    @ForType(Resources::class)
    interface Real { @Direct fun getBoolean(id: Int): Boolean }
}

/**
 * The display's vsync for each choreographer: the UI thread's and a player's frame-release one on its own thread each
 * get their frame 16 ms of looper time after they ask (Robolectric's paused vsync is one for the whole process, taken
 * by whichever receiver sees the clock pass it first: the UI thread then waited for a frame that the player's took).
 */
@Implements(className = "android.view.DisplayEventReceiver", isInAndroidSdk = false)
class DeviceDisplayEventReceiver : ShadowDisplayEventReceiver() {
    @Implementation
    protected fun scheduleVsync() {
        val ptr = ReflectionHelpers.getField<Long>(realReceiver, "mReceiverPtr")
        if (!synchronized(pending) { pending.add(ptr) }) return
        val registry = ReflectionHelpers.getStaticField<Any>(ShadowDisplayEventReceiver::class.java, "nativeObjRegistry")
        val receiver = ReflectionHelpers.callInstanceMethod<Any>(registry, "getNativeObject", ReflectionHelpers.ClassParameter.from(Long::class.javaPrimitiveType, ptr))
        Handler.createAsync(Looper.myLooper()!!).postDelayed({
            synchronized(pending) { pending.remove(ptr) }
            ReflectionHelpers.callInstanceMethod<Any>(receiver, "doVsync")
        }, ShadowChoreographer.getFrameDelay().toMillis())
    }

    private companion object { val pending = mutableSetOf<Long>() }
}

private val reported = mutableSetOf<java.util.UUID>()

/** Lets the enqueued work run (a TV meets its constraints) and names each request that has finished. */
fun runDueWork(context: Context) {
    val driver = WorkManagerTestInitHelper.getTestDriver(context) ?: return
    val states = WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.SUCCEEDED, WorkInfo.State.FAILED)
    for (work in WorkManager.getInstance(context).getWorkInfos(states).get()) when {
        work.state.isFinished -> if (reported.add(work.id)) System.err.println("host: work ${work.tags.joinToString()} ${work.state.name.lowercase()}")
        work.constraints != Constraints.NONE -> driver.setAllConstraintsMet(work.id)
    }
}
