package com.zalletix

import android.net.Uri
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import com.zalletix.AppHost.app
import com.zalletix.stubs.ClassifyServer
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadWorkerTest {

    @get:Rule
    val folder = TemporaryFolder()

    private fun image() = Uri.fromFile(folder.newFile("shot.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }).toString()

    private fun run(imageUri: String?, serverUrl: String?, runAttemptCount: Int = 0): Result {
        val input = Data.Builder()
            .putString(UploadWorker.KEY_IMAGE_URI, imageUri)
            .putString(UploadWorker.KEY_FILENAME, "shot.png")
            .putString(UploadWorker.KEY_SERVER_URL, serverUrl)
            .build()
        return runBlocking { AppHost.worker(UploadWorker::class.java, input, runAttemptCount).doWork() }
    }

    @Test
    fun uploadedImageIsRecordedAndNotUploadedAgain() {
        val vault = folder.newFolder("vault")
        val server = ClassifyServer.start(0, vault.toPath())
        val image = image()
        val note = File(vault, "notes/shot.png.md")
        try {
            assertEquals(Result.success(), run(image, "http://127.0.0.1:${server.address.port}"))
            assertTrue(note.delete())
            assertEquals(Result.success(), run(image, "http://127.0.0.1:${server.address.port}"))
            assertFalse(note.exists())
            assertEquals(listOf(image), File(app.filesDir, "processed_images.txt").readLines())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun processedKeysAreTrimmedAndKeptOnceAcrossRestarts() {
        ProcessedImageStore(app).apply { add(" content://a ") }
        val restarted = ProcessedImageStore(app)
        assertTrue(restarted.contains("content://a"))
        restarted.add("content://a")
        assertEquals(listOf("content://a"), File(app.filesDir, "processed_images.txt").readLines())
    }

    @Test
    fun failedUploadRetriesThenGivesUp() {
        val image = image()
        val nothingListens = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        assertEquals(Result.retry(), run(image, nothingListens, runAttemptCount = 2))
        assertTrue(AppHost.notificationTexts().isEmpty())
        assertEquals(Result.failure(), run(image, nothingListens, runAttemptCount = 3))
        assertEquals(listOf("shot.png: Failed after 3 attempts"), AppHost.notificationTexts())
        assertFalse(ProcessedImageStore(app).contains(image))
    }

    @Test
    fun missingInputFailsTheWork() {
        assertEquals(Result.failure(), run(null, "http://127.0.0.1:1"))
        assertEquals(Result.failure(), run(image(), null))
    }
}
