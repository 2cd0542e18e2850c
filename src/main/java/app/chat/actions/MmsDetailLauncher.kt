package app.chat.actions

import android.content.Intent
import app.mms.db.Message2
import com.soltetix.messenger.chat.MmsContactActivity
import com.soltetix.messenger.chat.MmsDetailActivity

/**
 * Opens the MMS detail screen for the holder's message, passing its id and the recipient's number.
 */
class MmsDetailLauncher internal constructor(private val holder: ItemBindTask) : kotlin.jvm.functions.Function0<kotlin.Unit?>
{
	override operator fun invoke()
	{
		// A vCard part opens the contact screen instead of the image screen.
		holder.holder.mmsPart?.takeIf { Message2.Media.isVcard(it.mimeType) }?.let {
			holder.holder.itemView.context.startActivity(Intent(holder.holder.itemView.context, MmsContactActivity::class.java)
					.putExtra("com.soltetix.messenger.chat.EXTRA_VCARD", String(it.data)))
			return
		}
		holder.holder.itemView.context
				.startActivity(Intent(holder.holder.itemView.context, MmsDetailActivity::class.java)
						.putExtra("com.soltetix.messenger.chat.MmsDetailActivity.MESSAGE_ID", holder.msg.messageId)
						.putExtra("com.soltetix.messenger.chat.MmsDetailActivity.EXTRA_NUMBER", holder.animator.recipient().number))
	}

}
