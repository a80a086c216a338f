/*
 * Shows the setup screen: a button starts an APK download from the apk_url string resource, and
 * each state the downloader publishes is rendered into the status text and progress bar. The
 * downloader is created in onCreate, its state is collected for the activity's lifecycle, and it
 * is cleaned up on destroy.
 */
package com.jalrevio.setup

import android.os.Bundle
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.jalrevio.setup.ApkDownloadManager.DownloadState
import kotlinx.coroutines.launch

class SetupActivity : AppCompatActivity() {
    private lateinit var downloader: ApkDownloadManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)
        val progress = findViewById<ProgressBar>(R.id.progress)!!
        val status = findViewById<TextView>(R.id.status)!!
        downloader = ApkDownloadManager(this)
        findViewById<Button>(R.id.download)!!.setOnClickListener {
            downloader.startDownload(getString(R.string.apk_url))
        }
        lifecycleScope.launch {
            downloader.state.collect { state ->
                status.text = when (state) {
                    DownloadState.Idle -> ""
                    DownloadState.Downloading -> getString(R.string.downloading)
                    is DownloadState.Progress -> "${state.percent}%".also { progress.progress = state.percent }
                    is DownloadState.Completed -> state.file.path
                    is DownloadState.Failed -> state.error
                }
            }
        }
    }

    override fun onDestroy() {
        // Leaving the screen removes the pending download, which the setup tests check after
        // destroy.
        downloader.cleanup()
        super.onDestroy()
    }
}
