package com.zalletix

import android.Manifest
import android.app.Notification
import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.work.WorkInfo
import com.sun.net.httpserver.HttpServer
import com.zalletix.AppHost.allWork
import com.zalletix.AppHost.app
import com.zalletix.stubs.ClassifyServer
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class ScreenshotWatcherServiceTest {

    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var vault: File
    private lateinit var server: HttpServer

    @Before
    fun setUp() {
        AppHost.resetWorkManager()
        AppHost.installMediaStore()
        vault = folder.newFolder("vault")
        server = ClassifyServer.start(0, vault.toPath())
    }

    @After
    fun tearDown() = server.stop(0)

    /** Start pressed as a user would, then the service started as Android does with the intent asked for. */
    private fun startWatcher(): ServiceController<ScreenshotWatcherService> {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.serverUrlInput).text = "http://127.0.0.1:${server.address.port}"
        activity.findViewById<View>(R.id.toggleServiceButton).performClick()
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(ScreenshotWatcherService::class.java, intent).create().startCommand(0, 1)
    }

    /** A new image as the camera or the screenshot tool adds it to MediaStore. */
    private fun addImage(relativePath: String, name: String): Uri {
        val file = folder.newFile(name).apply { writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())) }
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.RELATIVE_PATH, relativePath)
            put("_data", file.path)
        }
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return uri
    }

    @Test
    fun newScreenshotIsUploadedOnceAndNotifiedWithItsNote() {
        val service = startWatcher()
        val uri = addImage("Pictures/Screenshots/", "Screenshot_20261218.png")
        app.contentResolver.notifyChange(uri, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        AppHost.waitUntil("the upload") { allWork().all { it.state.isFinished } }
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), allWork().map { it.state })
        val notification = AppHost.notifications().single {
            it.extras.getCharSequence(Notification.EXTRA_TEXT) == "Screenshot_20261218.png: Classified ✓"
        }
        assertEquals(
            Uri.parse("obsidian://open?vault=vault&file=notes%2FScreenshot_20261218.png.md"),
            shadowOf(notification.contentIntent).savedIntent.data
        )
        assertTrue(File(vault, "notes/Screenshot_20261218.png.md").exists())
        assertTrue(ProcessedImageStore(app).contains(uri.toString()))

        service.destroy()
        assertFalse(ScreenshotWatcherService.isRunning())
        assertTrue(shadowOf(app.contentResolver).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty())
    }

    @Test
    fun otherImagesQueueNothing() {
        val service = startWatcher()
        addImage("DCIM/Camera/", "IMG_0001.jpg")
        assertTrue(allWork().isEmpty())
        service.destroy()
    }
}
