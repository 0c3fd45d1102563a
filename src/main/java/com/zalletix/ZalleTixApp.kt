/*
 * Sets up application-wide state. At process start it registers two notification channels: a
 * silent one for the watcher service and a default-importance one for classification results. It
 * keeps the server URL in private SharedPreferences so the activity and background work share one
 * value. It also supplies WorkManager's configuration through Configuration.Provider, raising the
 * minimum log level to INFO.
 */
package com.zalletix

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.work.Configuration

class ZalleTixApp : Application(), Configuration.Provider {

    companion object {
        /**
         * Channel IDs must match those used when posting notifications. Re-creating a channel with
         * an existing ID keeps any settings the user has changed, so editing the names or
         * importance below does not affect channels that already exist.
         */
        const val CHANNEL_ID_SERVICE = "screenshot_brain_service"
        const val CHANNEL_ID_RESULTS = "screenshot_brain_results"
        const val PREFS_NAME = "screenshot_brain_prefs"
        const val PREF_SERVER_URL = "server_url"
        const val DEFAULT_SERVER_URL = "http://100.98.154.42:8000"
    }

    override fun onCreate() {
        super.onCreate()
        // Runs on every launch. Creating a channel that already exists is harmless, so no
        // existence check is needed.
        createNotificationChannels()
    }

    private fun createNotificationChannels() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Background service channel — low importance (silent)
        val serviceChannel = NotificationChannel(
            CHANNEL_ID_SERVICE,
            "Screenshot Watcher Service",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Notification for the screenshot watching background service"
            setShowBadge(false)
        }

        // Results channel — default importance
        val resultsChannel = NotificationChannel(
            CHANNEL_ID_RESULTS,
            "Classification Results",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Notifications for screenshot classification results"
        }

        notificationManager.createNotificationChannel(serviceChannel)
        notificationManager.createNotificationChannel(resultsChannel)
    }

    /**
     * Read/write server URL from SharedPreferences.
     */
    fun getServerUrl(): String {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Falls back to DEFAULT_SERVER_URL both when no value was saved and when getString yields
        // null, so callers always get a non-null string.
        return prefs.getString(PREF_SERVER_URL, DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL
    }

    fun setServerUrl(url: String) {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // a getServerUrl() call made right after already returns the new value.
        prefs.edit().putString(PREF_SERVER_URL, url).apply()
    }

    override fun getWorkManagerConfiguration(): Configuration {
        return Configuration.Builder()
            .setMinimumLoggingLevel(Log.INFO)
            .build()
    }
}
