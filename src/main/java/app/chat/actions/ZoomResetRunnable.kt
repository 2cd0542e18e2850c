/*
 * Sets the detail image's zoom back to 1.0 when run, finding the view through the listener's host
 * activity.
 */
package app.chat.actions

import app.core.ViewIds
import com.ortiz.touch.TouchImageView

class ZoomResetRunnable (val listener: ImageLoadListener): Runnable {
    override fun run() {
        val activity = listener.host.activity
        val imageView = activity.findCachedViewById(ViewIds.image_detail) as TouchImageView
        imageView.setZoom(1.0f)
    }
}
