package com.soltetix.messenger.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import app.ads.ui.ConversationContactCache
import app.mms.db.Message2
import com.soltetix.messenger.App

/**
 * Opens the tapped row's chat: the contact's number (else the message's address) and the thread.
 */
class ChatClickListener(private val holder: ChatViewHolder, private val contact: ConversationContactCache.Contact?,
                        private val context: Context, private val chat: Message2) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The chat marks the thread read, so the badge is dropped at once.
        holder.unreadView.visibility = View.GONE
        context.startActivity(Intent(context, App.from(context).chatActivityClass)
            .setData(Uri.parse("smsto:${contact?.number ?: chat.address}"))
            .putExtra("com.soltetix.messenger.chat.EXTRA_THREAD_ID", chat.threadId))
    }
}
