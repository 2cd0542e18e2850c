/*
 * Runs the resource download service against a local ResourceServer whose base URL goes into a
 * system property. The download helper collects the progress broadcasts for one resource and
 * returns them once the service is done. The tests cover a zip that is unpacked, a not-modified
 * repeat, a server error and a font that is lost and then downloaded again.
 */
package com.soltetix.messenger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import resources.ResourceServer
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ResourceDownloadServiceTest {
    private val app get() = RuntimeEnvironment.getApplication() as App

    /** Starts the service for res and returns the progress it broadcast until 100 or -1. */
    private fun download(res: String = "avatars.zip"): List<Int> {
        val progress = ArrayList<Int>()
        // Broadcasts for other resources are ignored. A missing progress extra is recorded as -2,
        // which differs from -1 for failure.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getStringExtra(ResourceDownloadService.EXTRA_RES) == res) progress.add(intent.getIntExtra(ResourceDownloadService.EXTRA_PROGRESS, -2))
            }
        }, IntentFilter(ResourceDownloadService.ACTION_DOWNLOAD_PROGRESS))
        // startCommand is called directly, so the download starts without the system starting the
        // service.
        Robolectric.buildService(ResourceDownloadService::class.java,
                Intent(app, ResourceDownloadService::class.java).putExtra(ResourceDownloadService.EXTRA_RES, res))
                .create().startCommand(0, 1)
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            // The first value is 0, so more than one value is needed. The loop also requires a
            // final 100 or -1 and that the service has finished with res.
            if (progress.size > 1 && progress.last().let { it == -1 || it == 100 } && !ResourceDownloadService.isCurrentResource(res)) break
            Thread.sleep(20)
        }
        return progress
    }

    @Test
    fun zipIsDownloadedUnzippedWithProgressAndANotModifiedAnswerLeavesItAsItIs() {
        // The server serves the stubs folder, which holds avatars.zip.
        ResourceServer(File("stubs/resources/files")).use { server ->
            System.setProperty("resources.baseUrl", server.baseUrl)
            val progress = download()
            assertEquals(0, progress.first())
            // The list is the assertion message, so a failure shows what was broadcast.
            assertTrue(progress.toString(), progress.any { it in 1..99 })
            assertEquals(100, progress.last())
            val avatar = File(app.filesDir, "avatar00.png")
            assertTrue(avatar.exists())
            // After unpacking, the zip itself is removed from filesDir.
            assertFalse(File(app.filesDir, "avatars.zip").exists())
            assertTrue(ResourceDownloadService.isResourceDownloaded(app, "avatars.zip"))

            avatar.writeText("kept")
            // A repeat download reports only 0 and 100 and does not unpack again, so the edited
            // avatar keeps its text.
            assertEquals(listOf(0, 100), download())
            assertEquals("kept", avatar.readText())
        }
    }

    @Test
    fun aServerErrorIsAFailedDownload() {
        // An empty folder has no avatars.zip, so the server answers with an error.
        ResourceServer(Files.createTempDirectory("empty").toFile()).use { server ->
            System.setProperty("resources.baseUrl", server.baseUrl)
            assertEquals(listOf(0, -1), download())
            assertFalse(ResourceDownloadService.isResourceDownloaded(app, "avatars.zip"))
        }
    }

    @Test
    fun aFontLostInAFailedUpdateIsDownloadedAgain() {
        val font = File(app.filesDir, "emojione_android.ttf")
        ResourceServer(File("stubs/resources/files")).use { server ->
            System.setProperty("resources.baseUrl", server.baseUrl)
            // The first download of the font completes normally.
            assertEquals(100, download("emojione_android.ttf").last())
        }
        // The server is gone: the update check fails and the font is removed.
        assertEquals(-1, download("emojione_android.ttf").last())
        ResourceServer(File("stubs/resources/files")).use { server ->
            System.setProperty("resources.baseUrl", server.baseUrl)
            // A new server makes the font downloadable again, and the file is back.
            assertEquals(100, download("emojione_android.ttf").last())
            assertTrue(font.exists())
        }
    }
}
