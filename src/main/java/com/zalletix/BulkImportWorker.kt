package com.zalletix

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.documentfile.provider.DocumentFile
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uploads every image of a picked folder tree to the server, one at a time, skipping the ones
 * already processed.
 */
class BulkImportWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "BulkImportWorker"
        private const val NOTIF_ID = 1003

        const val KEY_FOLDER_URI = "folder_uri"
        const val KEY_SERVER_URL = "server_url"
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val folderUri = inputData.getString(KEY_FOLDER_URI) ?: return@withContext Result.failure()
        val serverUrl = inputData.getString(KEY_SERVER_URL) ?: return@withContext Result.failure()

        val images = DocumentFile.fromTreeUri(applicationContext, Uri.parse(folderUri))
            ?.listFiles()
            ?.filter { it.type?.startsWith("image/") == true }
            .orEmpty()
        Log.d(TAG, "Importing ${images.size} images from $folderUri")

        val processedStore = ProcessedImageStore(applicationContext)
        var classified = 0
        var skipped = 0
        var failed = 0
        images.forEachIndexed { index, image ->
            val imageUri = image.uri.toString()
            val filename = image.name ?: "image.png"
            if (processedStore.contains(imageUri)) {
                skipped++
            } else {
                val imageBytes = try {
                    applicationContext.contentResolver.openInputStream(image.uri)?.use { it.readBytes() }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to read image: ${e.message}")
                    null
                }
                val result = imageBytes?.let { UploadWorker.uploadToServer(serverUrl, it, filename) }
                if (result?.success == true) {
                    processedStore.add(imageUri)
                    classified++
                } else {
                    failed++
                }
            }
            showNotification("Importing ${index + 1} of ${images.size}", index + 1, images.size)
        }

        showNotification("Import done: $classified classified, $skipped skipped, $failed failed", 0, 0)
        Result.success()
    }

    private fun showNotification(message: String, done: Int, total: Int) {
        try {
            val builder = NotificationCompat.Builder(applicationContext, ZalleTixApp.CHANNEL_ID_RESULTS)
                .setSmallIcon(android.R.drawable.ic_menu_upload)
                .setContentTitle("Bulk import")
                .setContentText(message)
                .setProgress(total, done, false)
                .setOnlyAlertOnce(true)

            NotificationManagerCompat.from(applicationContext).notify(NOTIF_ID, builder.build())
        } catch (e: SecurityException) {
            // Notification permission not granted
        }
    }
}
