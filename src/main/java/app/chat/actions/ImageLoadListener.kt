/*
 * Glide listener for the detail image. On failure it shows a placeholder and resets the zoom at
 * once. On success it posts a ZoomResetRunnable so the zoom is reset after the loaded drawable is
 * applied.
 */
package app.chat.actions

import android.graphics.drawable.Drawable
import app.core.ViewIds
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.ortiz.touch.TouchImageView
import com.sms.mes.hands.R

class ImageLoadListener(val host: DetailImageTask) : RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {
        with(host.activity)
        {
            (findCachedViewById(ViewIds.image_detail) as TouchImageView).setImageResource(R.drawable.ic_image_circle)
            (findCachedViewById(ViewIds.image_detail) as TouchImageView).setZoom(1.0f)
            // Returning false leaves Glide's usual target handling in place.
            return false
        }
    }

    override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        // Posting defers the reset until after Glide hands the drawable to the view.
        with(host.activity)
        {
            (findCachedViewById(ViewIds.image_detail) as TouchImageView)
                .post(ZoomResetRunnable(this@ImageLoadListener))
            return false
        }
    }
}
