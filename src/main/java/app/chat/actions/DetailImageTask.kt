/*
 * Loads a message's MMS parts off the main thread, then shows the first media item in the detail
 * screen's zoomable image view. onPostExecute skips Glide when the activity is already destroyed
 * or the message has no media.
 */
package app.chat.actions

import android.os.AsyncTask
import app.core.ViewIds
import app.mms.db.Message2
import com.bumptech.glide.Glide
import com.soltetix.messenger.chat.MmsDetailActivity
import com.ortiz.touch.TouchImageView

class DetailImageTask(val activity: MmsDetailActivity, val message: Message2) : AsyncTask<Unit, Unit, Unit>() {

    override fun doInBackground(vararg params: Unit) {
        message.loadMmsParts(activity, false)
    }

    override fun onPostExecute(result: Unit) {
        activity.mediaItem = message.media?.firstOrNull()
        if (!activity.isDestroyed && activity.mediaItem != null) {
            Glide.with(activity).load(activity.mediaItem?.data).listener(ImageLoadListener(this)).into(activity.findViewById<TouchImageView>(ViewIds.image_detail))
        }
    }
}
