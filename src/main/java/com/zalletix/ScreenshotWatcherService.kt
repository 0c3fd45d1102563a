/*
 * Watches the device's image MediaStore from a foreground service and queues an upload job for
 * each newly added screenshot. A content observer on the main thread passes every change URI to
 * handleNewImage. That method debounces repeats through processedUris and, half a second later,
 * has queryAndUploadIfScreenshot scan recently added external images for the newest one whose path
 * or name marks it as a screenshot. scheduleUpload then packs that image's URI, its name and the
 * configured server URL into a WorkManager request for UploadWorker. onStartCommand starts the
 * observers and the periodic pruning of processedUris, and onDestroy stops both.
 */
package com.zalletix

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.ConcurrentHashMap

class ScreenshotWatcherService : Service() {

    companion object {
        private const val TAG = "ScreenshotWatcher"
        private const val NOTIFICATION_ID = 1001
        /**
         * Becomes true only after onStartCommand has registered the observers and false again in
         * onDestroy, so isRunning reflects this process's service instance.
         */
        private var running = false
        fun isRunning() = running
    }

    private lateinit var contentObserver: ContentObserver
    /**
     * Maps a change URI string to the millisecond time handleNewImage last accepted it; it feeds
     * the 3-second debounce and is pruned by cleanupRunnable.
     */
    private val processedUris = ConcurrentHashMap<String, Long>()
    /**
     * Delayed queries and the cleanup both run on the main thread, which is also where the
     * observer's callbacks arrive.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Every 60s, drop entries older than 5 minutes
    private val cleanupRunnable = object : Runnable {
        override fun run() {
            val cutoff = System.currentTimeMillis() - 300_000 // 5 min
            // An entry stamped at 100,000 ms survives until a run at or after 400,001 ms, far
            // longer than the 3-second debounce needs it.
            processedUris.entries.removeIf { it.value < cutoff }
            // Reposts itself, so one post in onStartCommand keeps the pruning going until
            // onDestroy removes the callback.
            handler.postDelayed(this, 60_000)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Service created")

        // Both onChange overloads route to handleNewImage, so callbacks with and without flags are
        // handled alike, and a null URI is ignored.
        contentObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                Log.d(TAG, "MediaStore change detected: $uri")
                uri ?: return
                handleNewImage(uri)
            }

            override fun onChange(selfChange: Boolean, uri: Uri?, flags: Int) {
                Log.d(TAG, "MediaStore change detected (flags=$flags): $uri")
                uri ?: return
                handleNewImage(uri)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "Service starting")
        // Promotes the service to the foreground with the ongoing notification before any observer
        // is registered.
        startForeground(NOTIFICATION_ID, createNotification())

        // Register the observer on each image content URI, including descendants
        val observerUris = listOf(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Images.Media.INTERNAL_CONTENT_URI,
            Uri.parse("content://media/external/images/media"),
        )
        for (uri in observerUris) {
            // Passing true also reports changes to child URIs such as a single item's
            // .../media/<id>, which is how individual new images arrive.
            contentResolver.registerContentObserver(uri, true, contentObserver)
        }

        handler.post(cleanupRunnable)
        running = true
        Log.d(TAG, "Content observers registered on all image URIs")
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        contentResolver.unregisterContentObserver(contentObserver)
        handler.removeCallbacks(cleanupRunnable)
        running = false
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotification(): Notification {
        // Tapping the ongoing notification opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, ZalleTixApp.CHANNEL_ID_SERVICE)
            .setContentTitle(getString(R.string.service_notification_title))
            .setContentText(getString(R.string.service_notification_text))
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }

    private fun handleNewImage(uri: Uri) {
        val uriString = uri.toString()
        val now = System.currentTimeMillis()

        // Debounce: skip if we saw this URI in the last 3 seconds
        val lastSeen = processedUris[uriString]
        // Example: a URI first seen at 10,000 ms is skipped at 12,500 ms (2,500 < 3000) but
        // accepted at 13,000 ms; a skipped call does not move the stored time.
        if (lastSeen != null && now - lastSeen < 3000) return
        processedUris[uriString] = now

        // Query MediaStore after a short delay
        handler.postDelayed({ queryAndUploadIfScreenshot(uri, now) }, 500)
    }

    /**
     * The query covers all external images, not the changed URI alone, so any screenshot added in
     * the window can be the one queued.
     */
    private fun queryAndUploadIfScreenshot(uri: Uri, captureTime: Long) {
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.RELATIVE_PATH,
            MediaStore.Images.Media.DATE_ADDED,
        )

        val selection = "${MediaStore.Images.Media.DATE_ADDED} >= ?"
        // Use a 10-second window instead of exact timestamp
        val selectionArgs = arrayOf(((captureTime - 10000) / 1000).toString())

        val cursor = contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            "${MediaStore.Images.Media.DATE_ADDED} DESC"
        )

        cursor?.use {
            val pathCol   = it.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH)
            val nameCol   = it.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
            val idCol     = it.getColumnIndexOrThrow(MediaStore.Images.Media._ID)

            // Scan over ALL results in the 10s window, not just the first row.
            while (it.moveToNext()) {
                // A null path or name becomes an empty string, which fails every screenshot test
                // below.
                val relativePath = it.getString(pathCol) ?: ""
                val displayName  = it.getString(nameCol) ?: ""
                val imageId      = it.getLong(idCol)
                Log.d(TAG, "Checking image: $displayName in $relativePath")

                // A row counts as a screenshot if its relative path contains "Screenshot" or its
                // display name starts with it, ignoring case.
                val isScreenshot = relativePath.contains("Screenshot", ignoreCase = true) ||
                        displayName.startsWith("Screenshot", ignoreCase = true) ||
                        relativePath.contains("Pictures/Screenshots", ignoreCase = true)

                if (isScreenshot) {
                    // Rebuilds a per-item content URI from the row's _ID, which UploadWorker later
                    // opens for reading.
                    val imageUri = Uri.withAppendedPath(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        imageId.toString()
                    )
                    Log.d(TAG, "Screenshot confirmed: $displayName — scheduling upload")
                    scheduleUpload(imageUri.toString(), displayName)
                    // Rows are ordered newest first, so the newest matching screenshot in the
                    // window is the only one queued per query.
                    return  // done — stop after first confirmed screenshot
                }
            }
            Log.d(TAG, "No screenshot found in recent images")
        }
    }

    private fun scheduleUpload(imageUri: String, filename: String) {
        // Requires the application class to be ZalleTixApp; any other class makes this cast throw.
        val app = application as ZalleTixApp
        val data = Data.Builder()
            .putString(UploadWorker.KEY_IMAGE_URI, imageUri)
            .putString(UploadWorker.KEY_FILENAME, filename)
            .putString(UploadWorker.KEY_SERVER_URL, app.getServerUrl())
            .build()

        val request = OneTimeWorkRequest.Builder(UploadWorker::class.java)
            .setInputData(data)
            .build()

        WorkManager.getInstance(this).enqueue(request)
        Log.d(TAG, "Upload queued for: $filename")
    }
}
