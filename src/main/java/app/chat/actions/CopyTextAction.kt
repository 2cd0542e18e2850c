/*
 * A no-argument callback that puts the message body on the system clipboard as plain text labelled
 * "message", replacing the current primary clip.
 */
package app.chat.actions

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import app.mms.db.Message2

class CopyTextAction(holder: MessageViewHolder?, private val message: Message2, private val context: Context) : () -> Unit {

    override fun invoke() {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("message", message.body))
    }
}
