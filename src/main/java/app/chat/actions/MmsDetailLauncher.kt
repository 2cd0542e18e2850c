package app.chat.actions

import android.content.Intent
import com.soltetix.messenger.chat.MmsDetailActivity

/**
 * Opens the MMS detail screen for the holder's message, passing its id and the recipient's number.
 */
class MmsDetailLauncher internal constructor(private val holder: ItemBindTask) : kotlin.jvm.functions.Function0<kotlin.Unit?>
{
	override operator fun invoke()
	{
		holder.holder.itemView.context
				.startActivity(Intent(holder.holder.itemView.context, MmsDetailActivity::class.java)
						.putExtra("com.soltetix.messenger.chat.MmsDetailActivity.MESSAGE_ID", holder.msg.messageId)
						.putExtra("com.soltetix.messenger.chat.MmsDetailActivity.EXTRA_NUMBER", holder.animator.recipient().number))
	}

}
