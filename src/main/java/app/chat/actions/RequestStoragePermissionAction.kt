/*
 * Asks for write access to external storage, passing SaveImagesAction as the callback that saves
 * the image. Nothing happens unless the holder's context is a ChatActivity and the holder has a
 * current MMS part.
 */
package app.chat.actions

import android.content.Context
import app.mms.db.Message2
import app.utils.requestPermission
import com.soltetix.messenger.chat.ChatActivity
import com.sms.mes.hands.R

class RequestStoragePermissionAction(val holder: MessageViewHolder, val message: Message2, context: Context) : () -> Unit {

    override fun invoke() {
        (holder.itemView.context as? ChatActivity)?.let { activity ->
            holder.mmsPart?.let {
                // The part is kept on the activity before the request is made.
                activity.pendingMmsPart = it
                requestPermission(activity,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        7,
                        activity.getString(R.string.app_permissionRationale_storage) + " \uD83D\uDE18",
                        SaveImagesAction(this))
            }
        }
    }
}
