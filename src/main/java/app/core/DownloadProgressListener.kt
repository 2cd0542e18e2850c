/*
 * Turns HTTP download progress into a percentage, refreshes the service's foreground notification
 * with it, and broadcasts it locally along with the resource name.
 */
package app.core

import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.soltetix.messenger.ResourceDownloadService
import java.io.File
import net.http.client.HttpRequest

class DownloadProgressListener(
    val service: ResourceDownloadService,
    channelId: String?,
    title: String,
    val builder: NotificationCompat.Builder,
    val resourceName: String,
    file: File
) : HttpRequest.ProgressListener {
    override fun onProgress(current: Int, total: Int) {
        // An unknown or zero total skips the update to avoid dividing by zero. Otherwise, for
        // example, 512 of 2048 gives 51200 / 2048 = 25.
        if (total > 0) {
            val progress = current * 100 / total
            builder.setProgress(100, progress, false)
            service.startForeground(3, builder.build())
            LocalBroadcastManager.getInstance(service).sendBroadcast(
                Intent("com.soltetix.messenger.ResourceDownloadService.ACTION_DOWNLOAD_PROGRESS")
                    .putExtra("com.soltetix.messenger.EXTRA_RES", resourceName)
                    .putExtra("com.soltetix.messenger.EXTRA_PROGRESS", progress)
            )
        }
    }
}
