package com.soltetix.messenger.ui

import android.content.ContentUris
import android.net.Uri
import android.os.AsyncTask
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sms.mes.hands.R
import com.soltetix.messenger.db.Provider

/**
 * One row of the chat list (layout list_item_chat).
 */
class ChatViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val nameView: TextView = view.findViewById(R.id.textView_name)
    val avatarView: ImageView = view.findViewById(R.id.imageView_avatar)
    val snippetView: TextView = view.findViewById(R.id.textView_snippet)
    val statusView: TextView = view.findViewById(R.id.textView_status)
    val timeView: TextView = view.findViewById(R.id.textView_time)
    val unreadView: TextView = view.findViewById(R.id.textView_unread)
    var avatarTask: AvatarLoadTask? = null

    /**
     * Counts the thread's unread messages off the main thread and shows the count on the avatar's
     * badge; a cancelled task (the row was rebound) shows nothing.
     */
    class AvatarLoadTask(private val holder: ChatViewHolder, private val threadId: Long) : AsyncTask<Unit, Unit, Int>() {
        private val context = holder.itemView.context.applicationContext

        override fun doInBackground(vararg params: Unit): Int =
            context.contentResolver.query(Uri.withAppendedPath(ContentUris.withAppendedId(Provider.threadUri, threadId), "unread"),
                null, null, null, null)?.use { if (it.moveToNext()) it.getInt(0) else 0 } ?: 0

        override fun onPostExecute(count: Int) {
            holder.unreadView.text = count.toString()
            holder.unreadView.visibility = if (count > 0) View.VISIBLE else View.GONE
        }
    }
}
