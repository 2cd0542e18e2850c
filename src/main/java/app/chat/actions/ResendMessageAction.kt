/*
 * Resends a message by deleting its stored row and running a new SendSmsTask on the thread pool
 * with the same thread, address, body and subscription id.
 */
package app.chat.actions

import android.content.ContentUris
import android.os.AsyncTask
import app.mms.db.Message2
import com.soltetix.messenger.chat.SendSmsTask
import com.soltetix.messenger.db.Provider

class ResendMessageAction(private val holder: MessageViewHolder, private val message: Message2) : () -> Unit {
    override fun invoke() {
        holder.itemView.context.contentResolver.delete(ContentUris.withAppendedId(Provider.contentUri, message.messageId), null, null)
        // A null address or body is sent as an empty string.
        SendSmsTask(holder.itemView.context, message.threadId, message.address ?: "", message.body ?: "", message.subId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }
}
