package com.obrivio.tv.host

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.RunnableScheduler
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication
import java.util.UUID
import java.util.concurrent.Executors

/**
 * What WorkManager hands a worker it starts (androidx.work's testing artifact is not in the build, and WorkManager
 * does not run in-process work under Robolectric): a test builds the app's worker with these and calls doWork().
 */
fun workerParams(runAttemptCount: Int = 0): WorkerParameters {
    val executor = Executors.newSingleThreadExecutor()
    return WorkerParameters(
        UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), runAttemptCount, 0, executor,
        WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
        ProgressUpdater { _, _, _ -> SettableFuture.create<Void>() },
        ForegroundUpdater { _, _, _ -> SettableFuture.create<Void>() },
    )
}

private val bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime()

/** The start command's wall clock: the run's start plus the looper's time since (a wait runs faster than real time). */
fun deviceTime() = bootTime + SystemClock.elapsedRealtime()

/**
 * The start command's WorkManager: androidx.work's testing one, set up as the Application is created (before the app
 * enqueues its boot work). It runs each request when its initial delay or period has
 * passed on the looper's clock; [runDueWork] tells it that a TV meets the requests' constraints (network and the like).
 */
@Implements(Application::class)
class DeviceApplication : ShadowApplication() {
    @RealObject private lateinit var application: Application

    @Implementation
    protected fun onCreate() {
        val looper = Handler(Looper.getMainLooper())
        val configuration = Configuration.Builder().setClock { deviceTime() }.setRunnableScheduler(object : RunnableScheduler {
                override fun scheduleWithDelay(delayInMillis: Long, runnable: Runnable) { looper.postDelayed(runnable, delayInMillis) }
                override fun cancel(runnable: Runnable) = looper.removeCallbacks(runnable)
            }).build()
        WorkManagerTestInitHelper.initializeTestWorkManager(application, configuration, WorkManagerTestInitHelper.ExecutorsMode.USE_TIME_BASED_SCHEDULING)
    }
}

fun runDueWork(context: Context) {
    val driver = WorkManagerTestInitHelper.getTestDriver(context) ?: return
    for (work in WorkManager.getInstance(context).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get())
        if (work.constraints != Constraints.NONE) driver.setAllConstraintsMet(work.id)
}
