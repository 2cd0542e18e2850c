/*
 * A callback taking a timestamp: it writes that time into the stored message's date column, then
 * starts DelayedSendService.
 */
package app.chat.actions

import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import app.mms.db.Message2
import com.soltetix.messenger.DelayedSendService
import com.soltetix.messenger.db.Provider

class DelayedSendAction(private val holder: MessageViewHolder, private val message: Message2): (Long) -> Unit {
    override fun invoke(timestamp: Long) {
        val values = ContentValues(1)
        values.put("date", timestamp)
        // The row is addressed by appending messageId to Provider.contentUri, and only the date
        // column is changed.
        holder.itemView.context.contentResolver.update(ContentUris.withAppendedId(Provider.contentUri, message.messageId), values, null, null)
        // The order matters here: the new date is written before the service is started.
        holder.itemView.context.startService(Intent(holder.itemView.context, DelayedSendService::class.java))
    }
}
