/*
 * Downloads named resource files from a base URL into the app's files directory and keeps one ETag
 * per file, so a later request for an unchanged file can be answered with 304. Requests arrive
 * through onStartCommand, which records each resource in pendingResources and drops duplicates.
 * They then reach onHandleIntent one at a time on the IntentService worker thread. There the name
 * moves from pending to currentResource, downloadResource fetches the file and unzip expands
 * archives. Progress broadcasts of 0 and then 100 or -1 let other code follow the work, along with
 * isCurrentResource and isPendingResource.
 */
package com.soltetix.messenger

import android.app.IntentService
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.core.DownloadProgressListener
import app.sticker.StickerManager
import com.sms.mes.hands.R
import net.http.client.HttpRequest
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.util.Collections
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class ResourceDownloadService : IntentService("ResourceDownloadService") {
    init {
        // With redelivery on, an intent whose handling is cut short by the process being killed is
        // delivered again, so a download interrupted that way starts over.
        setIntentRedelivery(true)
    }
    companion object {
        const val EXTRA_RES = "com.soltetix.messenger.EXTRA_RES"
        const val EXTRA_PROGRESS = "com.soltetix.messenger.EXTRA_PROGRESS"
        const val ACTION_DOWNLOAD_PROGRESS = "com.soltetix.messenger.ResourceDownloadService.ACTION_DOWNLOAD_PROGRESS"

        /**
         * Shared between onStartCommand on the main thread and onHandleIntent on the worker
         * thread, which is why the list is synchronized and the current name is volatile.
         */
        private val pendingResources = Collections.synchronizedList(mutableListOf<String>())
        @Volatile private var currentResource: String? = null

        fun isCurrentResource(res: String) = currentResource == res
        fun isPendingResource(res: String) = pendingResources.contains(res)

        /**
         * Fills in the package name, so "stickers.{packageName}.zip" in an app whose package is
         * a.b becomes "stickers.a.b.zip"; names without the placeholder come back unchanged.
         */
        fun resolveResourceName(context: Context, res: String): String {
            return res.replace("{packageName}", context.packageName)
        }

        /**
         * A stored ETag is the only sign of a finished download: it is saved after a complete copy
         * and removed on failure, so a file that was served without an ETag still counts as not
         * downloaded.
         */
        fun isResourceDownloaded(context: Context, res: String) = App.from(context).prefs.getResourceEtag(resolveResourceName(context, res)) != null

        fun checkResourceUpdates(context: Context) {
            val prefs = App.from(context).prefs
            // When the device is offline the method returns before writing the timestamp, so the
            // weekly check runs again on the next call.
            val lastDownload = prefs.getPrefs().getLong("lastCheckResourceDownload_v1", 0)
            // Check at most once a week
            if (System.currentTimeMillis() - lastDownload >= 604800000L) {
                if (!App.from(context).isOnline) return
                ContextCompat.startForegroundService(context, Intent(context, ResourceDownloadService::class.java).putExtra(EXTRA_RES, "emojione_android.ttf"))
                App.from(context).prefs.getPrefs().edit().putLong("lastCheckResourceDownload_v1", System.currentTimeMillis()).apply()
            }
        }
    }

    /**
     * Returns true on 304 and on a saved 2xx response, and false on any other status or on an
     * exception; a 304 leaves the existing file and ETag untouched.
     */
    private fun downloadResource(resolvedName: String, url: String, destination: File, etag: String?, notification: NotificationCompat.Builder, res: String): Boolean {
        try {
            App.logDebug("ResourceDownloadService.downloadResource", "Downloading $resolvedName")
            App.logAnalyticsEvent(this, App.AnalyticsEvent.ResDownloading, "file", resolvedName)
            HttpRequest(url, "GET").use { request ->
                request.headers["Accept-Encoding"] = "identity"
                // Sending the stored ETag lets the server answer 304 when the file has not
                // changed.
                if (etag != null) request.headers["If-None-Match"] = etag
                request.send()
                if (request.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    App.logDebug("ResourceDownloadService.downloadResource", "$resolvedName is up-to-date")
                } else if (request.statusCode / 100 == 2) {
                    App.logDebug("ResourceDownloadService.downloadResource", "Saving $resolvedName")
                    // The listener is attached only when a body will be saved, and it is given the
                    // notification builder and the destination file.
                    request.progressListener = DownloadProgressListener(this, etag, resolvedName, notification, res, destination)
                    var output: FileOutputStream? = null
                    try {
                        output = FileOutputStream(destination)
                        // The inner finally closes the request before the outer one closes the
                        // file; both run even when the copy throws, and that exception then
                        // reaches the catch below.
                        try {
                            request.copy(request.stream(), output)
                        } finally {
                            request.close()
                        }
                    } finally {
                        output?.close()
                    }
                    // The ETag is stored only after the whole body has been written, so a failed
                    // copy never leaves a new ETag paired with a partial file.
                    val newEtag = request.getHeader("ETag")
                    if (newEtag != null) App.from(this).prefs.setResourceEtag(resolvedName, newEtag)
                    // unzip deletes the archive after expanding it, so only its contents stay in
                    // the files directory.
                    if (resolvedName.endsWith(".zip")) {
                        App.logDebug("ResourceDownloadService.downloadResource", "Unzipping $resolvedName")
                        unzip(destination)
                    }
                } else return false
                App.logAnalyticsEvent(this, App.AnalyticsEvent.ResDownloaded, "file", resolvedName)
            }
            return true
        } catch (ex: Exception) {
            App.logError("ResourceDownloadService.downloadResource", ex)
            // Any failure removes the destination file and its ETag, so no partial file is left
            // behind and the next check downloads it again instead of getting 304.
            destination.delete()
            App.from(this).prefs.removeResourceEtag(resolvedName)
            return false
        }
    }

    private fun unzip(zipPath: File) {
        val buffer = ByteArray(1024)
        // Canonical paths resolve ".." and symbolic links, so an entry named "../x" resolves
        // outside this prefix and fails the check below.
        val target = filesDir.canonicalPath

        ZipInputStream(FileInputStream(zipPath)).use { zis ->
            var ze: ZipEntry? = zis.nextEntry
            while (ze != null) {
                // Directory entries need no handling of their own, because each file's parent
                // directories are created before it is written.
                if (!ze.isDirectory) {
                    val newFile = File(filesDir, ze.name)
                    val newFilePath = newFile.canonicalPath
                    // Skip entries that would land outside the files directory
                    if (newFilePath.startsWith(target)) {
                        newFile.parentFile?.mkdirs()
                        newFile.outputStream().use { fos ->
                            while (true) {
                                // read returns -1 at the end of the current entry, not at the end
                                // of the whole archive.
                                val read = zis.read(buffer)
                                if (read == -1) break
                                fos.write(buffer, 0, read)
                            }
                        }
                        zis.closeEntry()
                    }
                }
                ze = zis.nextEntry
            }
        }
        // The archive is removed even when some entries were skipped.
        zipPath.delete()
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) return
        val res = intent.getStringExtra(EXTRA_RES) ?: return
        // The builder is made before the download so it can be shown at once and also be handed to
        // the progress listener.
        val notification = NotificationCompat.Builder(this, "persistent")
        notification.setSmallIcon(R.drawable.ic_notification)
        when (res) {
            "stickers.{packageName}.zip" -> notification.setContentTitle(getString(R.string.download_stickers))
            "avatars.zip" -> notification.setContentTitle(getString(R.string.download_avatars))
            else -> notification.setContentTitle(getString(R.string.download_emojis))
        }
        notification.setContentText(getString(R.string.download_pleaseWait))
        notification.setProgress(0, 0, true)
        notification.setPriority(NotificationCompat.PRIORITY_LOW)
        // The service is started with startForegroundService, so it must enter the foreground
        // promptly; that is why this runs before any network work.
        startForeground(3, notification.build())

        // currentResource is set before the name leaves pendingResources, so the name is always in
        // at least one of them and onStartCommand cannot queue it twice during the handover.
        currentResource = res
        pendingResources.remove(res)
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(ACTION_DOWNLOAD_PROGRESS)
            .putExtra(EXTRA_RES, res)
            .putExtra(EXTRA_PROGRESS, 0))

        val resolvedName = resolveResourceName(this, res)
        val destination = File(filesDir, resolvedName)
        val etag = App.from(this).prefs.getResourceEtag(destination.name)

        // The base URL can be overridden through the resources.baseUrl system property.
        val url = System.getProperty("resources.baseUrl", "https://resources.example/res") + "/$resolvedName"
        val success = downloadResource(resolvedName, url, destination, etag, notification, res)

        // Cleared before the reloads and the final broadcast, so a receiver of the result already
        // sees isCurrentResource return false.
        currentResource = null

        // Reload resources after download
        when (res) {
            "emojione_android.ttf" -> {
                // These reloads run whether or not the download succeeded, so they pick up
                // whatever file is now on disk.
                App.from(this).emojiHelper.reload()
            }
            "animated.zip" -> {
                val handler = App.from(this).emojiHelper.handler
                handler?.sendMessage(handler.obtainMessage(1))
            }
            "stickers.{packageName}.zip" -> {
                val app = App.from(this)
                app.stickerManager = StickerManager(app)
            }
        }

        // Progress 100 marks success and -1 marks failure, following the 0 sent when handling
        // began.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(ACTION_DOWNLOAD_PROGRESS)
            .putExtra(EXTRA_RES, res)
            .putExtra(EXTRA_PROGRESS, if (success) 100 else -1))

        // Passing true also removes the notification shown by startForeground.
        stopForeground(true)
    }

    @Deprecated("Deprecated in Java")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Returning here skips super, so an intent without a resource name never reaches
        // onHandleIntent.
        if (intent == null) return START_REDELIVER_INTENT
        val res = intent.getStringExtra(EXTRA_RES) ?: return START_REDELIVER_INTENT
        // A resource that is already queued or running is not queued a second time; its start id
        // still reaches the worker (with no intent), so the worker's last stopSelf stops the service.
        if (pendingResources.contains(res) || currentResource == res) return super.onStartCommand(null, flags, startId)
        pendingResources.add(res)
        return super.onStartCommand(intent, flags, startId)
    }

}
