/*
 * A long tap on a chat row opens a confirm dialog that deletes the whole thread through the app's
 * provider.
 */
package com.soltetix.messenger.ui

import android.content.ContentUris
import android.content.Context
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.mms.db.Message2
import com.sms.mes.hands.R
import com.soltetix.messenger.db.Provider

/**
 * A long tap on a chat row asks whether to delete the whole conversation.
 */
class ChatLongClickListener(private val context: Context, private val chat: Message2) : View.OnLongClickListener {
    override fun onLongClick(view: View?): Boolean {
        AlertDialog.Builder(context)
            .setMessage(R.string.main_deleteChat)
            .setPositiveButton(R.string.app_delete) { _, _ ->
                context.contentResolver.delete(ContentUris.withAppendedId(Provider.threadUri, chat.threadId), null, null)
            }
            .setNegativeButton(R.string.app_cancel, null)
            .show()
        // Returning true consumes the long tap, so the row's click listener does not also open the
        // chat.
        return true
    }
}
