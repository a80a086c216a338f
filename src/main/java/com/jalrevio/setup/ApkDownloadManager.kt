/*
 * Enqueues an APK download with the system DownloadManager and publishes its progress as a
 * StateFlow. startDownload first clears any earlier download through cancel, then enqueues the
 * request, starts an IO coroutine that polls getProgress every 500 ms, and registers a completion
 * receiver. The poller and the receiver share downloadId, and both read the same row through
 * getProgress. Setting downloadId to -1 stops the poller. cancel removes the download, unregisters
 * the receiver and returns the state to Idle.
 */
package com.jalrevio.setup

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Downloads the APK using Android's system DownloadManager.
 */
class ApkDownloadManager(private val context: Context) {

    /**
     * Progress carries a whole-number percent, Completed the local file taken from the download's
     * local URI, and Failed a message text.
     */
    sealed class DownloadState {
        object Idle : DownloadState()
        object Downloading : DownloadState()
        data class Progress(val percent: Int) : DownloadState()
        data class Completed(val file: File) : DownloadState()
        data class Failed(val error: String) : DownloadState()
    }

    /**
     * Looked up from the context on each access rather than stored.
     */
    private val dm: DownloadManager
        get() = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    private val _state = MutableStateFlow<DownloadState>(DownloadState.Idle)
    val state: StateFlow<DownloadState> = _state

    /**
     * -1 means no active download, and both the poll loop and cancel test for it.
     */
    private var downloadId: Long = -1L
    /**
     * Kept so cancel can unregister the completion receiver if it has not fired yet.
     */
    private var receiver: BroadcastReceiver? = null

    /**
     * Starts downloading and polls for progress every 500 ms,
     * publishing each update on the state flow.
     */
    fun startDownload(url: String, fileName: String = "jalrevio-kids.apk") {
        // Only one download is tracked at a time, so any earlier one is removed first; this also
        // resets the state to Idle just before Downloading is set.
        cancel()   // clean up any previous download

        _state.value = DownloadState.Downloading

        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setTitle("Jalrevio")
            setDescription("Downloading...")
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            setAllowedOverMetered(true)
            setAllowedOverRoaming(true)
        }

        // The returned id filters every later query and is matched against completion broadcasts.
        downloadId = dm.enqueue(request)

        // Poll for progress
        CoroutineScope(Dispatchers.IO).launch {
            // A null result means no row was found, and the loop simply waits for the next tick.
            while (isActive && downloadId != -1L) {
                val progress = getProgress()
                if (progress != null) {
                    _state.value = progress
                    if (progress is DownloadState.Completed || progress is DownloadState.Failed) break
                }
                delay(500)
            }
        }

        // Also register a BroadcastReceiver for completion
        val onComplete = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                // Broadcasts for other downloads are ignored.
                if (id == downloadId) {
                    val progress = getProgress()
                    // If the row is gone, the null result is published as a Failed state.
                    _state.value = progress ?: DownloadState.Failed("Unknown")
                    downloadId = -1L   // stops the poller; the finished download and its state stay
                    // The receiver unregisters itself, so it handles at most one completion.
                    context.unregisterReceiver(this)
                    receiver = null
                }
            }
        }
        receiver = onComplete
        ContextCompat.registerReceiver(
            context, onComplete,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Returns null when no row matches downloadId, for example after the download was removed.
     */
    private fun getProgress(): DownloadState? {
        val cursor = dm.query(DownloadManager.Query().setFilterById(downloadId))
        if (!cursor.moveToFirst()) { cursor.close(); return null }

        val status    = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))

        val result = when (status) {
            DownloadManager.STATUS_SUCCESSFUL -> {
                val path = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))!!
                // The return inside run exits getProgress directly, closing the cursor first, when
                // the URI has no path.
                val file = File(Uri.parse(path).path ?: run { cursor.close(); return DownloadState.Failed("Bad path") })
                DownloadState.Completed(file)
            }
            DownloadManager.STATUS_FAILED -> {
                val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                DownloadState.Failed("Download failed: $reason")
            }
            DownloadManager.STATUS_RUNNING -> {
                val total     = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                val current   = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                // Example: 2,500,000 of 10,000,000 bytes gives 250,000,000 / 10,000,000 = 25
                // percent. Multiplying before dividing keeps integer division from truncating the
                // result to 0. An unknown total falls back to Downloading.
                if (total > 0) DownloadState.Progress((current * 100 / total).toInt())
                else DownloadState.Downloading
            }
            else -> DownloadState.Downloading
        }
        cursor.close()
        return result
    }

    fun cancel() {
        if (downloadId != -1L) {
            dm.remove(downloadId)
            downloadId = -1L
        }
        receiver?.let {
            // Exceptions from unregistering are swallowed so that cancel still clears the field
            // and resets the state.
            try { context.unregisterReceiver(it) } catch (_: Exception) {}
            receiver = null
        }
        _state.value = DownloadState.Idle
    }

    /**
     * This is the same as cancel, so it also removes a download that is still in progress.
     */
    fun cleanup() = cancel()
}
