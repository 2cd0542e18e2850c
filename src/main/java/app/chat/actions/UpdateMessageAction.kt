/*
 * A no-argument callback that passes its holder and message to MessageViewHolder.toggleFavourite.
 */
package app.chat.actions

import android.content.Context
import app.mms.db.Message2

class UpdateMessageAction(private val holder: MessageViewHolder, private val message: Message2, context: Context) : () -> Unit {
    override fun invoke() {
        MessageViewHolder.toggleFavourite(holder, message)
    }
}
