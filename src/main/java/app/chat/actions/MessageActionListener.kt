package app.chat.actions

import android.content.Context
import android.content.Intent
import app.mms.db.Message2
import com.soltetix.messenger.chat.RecipientInputActivity

/**
 * Message menu action: 0 forwards the text to a recipient picked in RecipientInputActivity, 1 shares
 * it to another app, 2 asks to delete the message.
 */
class MessageActionListener(private val action: Int, private val holder: MessageViewHolder, private val message: Message2, private val context: Context) : () -> Unit {
    override fun invoke() {
        when (action) {
            0 -> context.startActivity(Intent(context, RecipientInputActivity::class.java)
                    .setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, message.body))
            1 -> context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND)
                    .setType("text/plain").putExtra(Intent.EXTRA_TEXT, message.body), null))
            2 -> MessageViewHolder.confirmDelete(holder, context, message, false)
        }
    }
}
