/*
 * Loads a message's MMS parts off the main thread, then back on the main thread shows the first
 * media part as a rounded thumbnail and wires its click handler. Holders are recycled, so the
 * result is applied only when the holder is still bound to the same message id. It is also skipped
 * when the context is an Activity that has been destroyed.
 */
package app.chat.actions

import android.app.Activity
import android.os.AsyncTask
import android.view.animation.AlphaAnimation
import app.mms.db.Message2
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.sms.mes.hands.R

class ItemBindTask(val holder: MessageViewHolder, val msg: Message2, val adapter: MessageAdapter) : AsyncTask<Unit, Unit, Unit>() {

    override fun doInBackground(vararg params: Unit) {
        holder.itemView.context.let { msg.loadMmsParts(it, false) }
    }

    override fun onPostExecute(result: Unit) {
        // only bind if the holder still shows this message
        if (holder.boundMessageId != msg.messageId) return
        val context = holder.itemView.context
        // Glide must not start a load for a destroyed Activity, so in that case the whole binding
        // is skipped.
        if (context != null && (context !is Activity || !context.isDestroyed)) {
            // mmsPart becomes null when the message has no media list or the list is empty.
            holder.mmsPart = msg.media?.firstOrNull()
            holder.countdownMessageId = msg.messageId
            val options = RequestOptions()
                    .transform(MultiTransformation(CenterCrop(), RoundedCorners(context.resources.getDimensionPixelSize(R.dimen.chat_mmsCornerRadius))))
            Glide.with(context).load(holder.mmsPart?.data)
                    .apply(options)
                    .into(holder.mmsIcon)
            // The thumbnail fades in from fully transparent to opaque over 200 ms.
            val anim = AlphaAnimation(0f, 1f)
            anim.duration = 200
            holder.mmsIcon.startAnimation(anim)

            // The click launcher is built from this task, so it can reach both the holder and the
            // message.
            adapter.bindMediaView(holder.mmsIcon, MmsDetailLauncher(this)::invoke)
        }
    }
}
