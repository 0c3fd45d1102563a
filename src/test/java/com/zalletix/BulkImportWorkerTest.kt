package com.zalletix

import android.app.Activity
import android.content.Intent
import android.provider.DocumentsContract
import android.view.View
import android.widget.TextView
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import com.zalletix.AppHost.app
import com.zalletix.stubs.ClassifyServer
import com.zalletix.stubs.ExternalStorageDocumentsStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BulkImportWorkerTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun importButtonUploadsTheFolderNewImages() {
        AppHost.resetWorkManager()
        AppHost.installDocuments()
        val vault = folder.newFolder("vault")
        val server = ClassifyServer.start(0, vault.toPath())
        val picked = folder.newFolder("Pictures")
        val done = File(picked, "done.png").apply { writeBytes(byteArrayOf(1)) }
        val fresh = File(picked, "fresh.png").apply { writeBytes(byteArrayOf(2)) }
        File(picked, "readme.txt").writeText("not an image")
        val tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageDocumentsStub.AUTHORITY, picked.path)
        val store = ProcessedImageStore(app)
        store.add(DocumentsContract.buildDocumentUriUsingTree(tree, done.path).toString())

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.serverUrlInput).text = "http://127.0.0.1:${server.address.port}"
        activity.findViewById<View>(R.id.importFolderButton).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        assertEquals(listOf(tree), app.contentResolver.persistedUriPermissions.map { it.uri })

        AppHost.waitUntil("the import") { AppHost.notificationTexts().any { it.startsWith("Import done") } }
        server.stop(0)
        assertEquals(listOf("Import done: 1 classified, 1 skipped, 0 failed"), AppHost.notificationTexts())
        assertEquals(listOf("fresh.png"), File(vault, "attachments").list()!!.toList())
        assertTrue(ProcessedImageStore(app).contains(DocumentsContract.buildDocumentUriUsingTree(tree, fresh.path).toString()))
    }

    @Test
    fun missingInputFailsTheWork() {
        for (input in listOf(BulkImportWorker.KEY_FOLDER_URI, BulkImportWorker.KEY_SERVER_URL)) {
            val data = Data.Builder().putString(input, "content://x").build()
            assertEquals(Result.failure(), runBlocking { AppHost.worker(BulkImportWorker::class.java, data).doWork() })
        }
    }
}
