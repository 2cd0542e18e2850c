/*
 * Drives a download card for one resource type. It shows a preview, a title and a description,
 * starts the download service on tap, and tracks progress broadcasts sent through
 * LocalBroadcastManager. refresh reads the service's downloaded, current and pending state and
 * sets which controls are visible, hiding the whole card once the resource is downloaded. The
 * owner must pair register and unregister around the receiver's lifetime.
 */
package app.ads.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.soltetix.messenger.ResourceDownloadService
import com.sms.mes.hands.R

class ResourceDownloadView(private val view: View, private val resType: String, image: Drawable,
                           title: String, private val descResId: Int) {

    /**
     * Each view is nullable because findViewById returns null when the layout lacks that id, and
     * every use goes through a safe call.
     */
    private val imageView: ImageView?
    private val titleView: TextView?
    private val descView: TextView?
    private val downloadButton: Button?
    private val freeView: TextView?
    private val progressBar: ProgressBar?
    private val receiver: DownloadProgressReceiver

    /**
     * Runs after a progress broadcast of 100 for this resource, once refresh has run.
     */
    var onComplete: (() -> Unit)? = null

    init {
        imageView = view.findViewById(R.id.imageView_preview)
        titleView = view.findViewById(R.id.textView_title)
        descView = view.findViewById(R.id.textView_desc)
        downloadButton = view.findViewById(R.id.button_download)
        freeView = view.findViewById(R.id.textView_free)
        progressBar = view.findViewById(R.id.progressBar_download)
        receiver = DownloadProgressReceiver()

        imageView?.setImageDrawable(image)
        // A Lottie drawable needs its callback set to the view so that its animation frames
        // invalidate the image.
        if (imageView != null && image is com.airbnb.lottie.LottieDrawable) {
            image.callback = imageView
        }
        titleView?.text = title
        downloadButton?.setOnClickListener {
            ContextCompat.startForegroundService(
                    view.context,
                    Intent(view.context, ResourceDownloadService::class.java)
                            .putExtra("com.soltetix.messenger.EXTRA_RES", resType))
            // Updates the card right away, so the button gives way to the progress bar once the
            // service reports the resource as pending or current.
            refresh()
        }

        refresh()
    }

    private inner class DownloadProgressReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts for other resource types are ignored, so several cards can listen at the
            // same time.
            if (intent != null &&
                    intent.action == "com.soltetix.messenger.ResourceDownloadService.ACTION_DOWNLOAD_PROGRESS" &&
                    intent.getStringExtra("com.soltetix.messenger.EXTRA_RES") == resType) {
                val progress = intent.getIntExtra("com.soltetix.messenger.EXTRA_PROGRESS", 0)
                // Values strictly between 0 and 100 only move the bar; for example, 45 shows a
                // determinate bar at 45. The values 0 and 100 mark state changes and re-read the
                // service state instead.
                if (progress != 0 && progress != 100) {
                    progressBar?.isIndeterminate = false
                    progressBar?.progress = progress
                } else {
                    refresh()
                    if (progress == 100) {
                        onComplete?.invoke()
                    }
                }
            }
        }
    }

    fun register() {
        LocalBroadcastManager.getInstance(view.context).registerReceiver(receiver,
                IntentFilter("com.soltetix.messenger.ResourceDownloadService.ACTION_DOWNLOAD_PROGRESS"))
    }

    fun unregister() {
        LocalBroadcastManager.getInstance(view.context).unregisterReceiver(receiver)
    }

    fun refresh() {
        // With an empty type the view stays as laid out and the service is not queried.
        if (resType == "") {
            return
        }
        val downloaded = ResourceDownloadService.isResourceDownloaded(view.context, resType)

        view.visibility = if (!downloaded) View.VISIBLE else View.GONE

        if (downloaded) {
            return
        }

        val isDownloading = ResourceDownloadService.isCurrentResource(resType)
        val isPending = ResourceDownloadService.isPendingResource(resType)

        // INVISIBLE keeps the button's space in the layout while the progress bar is up, whereas
        // the free label collapses.
        downloadButton?.visibility = if (!downloaded && !isDownloading && !isPending) View.VISIBLE else View.INVISIBLE
        freeView?.visibility = if (!downloaded && !isDownloading && !isPending) View.VISIBLE else View.GONE
        progressBar?.visibility = if (isDownloading || isPending) View.VISIBLE else View.GONE
        descView?.text = if (isDownloading) {
            view.context.getString(R.string.download_pleaseWait)
        } else if (descResId != 0) {
            view.context.getString(descResId)
        } else {
            ""
        }
        // A pending download shows an indeterminate bar. A mid-range progress value from the
        // receiver switches the bar to determinate.
        progressBar?.isIndeterminate = isPending
    }
}
