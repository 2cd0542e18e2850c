/*
 * Each broadcast starts a StoreMmsTask with the received intent and the wake lock passed in at
 * construction. The task runs on AsyncTask's shared thread pool rather than on the main thread.
 */
package app.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.PowerManager
import com.soltetix.messenger.WapDeliverReceiver

class WakeLockReceiver (val wakeLock: PowerManager.WakeLock): BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val task = WapDeliverReceiver.StoreMmsTask(context, wakeLock)
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intent)
    }
}
