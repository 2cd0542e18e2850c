/*
 * Runs SaveImageTask on the thread pool with the parent holder's item view and the first media
 * part of the parent's message.
 */
package app.chat.actions

import android.os.AsyncTask

class SaveImagesAction(private val parent: RequestStoragePermissionAction) : () -> Unit {

    override fun invoke() {
        val task = MessageViewHolder.SaveImageTask(parent.holder.itemView)
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parent.message.media?.first())
    }
}
