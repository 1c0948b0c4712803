package com.obrivio.tv.host

import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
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
