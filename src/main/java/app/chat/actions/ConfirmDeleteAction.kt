/*
 * Packages a holder, context and message into a no-argument callback that asks MessageViewHolder
 * to confirm deleting that message.
 */
package app.chat.actions

import android.content.Context
import app.mms.db.Message2

class ConfirmDeleteAction(private val holder: MessageViewHolder, private val context: Context, private val message: Message2) : () -> Unit {
    override fun invoke() {
        MessageViewHolder.confirmDelete(holder, context, message, true)
    }
}
