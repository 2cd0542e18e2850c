package app.chat.actions

import android.app.Activity
import android.os.AsyncTask
import android.view.animation.AlphaAnimation
import app.mms.db.Message2
import com.facebook.R

/**
 * Loads the message's MMS parts off the main thread, then shows its first media item in the
 * holder's icon.
 */
class ItemBindTask(private val holder: MessageViewHolder, private val message: Message2, private val animator: MessageAdapter) : AsyncTask<Unit, Unit, Unit>() {

    override fun doInBackground(vararg params: Unit) {
        holder.itemView.context.let { message.loadMmsParts(it, false) }
    }

    override fun onPostExecute(result: Unit) {
        // only bind if the holder still shows this message
        if (holder.lastRefreshTime != message.messageId) return
        val context = holder.itemView.context
        if (context != null && (context !is Activity || !context.isDestroyed)) {
            // Only the first media part is shown; with no media this is null.
            holder.mmsPart = message.media?.firstOrNull()
            holder.countdownMessageId = message.messageId
            val options = a.e.a.r.g_2()
                    .a(a.e.a.n.g_2(a.e.a.n.p.b.g_2(), a.e.a.n.p.b.u_2(context.resources.getDimensionPixelSize(R.id.start))), true)
            a.e.a.c.d(context).a(holder.mmsPart?.data)
                    .a(options)
                    .a(holder.mmsIcon)
            val anim = AlphaAnimation(0f, 1f)
            anim.duration = 200
            holder.mmsIcon.startAnimation(anim)

            animator.bindMediaView(holder.mmsIcon, MMSDetailDialog(this))
        }
    }
}
