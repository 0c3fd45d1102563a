/*
 * Drives the app's single screen: it lets the user start or stop the screenshot watcher foreground
 * service, and queue a one-off bulk import of a picked folder, using the server URL held by
 * ZalleTixApp. Views are bound in initViews during onCreate, and then the stored URL fills the
 * input. The URL is written back when the field loses focus and before each start or import, so
 * later work sees the latest text. isServiceRunning is the screen's only local state: it is set
 * when the service is started or stopped here, re-read from the service in onResume, and drawn by
 * updateServiceStatus.
 */
package com.zalletix

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

class MainActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "MainActivity"
    }

    private lateinit var toggleButton: MaterialButton
    private lateinit var importButton: MaterialButton
    private lateinit var statusText: TextView
    private lateinit var serverUrlInput: TextInputEditText

    /**
     * Set here without any confirmation from the service, then overwritten in onResume with
     * ScreenshotWatcherService.isRunning(), so the label follows the service's own report rather
     * than only this screen's last action.
     */
    private var isServiceRunning = false

    // Permission launcher
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val allGranted = permissions.entries.all { it.value }
        // The service starts only if every requested permission was granted. A single denial, such
        // as the notification permission on newer Android, leaves it stopped and only shows a
        // toast.
        if (allGranted) {
            startWatcherService()
        } else {
            Toast.makeText(this, "Permissions required to watch screenshots", Toast.LENGTH_LONG).show()
        }
    }

    // Folder picker launcher
    private val folderPickerLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri != null) {
            // Persist access permission
            contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            // The grant is made persistable before the import is queued, so read access to the
            // tree does not depend on this activity staying alive. A cancelled picker gives a null
            // URI and nothing happens.
            startBulkImport(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        initViews()
        loadSettings()
        updateServiceStatus()
    }

    private fun initViews() {
        toggleButton = findViewById(R.id.toggleServiceButton)
        importButton = findViewById(R.id.importFolderButton)
        statusText = findViewById(R.id.statusText)
        serverUrlInput = findViewById(R.id.serverUrlInput)

        val recyclerView = findViewById<RecyclerView>(R.id.classificationsRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        emptyText = findViewById(R.id.emptyText)

        toggleButton.setOnClickListener {
            if (isServiceRunning) {
                stopWatcherService()
            } else {
                checkPermissionsAndStart()
            }
        }

        importButton.setOnClickListener {
            // Saving first means a URL that is still being typed, whose field has not lost focus,
            // is the one handed to the import worker.
            saveServerUrl()
            folderPickerLauncher.launch(null)
        }

        // Save server URL when focus changes
        serverUrlInput.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) saveServerUrl()
        }
    }

    private fun loadSettings() {
        val app = application as ZalleTixApp
        // Shows the saved URL, or the default when nothing has been saved yet.
        serverUrlInput.setText(app.getServerUrl())
    }

    private lateinit var emptyText: TextView

    private fun saveServerUrl() {
        val url = serverUrlInput.text?.toString()?.trim()
        // Blank or whitespace-only input is ignored, so clearing the field keeps the previously
        // stored URL. For example, "  " trims to an empty string and nothing is written.
        if (!url.isNullOrEmpty()) {
            val app = application as ZalleTixApp
            app.setServerUrl(url)
        }
    }

    private fun checkPermissionsAndStart() {
        val permissions = mutableListOf<String>()

        // Android 13 and later need the granular image permission plus the notification
        // permission, while older versions need only storage read access. Only missing permissions
        // are requested: on Android 13 with images already granted, only POST_NOTIFICATIONS is
        // asked for, and with none missing the service starts straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)
                != PackageManager.PERMISSION_GRANTED
            ) {
                permissions.add(Manifest.permission.READ_MEDIA_IMAGES)
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }

        if (permissions.isNotEmpty()) {
            permissionLauncher.launch(permissions.toTypedArray())
        } else {
            startWatcherService()
        }
    }

    private fun startWatcherService() {
        // Saves first so the stored URL matches the input at the moment the service is started.
        saveServerUrl()

        val serviceIntent = Intent(this, ScreenshotWatcherService::class.java)
        startForegroundService(serviceIntent)
        isServiceRunning = true
        updateServiceStatus()
        Toast.makeText(this, "Screenshot watcher started", Toast.LENGTH_SHORT).show()
    }

    private fun stopWatcherService() {
        val serviceIntent = Intent(this, ScreenshotWatcherService::class.java)
        stopService(serviceIntent)
        isServiceRunning = false
        updateServiceStatus()
        Toast.makeText(this, "Screenshot watcher stopped", Toast.LENGTH_SHORT).show()
    }

    private fun startBulkImport(folderUri: Uri) {
        val app = application as ZalleTixApp
        // The folder URI and server URL both travel as strings in the work input. The URL is read
        // back from preferences, so input rejected by saveServerUrl is never passed on.
        val workData = Data.Builder()
            .putString(BulkImportWorker.KEY_FOLDER_URI, folderUri.toString())
            .putString(BulkImportWorker.KEY_SERVER_URL, app.getServerUrl())
            .build()

        val workRequest = OneTimeWorkRequest.Builder(BulkImportWorker::class.java)
            .setInputData(workData)
            .build()

        WorkManager.getInstance(this).enqueue(workRequest)

        Toast.makeText(
            this,
            "Bulk import queued — check notifications for progress",
            Toast.LENGTH_LONG
        ).show()

        Log.d(TAG, "Bulk import started for: $folderUri")
    }

    private fun updateServiceStatus() {
        if (isServiceRunning) {
            statusText.text = getString(R.string.status_running)
            statusText.setTextColor(ContextCompat.getColor(this, R.color.success))
            toggleButton.text = getString(R.string.stop_service)
        } else {
            statusText.text = getString(R.string.status_stopped)
            statusText.setTextColor(ContextCompat.getColor(this, R.color.error))
            toggleButton.text = getString(R.string.start_service)
        }
    }

    override fun onResume() {
        super.onResume()
        // Check if service is actually running
        isServiceRunning = ScreenshotWatcherService.isRunning()
        updateServiceStatus()
    }
}
