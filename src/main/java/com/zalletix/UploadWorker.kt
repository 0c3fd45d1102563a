/*
 * Runs as a WorkManager job that reads one image through the content resolver, posts it to a
 * server's /classify endpoint and reports the outcome in a notification. doWork reads the image
 * URI, filename and server URL from the input data, skips URIs that ProcessedImageStore already
 * holds, and calls uploadToServer. uploadToServer sends a multipart form through a shared OkHttp
 * client and turns the JSON reply into an UploadResult. On success the URI is recorded as
 * processed and the notification can open the returned note path; on failure the job is retried
 * until the attempt count reaches three and then reported as failed.
 */
package com.zalletix

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class UploadWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "UploadWorker"
        private const val NOTIF_ID = 1002
        private const val VAULT_NAME = "vault"

        const val KEY_IMAGE_URI = "image_uri"
        const val KEY_FILENAME = "filename"
        const val KEY_SERVER_URL = "server_url"

        /**
         * One client is shared by every worker instance; the 600-second read timeout lets a slow
         * classification finish before the call gives up.
         */
        private val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(600, TimeUnit.SECONDS)
            .build()

        /**
         * notePath is null when the upload failed or the reply carried no note path.
         */
        data class UploadResult(val success: Boolean, val notePath: String?)

        /**
         * Never throws: network errors, JSON parse errors and non-2xx replies all come back as
         * UploadResult(false, null).
         */
        fun uploadToServer(serverUrl: String, imageBytes: ByteArray, filename: String): UploadResult {
            return try {
                val requestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(
                        "file", filename,
                        imageBytes.toRequestBody("image/*".toMediaType())
                    )
                    .build()

                val request = Request.Builder()
                    .url("$serverUrl/classify")
                    .post(requestBody)
                    .build()

                val response = client.newCall(request).execute()
                // The body is read before the status check so that error replies are logged as
                // well.
                val body = response.body?.string() ?: ""
                Log.d(TAG, "Response for $filename: $body")
                if (response.isSuccessful) {
                    // A successful HTTP status is not enough: the JSON field success must be true,
                    // and a body that is not JSON throws and lands in the catch below.
                    val json = JSONObject(body)
                    UploadResult(
                        success = json.optBoolean("success", false),
                        notePath = json.optString("note_path", null)
                    )
                } else {
                    Log.e(TAG, "HTTP ${response.code} for $filename")
                    UploadResult(false, null)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Upload failed for $filename: ${e.message}")
                UploadResult(false, null)
            }
        }
    }

    /**
     * Runs on the IO dispatcher because both the stream read and the blocking OkHttp call happen
     * inline.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // A missing image URI or server URL fails the job without a retry, while a missing
        // filename falls back to "screenshot.png".
        val imageUri = inputData.getString(KEY_IMAGE_URI) ?: return@withContext Result.failure()
        val filename = inputData.getString(KEY_FILENAME) ?: "screenshot.png"
        val serverUrl = inputData.getString(KEY_SERVER_URL) ?: return@withContext Result.failure()

        val processedStore = ProcessedImageStore(applicationContext)
        if (processedStore.contains(imageUri)) {
            Log.d(TAG, "Already processed, skipping: $filename")
            return@withContext Result.success()
        }

        Log.d(TAG, "Uploading: $filename")

        // Reads the whole image into memory; a null stream or a read exception fails the job
        // without a retry.
        val imageBytes = try {
            applicationContext.contentResolver.openInputStream(Uri.parse(imageUri))?.use { it.readBytes() }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read image: ${e.message}")
            null
        } ?: return@withContext Result.failure()

        val result = uploadToServer(serverUrl, imageBytes, filename)

        if (result.success) {
            // The URI is recorded only on success, so failed images are not skipped when they are
            // queued again.
            processedStore.add(imageUri)
            showNotification(filename, "Classified ✓", result.notePath)
            Result.success()
        } else if (runAttemptCount < 3) {
            Log.d(TAG, "Retrying $filename (attempt ${runAttemptCount + 1})")
            Result.retry()
        } else {
            showNotification(filename, "Failed after 3 attempts", null)
            Result.failure()
        }
    }

    private fun showNotification(filename: String, message: String, notePath: String?) {
        try {
            // Builds a custom-scheme open URI from VAULT_NAME and the URL-encoded note path, e.g.
            // "Notes/a b.md" becomes "Notes%2Fa+b.md".
            val pendingIntent = if (notePath != null) {
                val obsidianUri = Uri.parse(
                    "obsidian://open?vault=$VAULT_NAME&file=" + URLEncoder.encode(notePath, "UTF-8")
                )
                Log.d(TAG, "Obsidian URI: $obsidianUri")
                val intent = Intent(Intent.ACTION_VIEW, obsidianUri).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                // A time-based request code gives each notification its own PendingIntent, so
                // FLAG_UPDATE_CURRENT does not overwrite an earlier notification's target.
                PendingIntent.getActivity(
                    applicationContext,
                    System.currentTimeMillis().toInt(),
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            } else null

            val builder = NotificationCompat.Builder(applicationContext, ZalleTixApp.CHANNEL_ID_RESULTS)
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentTitle("Screenshot Brain")
                .setContentText("$filename: $message")
                .setAutoCancel(true)

            pendingIntent?.let { builder.setContentIntent(it) }

            // A time-based notification id keeps each result as a separate notification instead of
            // replacing the previous one.
            NotificationManagerCompat.from(applicationContext).notify(
                System.currentTimeMillis().toInt(),
                builder.build()
            )
        } catch (e: SecurityException) {
            // Notification permission not granted
        }
    }
}
