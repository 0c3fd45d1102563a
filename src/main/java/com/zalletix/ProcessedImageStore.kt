package com.zalletix

import android.content.Context
import java.io.File

/**
 * Persists processed screenshot keys to a text file, one key per line,
 * so the same screenshot is not processed twice.
 */
class ProcessedImageStore(context: Context) {

    private val file = File(context.filesDir, "processed_images.txt")
    /**
     * The file is read on first use. Repeated lines collapse into one set entry.
     */
    private val keys: MutableSet<String> by lazy {
        if (file.exists()) file.readLines().toMutableSet() else mutableSetOf()
    }

    /** Returns true if this key was already processed. */
    fun contains(key: String): Boolean = keys.contains(key.trim())

    /** Records that this key was processed. */
    fun add(key: String) {
        val normalized = key.trim()
        // Only new keys are appended, so the file never gains duplicate lines.
        if (keys.add(normalized)) {
            file.appendText("$normalized\n")
        }
    }

    fun size(): Int = keys.size
}
