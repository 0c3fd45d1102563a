package com.zalletix

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.zalletix.AppHost.app
import com.zalletix.databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.statusColor() = findViewById<TextView>(R.id.statusText).currentTextColor

    @Test
    fun startMakesChannelsAndShowsMainScreen() {
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        assertEquals(setOf(ZalleTixApp.CHANNEL_ID_SERVICE, ZalleTixApp.CHANNEL_ID_RESULTS), channels.toSet())

        val activity = launch().get()
        assertEquals("Stopped", activity.text(R.id.statusText))
        assertEquals("Start", activity.text(R.id.toggleServiceButton))
        assertEquals(ZalleTixApp.DEFAULT_SERVER_URL, activity.text(R.id.serverUrlInput))
        assertEquals("Recent classifications", activity.text(R.id.recentLabel))
        assertEquals("No classifications yet", activity.text(R.id.emptyText))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyText).visibility)
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.classificationsRecyclerView).childCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.importFolderButton).visibility)
    }

    @Test
    fun serverUrlIsStoredOnFocusLossAndImportButBlankIsIgnored() {
        val activity = launch().get()
        val input = activity.findViewById<TextInputEditText>(R.id.serverUrlInput)

        input.requestFocus()
        input.setText("  http://127.0.0.1:9001  ")
        input.clearFocus()
        assertEquals("http://127.0.0.1:9001", app.getServerUrl())

        input.setText("   ")
        activity.findViewById<View>(R.id.importFolderButton).performClick()
        assertEquals("http://127.0.0.1:9001", app.getServerUrl())

        input.setText("http://127.0.0.1:9002")
        activity.findViewById<View>(R.id.importFolderButton).performClick()
        assertEquals("http://127.0.0.1:9002", app.getServerUrl())

        assertEquals("http://127.0.0.1:9002", launch().get().text(R.id.serverUrlInput))
    }

    @Test
    fun startWithPermissionsGrantedStartsWatcherAndStopStopsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS)
        val activity = launch().get()
        activity.findViewById<TextView>(R.id.serverUrlInput).text = "http://127.0.0.1:9003"

        activity.findViewById<View>(R.id.toggleServiceButton).performClick()
        assertEquals(ScreenshotWatcherService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals("http://127.0.0.1:9003", app.getServerUrl())
        assertEquals("Running", activity.text(R.id.statusText))
        assertEquals(ContextCompat.getColor(app, R.color.success), activity.statusColor())
        assertEquals("Stop", activity.text(R.id.toggleServiceButton))
        assertEquals("Screenshot watcher started", ShadowToast.getTextOfLatestToast())

        activity.findViewById<View>(R.id.toggleServiceButton).performClick()
        assertEquals(ScreenshotWatcherService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals("Stopped", activity.text(R.id.statusText))
        assertEquals(ContextCompat.getColor(app, R.color.error), activity.statusColor())
        assertEquals("Start", activity.text(R.id.toggleServiceButton))
    }

    @Test
    fun deniedPermissionLeavesWatcherStopped() {
        val activity = launch().get()
        activity.findViewById<View>(R.id.toggleServiceButton).performClick()

        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(
            listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS),
            request.requestedPermissions.toList()
        )
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)
        )
        assertEquals("Permissions required to watch screenshots", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("Stopped", activity.text(R.id.statusText))
    }

    @Test
    fun onResumeShowsWhetherTheWatcherRuns() {
        val controller = launch()
        val service = Robolectric.buildService(ScreenshotWatcherService::class.java).create().startCommand(0, 1)
        controller.pause().resume()
        assertEquals("Running", controller.get().text(R.id.statusText))

        service.destroy()
        controller.pause().resume()
        assertEquals("Stopped", controller.get().text(R.id.statusText))
        assertEquals(ContextCompat.getColor(app, R.color.error), controller.get().statusColor())
    }

    @Test
    fun bindingBindsAllViewsAndNamesAMissingOne() {
        val inflater = LayoutInflater.from(launch().get())
        val binding = ActivityMainBinding.inflate(inflater)
        listOf(
            binding.classificationsRecyclerView, binding.emptyText, binding.importFolderButton, binding.recentLabel,
            binding.serverUrlInput, binding.serverUrlLabel, binding.serverUrlLayout, binding.statusLabel,
            binding.statusText, binding.toggleServiceButton
        ).forEach { assertNotNull(it) }
        assertEquals(binding.root, binding.statusText.parent)

        val root = inflater.inflate(R.layout.activity_main, null) as ViewGroup
        root.removeView(root.findViewById(R.id.emptyText))
        val error = runCatching { ActivityMainBinding.bind(root) }.exceptionOrNull()
        assertTrue(error is NullPointerException)
        assertEquals("Missing required view with ID: com.zalletix:id/emptyText", error?.message)
    }
}
