/*
 * Hides the chat screen's notification text view when run. GONE also frees the space it took in
 * the layout.
 */
package app.chat.actions

import android.view.View
import android.widget.TextView
import app.core.ViewIds
import com.soltetix.messenger.chat.ChatActivity

class HideNotificationRunnable(val activity: ChatActivity) : Runnable {
    override fun run() {
        (this.activity.findViewById<TextView>(ViewIds.textView_notification)).visibility = View.GONE
    }
}
