/*
 * Opens the detail screen for a bound MMS row. A vCard part sends its bytes, as a string, to
 * MmsContactActivity; anything else sends the message id and the recipient's number to
 * MmsDetailActivity.
 */
package app.chat.actions

import android.content.Intent
import app.mms.db.Message2
import com.soltetix.messenger.chat.MmsContactActivity
import com.soltetix.messenger.chat.MmsDetailActivity

/**
 * It can be passed wherever a () -> Unit handler is taken, and it reads the holder, msg and
 * adapter from the task when invoked.
 */
class MmsDetailLauncher internal constructor(private val task: ItemBindTask) : () -> Unit
{
	override operator fun invoke()
	{
		// A vCard part opens the contact screen instead of the image screen.
		task.holder.mmsPart?.takeIf { Message2.Media.isVcard(it.mimeType) }?.let {
			task.holder.itemView.context.startActivity(Intent(task.holder.itemView.context, MmsContactActivity::class.java)
					.putExtra("com.soltetix.messenger.chat.EXTRA_VCARD", String(it.data)))
			return
		}
		task.holder.itemView.context
				.startActivity(Intent(task.holder.itemView.context, MmsDetailActivity::class.java)
						.putExtra("com.soltetix.messenger.chat.MmsDetailActivity.MESSAGE_ID", task.msg.messageId)
						.putExtra("com.soltetix.messenger.chat.MmsDetailActivity.EXTRA_NUMBER", task.adapter.recipient().number))
	}

}
