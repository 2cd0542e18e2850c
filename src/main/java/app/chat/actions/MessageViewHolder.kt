/*
 * Drives one chat message row in a swipeable list: it holds the row's views, runs a per-second
 * countdown for secret threads, and shifts margins and fades the time as the row is swiped left.
 * The companion builds the long-press menu and handles liking and the two-stage delete
 * confirmation; confirmed deletes reach the host through MessagesDeletedListener. DeleteHelper
 * removes rows from Provider only while the app is the default SMS app. Otherwise it keeps the ids
 * in pendingIds until resumePendingDelete is called after the default-app request. SaveImageTask
 * writes MMS image bytes into the shared Pictures collection off the main thread.
 */
package app.chat.actions

import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.core.FeatureFlags
import app.core.MessageDialog
import app.mms.db.Message2
import app.ads.ui.TitledDialog
import app.utils.playSound
import com.google.android.material.snackbar.Snackbar
import com.soltetix.messenger.App
import com.soltetix.messenger.chat.FavouriteLikedActivity
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.db.SyncService
import com.soltetix.messenger.emoji.EmojiTextView
import com.soltetix.messenger.utils.LeftSwipeRecyclerView
import com.sms.mes.hands.R
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

class MessageViewHolder(itemView: View, val showSender: Boolean, val heartEmpty: Drawable, val heartFull: Drawable) : LeftSwipeRecyclerView.SwipeViewHolder(itemView)
{
	val dateView: TextView = itemView.findViewById(R.id.textView_date)
	/**
	 * These are nullable because findViewById returns null when the row layout lacks the id;
	 * onSwipe moves margins only when statusIcon exists.
	 */
	val avatarView: ImageView? = itemView.findViewById(R.id.imageView_avatar)
	val timeView: TextView = itemView.findViewById(R.id.textView_time)
	val statusIcon: ImageView? = itemView.findViewById(R.id.imageView_status)
	val statusView: TextView? = itemView.findViewById(R.id.textView_status)
	val messageView: EmojiTextView = itemView.findViewById(R.id.textView_message)
	val mmsIcon: ImageView = itemView.findViewById(R.id.imageView_mms)
	val countdownView: TextView = itemView.findViewById(R.id.textView_countdown)
	val favouriteButton: ImageButton = itemView.findViewById(R.id.imageView_favourite)

	/**
	 * Checked by the callback that bindCountdown posts: pointing it at another message stops the
	 * earlier message's once-a-second rebinding.
	 */
	var countdownMessageId: Long = 0
	var boundMessageId: Long = 0
	var saveTask: AsyncTask<Unit, Unit, Unit>? = null
	var countdownColor = 0
	/**
	 * Read by MmsDetailLauncher to choose between the contact screen and the image screen.
	 */
	var mmsPart: Message2.Media? = null

	/**
	 * Shows the whole seconds left of the 30 s window counted from the start time kept in
	 * secretChat. For example, a start 12.4 s ago leaves 17600 ms, shown as "17". The view is
	 * hidden when no start time exists, when the thread is not secret, or when the time has run
	 * out.
	 */
	fun bindCountdown(msg: Message2)
	{
		val app = App.from(itemView.context)
		val secretChat = app.secretChat
		val start = secretChat.messageTimes?.get(msg.messageId)
		// Time left of the 30 second countdown, in milliseconds
		var remaining = 0L
		if (start != null)
		{
			// Clamps at zero once more than 30 s have passed, so the view hides rather than
			// showing a negative count.
			remaining = Math.max(0L, 30000L - (System.currentTimeMillis() - start))
		}

		if (!secretChat.isSecretThread(msg.threadId) || remaining == 0L)
		{
			countdownView.visibility = View.GONE
			return
		}

		countdownView.visibility = View.VISIBLE
		countdownView.text = (remaining / 1000).toString()
		countdownView.setTextColor(countdownColor)
		// Each tick posts exactly one next tick, so the chain runs until the time is up or the
		// holder is bound to another message.
		countdownView.postDelayed({
			if (this.countdownMessageId == msg.messageId)
			{
				bindCountdown(msg)
			}
		}, 1000)
	}

	/**
	 * A left swipe gives a negative offset, and f is its share of 80dp, clamped to 0..1. At
	 * density 2, an offset of -80px gives f = 0.5, a start margin of 76px, an end margin of 88px
	 * and a time alpha of 0.5.
	 */
	override fun onSwipe(offset: Float)
	{
		// Swipe progress from 0 to 1 over 80dp
		val threshold = 80 * itemView.context.resources.displayMetrics.density
		val f = max(0f, min(1f, -offset / threshold))
		statusIcon?.let {
			var lp = messageView.layoutParams as ConstraintLayout.LayoutParams
			lp.marginStart = (itemView.context.resources.displayMetrics.density * (58 - 40 * f)).toInt()
			lp.marginEnd = (itemView.context.resources.displayMetrics.density * (40 * f + 24)).toInt()
			messageView.layoutParams = lp

			lp = mmsIcon.layoutParams as ConstraintLayout.LayoutParams
			lp.marginStart = (itemView.context.resources.displayMetrics.density * (58 - 40 * f)).toInt()
			lp.marginEnd = (itemView.context.resources.displayMetrics.density * (40 * f + 24)).toInt()
			mmsIcon.layoutParams = lp
		}
		timeView.alpha = f
	}

	companion object
	{
		val timeFormat: DateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
		val dateFormat: DateFormat = DateFormat.getDateInstance(DateFormat.SHORT)
		// Writes the inverted favourite flag to the message's Provider row; msg itself is not
		// changed here. Only a like opens FavouriteLikedActivity without animation and plays the
		// sound when in-app sounds are on. The context must be an Activity for the transition
		// call.
		fun toggleFavourite(viewHolder: MessageViewHolder, msg: Message2)
		{
			val nextValue = if (msg.favourite) 0 else 1
			val cv = ContentValues(1)
			cv.put("favourite", nextValue)
			viewHolder.itemView.context.contentResolver
					.update(ContentUris.withAppendedId(Provider.contentUri, msg.messageId), cv, null, null)
			if (nextValue != 0)
			{
				viewHolder.itemView.context.startActivity(Intent(viewHolder.itemView.context, FavouriteLikedActivity::class.java))
				(viewHolder.itemView.context as Activity).overridePendingTransition(0, 0)
				if (App.from(viewHolder.itemView.context).prefs.isInappSounds())
				{
					viewHolder.itemView.context.playSound(R.raw.kiss)
				}
			}
		}

		// Returns true on both paths. Secret threads get no menu at all. Other threads get a
		// dialog titled with the message's short date and time.
		fun showMessageMenu(viewHolder: MessageViewHolder, msg: Message2): Boolean
		{
			val context: Context = viewHolder.itemView.context
			if (App.from(context).secretChat.isSecretThread(msg.threadId))
			{
				return true
			}

			val dialog = TitledDialog(context, context.getString(R.string.chat_message), DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(msg.date))
			// The heart tint is 0 when the message is already a favourite, and the label switches
			// between like and unlike to match.
			dialog.addButtonWithIconRes(R.drawable.ic_heart_gray, if (msg.favourite) 0 else R.color.heart,
					context.getString(if (msg.favourite) R.string.favourites_unlike else R.string.favourites_like),
					UpdateMessageAction(viewHolder, msg, context))
			// Exactly one of save or copy text is offered: save needs the feature flag and
			// transportType == 1.
			if (FeatureFlags.saveImagesEnabled && msg.transportType == 1)
			{
				dialog.addButton(R.drawable.ic_download, context.getString(R.string.chat_message_save),
						RequestStoragePermissionAction(viewHolder, msg, context))
			}
			else
			{
				dialog.addButton(R.drawable.ic_pencil, context.getString(R.string.chat_message_copyText),
						CopyTextAction(viewHolder, msg, context))

			}
			// The integers 0, 1 and 2 go with the forward, share and delete buttons.
			dialog.addButton(R.drawable.ic_forward, context.getString(R.string.chat_message_forward), MessageActionListener(0, viewHolder, msg, context))
			dialog.addButton(R.drawable.ic_share, context.getString(R.string.chat_message_share), MessageActionListener(1, viewHolder, msg, context))
			dialog.addButton(R.drawable.ic_trash_gray, context.getString(R.string.chat_message_delete), MessageActionListener(2, viewHolder, msg, context))
			dialog.show()
			return true
		}

		// On the first call, with alreadyConfirmed false, it only shows the dialog, whose positive
		// button leads to ConfirmDeleteAction. The host is told only when alreadyConfirmed is
		// true, and nothing happens if the context does not implement MessagesDeletedListener.
		fun confirmDelete(viewHolder: MessageViewHolder, activity: Context, msg: Message2, alreadyConfirmed: Boolean)
		{
			if (!alreadyConfirmed)
			{
				val md = MessageDialog(activity, R.drawable.delete, activity.getString(R.string.chat_message_delete), activity.getString(R.string.chat_message_deleteText))
				md.addPositiveButton(activity.getString(R.string.app_delete), listener = ConfirmDeleteAction(viewHolder, activity, msg))
				md.addNegativeButton(activity.getString(R.string.app_no), listener = NoOpAction)
				md.show()
				return
			}
			if (activity is MessagesDeletedListener)
			{
				activity.onMessagesDeleted(listOf(msg.messageId))
			}
		}
	}


	/**
	 * Holds the view weakly, so the task does not keep a detached row alive. It returns null when
	 * given no media or when the view or its context is gone.
	 */
	class SaveImageTask internal constructor(view: View) : AsyncTask<Message2.Media, Unit, Uri>()
	{
		private val viewRef = WeakReference(view)

		override fun doInBackground(vararg params: Message2.Media): Uri?
		{
			// Only the first media argument is written; any further ones are ignored.
			val first: Message2.Media? = if (params.isEmpty()) null else params[0]
			if (first != null)
			{
				val view = viewRef.get()
				if (view != null)
				{
					val context = view.context
					if (context != null)
					{
						val format = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
						val name = format.format(Date())
						val imageUri: Uri?
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
						{
							val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
							val details = ContentValues()
							details.put(MediaStore.Images.Media.DISPLAY_NAME, name)
							details.put(MediaStore.Images.Media.MIME_TYPE, first.mimeType)
							details.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)

							imageUri = context.contentResolver.insert(collection, details)
							// If insert returns null, no bytes are written and null is returned,
							// so onPostExecute shows no snackbar.
							if (imageUri != null)
							{
								context.contentResolver.openOutputStream(imageUri)?.use { stream ->
									stream.write(first.data)
									stream.flush()
								}
							}
						}
						else
						{
							val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
							val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(first.mimeType)
							val file = File(dir, "$name.${extension}")
							BufferedOutputStream(FileOutputStream(file)).use { stream ->
								stream.write(first.data)
								stream.flush()
							}
							imageUri = Uri.fromFile(file)
						}

						context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(imageUri))
						return imageUri
					}
				}
			}

			return null
		}

		override fun onPostExecute(result: Uri?)
		{
			super.onPostExecute(result)
			val view = this.viewRef.get() ?: return
			if (result != null)
			{
				// The snackbar is anchored on the row's parent view, not on the row itself.
				Snackbar.make(view.parent as View, R.string.chat_message_saved, 0).show()
			}
		}
	}

	interface MessagesDeletedListener
	{
		fun onMessagesDeleted(ids: List<Long>)
	}

	class DeleteHelper
	{

		// Ids kept between the default-SMS-app request and resumePendingDelete; they are set only
		// when the dialog's positive button is pressed.
		var pendingIds: List<Long>? = null

		fun deleteMessages(activity: Activity, msgIds: List<Long>, requestCode: Int)
		{
			// With default-app rights, an indefinite progress snackbar stays up until
			// DeleteMessagesTask dismisses it.
			if (App.from(activity).isDefaultSmsApp)
			{
				val snackbar = Snackbar.make(activity.window.decorView, R.string.chat_message_deleting, Snackbar.LENGTH_INDEFINITE)
				snackbar.show()
				DeleteMessagesTask(msgIds, activity, snackbar).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
				return
			}

			val builder = androidx.appcompat.app.AlertDialog.Builder(activity)
			builder.setTitle(R.string.chat_message_delete)
			builder.setMessage(activity.getString(R.string.defaultSmsApp_text, activity.getString(R.string.app_name)))
			builder.setPositiveButton(R.string.app_next, { _: DialogInterface, _: Int ->

				pendingIds = msgIds
				App.from(activity).requestDefaultSmsApp(activity, requestCode)
			})

			builder.show()
		}

		// Retries a delete that waited for the app to become the default SMS app
		fun resumePendingDelete(activity: Activity)
		{
			val ids = pendingIds
			// Cleared before the check, so a declined request never retries later and the ids are
			// dropped.
			pendingIds = null
			if (ids != null && App.from(activity).isDefaultSmsApp)
			{
				activity.startService(Intent(activity, SyncService::class.java))
				// isDefaultSmsApp was just true, so deleteMessages takes its direct path and the
				// -1 request code is never used.
				deleteMessages(activity, ids, -1)
			}
		}

		// Deletes each id's Provider row one at a time and sums the row counts. For example, three
		// ids with one already gone give 2, which still shows the deleted snackbar; a total of 0
		// only dismisses the progress one.
		class DeleteMessagesTask internal constructor(private val msgIds: List<Long>, private val activity: Activity, private val snackbar: Snackbar) : AsyncTask<Unit, Unit, Int>()
		{

			override fun doInBackground(vararg params: Unit): Int?
			{
				var deletedCount = 0
				for (msgId in msgIds)
				{
					deletedCount += activity.contentResolver.delete(ContentUris.withAppendedId(Provider.contentUri, msgId), null, null)
				}
				return deletedCount
			}

			override fun onPostExecute(deletedCount: Int)
			{
				snackbar.dismiss()
				// The progress snackbar is dismissed in every case; the result message is skipped
				// when the activity is finishing.
				if (!activity.isFinishing && deletedCount > 0)
				{
					Snackbar.make(activity.window.decorView, R.string.chat_message_deleted, Snackbar.LENGTH_LONG).show()
				}
			}
		}
	}


}
