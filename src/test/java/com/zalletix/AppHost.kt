package com.zalletix

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.zalletix.stubs.ExternalStorageDocumentsStub
import com.zalletix.stubs.MediaStoreStub
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What Android does around the app on a phone, done for the tests in Robolectric. */
object AppHost {

    val app: ZalleTixApp get() = RuntimeEnvironment.getApplication() as ZalleTixApp

    /**
     * WorkManager keeps its instance in statics that outlive a test's application; clearing them
     * lets the next use initialise it again from this test's ZalleTixApp.
     */
    fun resetWorkManager() {
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    fun installMediaStore() {
        Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
    }

    fun installDocuments() {
        Robolectric.setupContentProvider(ExternalStorageDocumentsStub::class.java, ExternalStorageDocumentsStub.AUTHORITY)
    }

    /** Runs the main looper and lets background work go on until the condition holds. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    fun notificationTexts(): List<String> =
        notifications().map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    fun allWork(): List<WorkInfo> = WorkManager.getInstance(app)
        .getWorkInfos(WorkQuery.Builder.fromStates(WorkInfo.State.values().toList()).build()).get()

    /** A worker made as WorkManager makes it, for running doWork directly. */
    fun <W : ListenableWorker> worker(type: Class<W>, input: Data, runAttemptCount: Int = 0): W {
        val executor = Executor(Runnable::run)
        val params = WorkerParameters(
            UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), runAttemptCount,
            executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> SettableFuture.create() }, ForegroundUpdater { _, _, _ -> SettableFuture.create() }
        )
        return type.getConstructor(Context::class.java, WorkerParameters::class.java).newInstance(app, params)
    }
}
