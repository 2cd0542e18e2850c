/*
 * Binds each cursor row of a thread to a MessageViewHolder. The row's type column picks the
 * incoming or outgoing layout, then the date header, time, body, status text and icon, favourite
 * heart and click handlers are filled in. Taps and long presses go to action objects and
 * MessageViewHolder helpers, and attachment images for transportType 1 rows load through
 * ItemBindTask on the thread pool. The adapter's color tints non-received bubbles and countdowns,
 * and its two heart drawables are shared by every holder it creates.
 */
package app.chat.actions

import android.content.Context
import android.database.Cursor
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.ads.ui.ConversationContactCache
import app.ads.ui.DateTimeDialog
import app.mms.db.Message2
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.utils.LeftSwipeRecyclerView
import com.sms.mes.hands.R

/**
 * Rows of one thread: received messages (type 1) on the left, the rest on the right. Scheduled
 * messages (type 6) open the date picker on tap, failed ones (status 64) are resent on tap.
 */
class MessageAdapter(context: Context, val showSender: Boolean) : LeftSwipeRecyclerView.SwipeAdapter(context) {

    /**
     * Returned as-is by recipient(); an empty Contact until something assigns it.
     */
    var contact = ConversationContactCache.Contact()
    /**
     * Read at bind time, so a new value shows only on rows bound after the change.
     */
    var color = 0
    /**
     * mutate() gives these drawables their own state, so nothing done to them here reaches other
     * users of the same resource. iconLeft is shown for non-favourites and iconRight for
     * favourites.
     */
    val iconLeft: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_heart_gray)!!.mutate()
    val iconRight: Drawable = ContextCompat.getDrawable(context, R.drawable.favourites_heart)!!.mutate()

    fun recipient(): ConversationContactCache.Contact = contact

    /**
     * The lambda's return value is ignored; only the call matters.
     */
    fun bindMediaView(view: ImageView, onClick: () -> Unit?) {
        view.visibility = View.VISIBLE
        view.setOnClickListener { onClick() }
    }

    override fun getItemViewType(position: Int): Int {
        // With no cursor, or a position the cursor cannot reach, the row falls back to view type
        // 0, the outgoing layout.
        val cursor = cursor ?: return 0
        return if (cursor.moveToPosition(position) && cursor.getInt(cursor.getColumnIndex("type")) == 1) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
                if (viewType == 1) R.layout.list_item_message_in else R.layout.list_item_message_out, parent, false)
        return MessageViewHolder(view, showSender, iconLeft, iconRight)
    }

    override fun bindView(holder: MessageViewHolder, cursor: Cursor) {
        val msg = Message2(cursor)
        val context = holder.itemView.context
        // The date header shows above the first message of each day.
        val position = cursor.position
        // On the first row moveToPrevious fails, so previous stays 0 and the header always shows.
        // Example: rows at 23:50 and 00:10 the next day format to different dates, so the second
        // row gets a header.
        val previous = if (cursor.moveToPrevious()) Message2(cursor).date else 0L
        // Puts the cursor back on the row being bound, since moveToPrevious moved it.
        cursor.moveToPosition(position)
        val date = MessageViewHolder.dateFormat.format(msg.date)
        holder.dateView.text = date
        holder.dateView.visibility = if (previous == 0L || MessageViewHolder.dateFormat.format(previous) != date) View.VISIBLE else View.GONE
        holder.timeView.text = MessageViewHolder.timeFormat.format(msg.date)
        holder.messageView.text = msg.body
        // Only a transportType 1 row with a null or empty body hides the text view. Every other
        // row keeps it, even when it is empty.
        holder.messageView.visibility = if (msg.body.isNullOrEmpty() && msg.transportType == 1) View.GONE else View.VISIBLE
        if (msg.type != 1) holder.messageView.background?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        holder.avatarView?.visibility = if (showSender) View.VISIBLE else View.GONE
        // Order decides overlaps: a type 6 row reads as pending even when its status is 64. Failed
        // covers status 64 or type 5, and status 32 reads as sending.
        holder.statusView?.text = when {
            msg.type == 6 -> context.getString(R.string.chat_message_statusPending)
            msg.status == 64 || msg.type == 5 -> context.getString(R.string.chat_message_statusFailed)
            msg.status == 32 -> context.getString(R.string.chat_message_statusSending)
            else -> ""
        }
        // Uses the same failed test as the status text and the click handler.
        holder.statusIcon?.visibility = if (msg.status == 64 || msg.type == 5) View.VISIBLE else View.GONE
        holder.favouriteButton.setImageDrawable(if (msg.favourite) iconRight else iconLeft)
        holder.favouriteButton.setOnClickListener { MessageViewHolder.toggleFavourite(holder, msg) }
        holder.itemView.setOnLongClickListener { MessageViewHolder.showMessageMenu(holder, msg) }
        holder.itemView.setOnClickListener {
            // The same type 6, then failed, order as the status text, so a tap matches what the
            // row shows.
            if (msg.type == 6) {
                DateTimeDialog(context, context.getString(R.string.chat_attach_schedule))
                        .setMinDate(System.currentTimeMillis()).setDateTime(msg.date)
                        .setOnDateTimePicked(DelayedSendAction(holder, msg))
            } else if (msg.status == 64 || msg.type == 5) {
                ResendMessageAction(holder, msg).invoke()
            } else (context as? ChatActivity)?.let {
                // A tap selects the row, showing its time; a second tap clears the selection.
                it.selectedPosition = if (it.selectedPosition == holder.adapterPosition) -1 else holder.adapterPosition
                it.selectionRunnable.run()
            }
        }

        // ItemBindTask binds the image only while the holder still shows this message.
        holder.boundMessageId = msg.messageId
        holder.countdownMessageId = msg.messageId
        holder.countdownColor = color
        // Holders are recycled, so the previous row's attachment part and icon listener are
        // cleared before this row is bound.
        holder.mmsPart = null
        holder.mmsIcon.setOnClickListener(null)
        // INVISIBLE keeps the icon's layout space for transportType 1 rows. Other rows drop it
        // with GONE.
        holder.mmsIcon.visibility = if (msg.transportType == 1) View.INVISIBLE else View.GONE
        if (msg.transportType == 1) {
            ItemBindTask(holder, msg, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
        holder.bindCountdown(msg)
        holder.onSwipe(swipeOffset)
        // Compares the activity's selection with the position saved before the cursor moved. The
        // selected row shows its time fully opaque.
        if ((context as? ChatActivity)?.selectedPosition == position) holder.timeView.alpha = 1f
    }
}
