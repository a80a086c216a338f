/*
 * Robolectric tests for the splash and setup screens. The splash test advances the main looper's
 * clock to pin the launch delay to exactly two seconds. The setup tests click the download button,
 * edit the request held by the shadow DownloadManager, and read the result back from the status
 * text and progress bar.
 */
package com.jalrevio.setup

import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDownloadManager

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun opensSetupScreenAfterTwoSeconds() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        // 1999 ms must start nothing and the next 1 ms must start SetupActivity, so the delay is
        // exactly 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999))
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(SetupActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
    }
}

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {
    /**
     * setup() runs create, start and resume, so the state collector is already running before any
     * test body.
     */
    private val controller = Robolectric.buildActivity(SetupActivity::class.java).setup()
    private val activity = controller.get()
    private val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))

    private fun status() = activity.findViewById<TextView>(R.id.status)!!.text.toString()

    private fun download(): ShadowDownloadManager.ShadowRequest {
        activity.findViewById<Button>(R.id.download)!!.performClick()
        // Assumes the click enqueued exactly one request, taken at index 0.
        return shadowOf(downloads.getRequest(0))
    }

    // The poller publishes every 500 ms on Dispatchers.IO.
    private fun awaitStatus(expected: String) {
        // Up to 100 checks 50 ms apart, about 5 s in all, idling the main looper each time so
        // updates posted there reach the view.
        repeat(100) { if (status() != expected) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } }
        assertEquals(expected, status())
    }

    @Test
    fun downloadEnqueuesTheApkFromTheSetting() {
        val request = download()
        assertEquals(1, downloads.requestCount)
        assertEquals(activity.getString(R.string.apk_url), request.uri.toString())
        assertEquals("Jalrevio", request.title)
        assertTrue(request.destination.path!!.endsWith("/jalrevio-kids.apk"))
    }

    @Test
    fun runningShowsPercentAndLeavingTheScreenRemovesTheDownload() {
        // 50 of 200 bytes should show 25%.
        download().apply { totalSize = 200; bytesSoFar = 50; status = DownloadManager.STATUS_RUNNING }
        awaitStatus("25%")
        assertEquals(25, activity.findViewById<ProgressBar>(R.id.progress)!!.progress)
        // Destroying runs cleanup, which must leave no request behind.
        controller.pause().stop().destroy()
        assertEquals(0, downloads.requestCount)
    }

    @Test
    fun completedDownloadShowsItsFileAndStays() {
        val request = download().apply { status = DownloadManager.STATUS_SUCCESSFUL }
        // The completion broadcast for download id 0 drives this case, so the test only idles the
        // main looper instead of waiting on the poller.
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(request.destination.path, status())
        // A finished download is kept, unlike one still running on destroy.
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun failedDownloadShowsTheFailure() {
        download().status = DownloadManager.STATUS_FAILED
        awaitStatus("Download failed: 0")
    }
}
