/*
 * Sends queued SMS messages whose scheduled time has arrived, then arranges to run again for the
 * next one. onStartCommand puts the service in the foreground before IntentService passes the
 * intent to onHandleIntent on a worker thread, and onHandleIntent leaves the foreground at the
 * end. Queued rows are read oldest first. Each due row is deleted and sent synchronously, and the
 * first future row sets an exact wake-up alarm that starts this service again.
 */
package com.soltetix.messenger

import android.app.AlarmManager
import android.app.IntentService
import android.app.PendingIntent
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Telephony
import androidx.core.app.NotificationCompat
import app.mms.db.Message2
import com.soltetix.messenger.chat.SendSmsTask
import com.soltetix.messenger.db.Provider
import com.sms.mes.hands.R

class DelayedSendService : IntentService("DelayedSendService") {
  override fun onHandleIntent(intent: Intent?) {
    // Rows are sorted by ascending date, so once one row is not yet due, every later row is at
    // least as late.
    contentResolver.query(Provider.contentUri, null, "type=?", arrayOf(Telephony.Sms.MESSAGE_TYPE_QUEUED.toString()), "date")?.use { cursor ->
      while (cursor.moveToNext()) {
        val message = Message2(cursor)
        if (message.date <= System.currentTimeMillis()) {
          // The row is deleted before sending, and doInBackground runs directly on this worker
          // thread. A null address or body is passed as an empty string.
          contentResolver.delete(ContentUris.withAppendedId(Provider.contentUri, message.messageId), null, null)
          SendSmsTask(this, message.threadId, message.address ?: "", message.body ?: "", message.subId).doInBackground()
        } else {
          val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
          // From API 26 the alarm starts the service through getForegroundService, which is why
          // onStartCommand calls startForeground. Every branch reuses request code 1 with
          // FLAG_UPDATE_CURRENT, so a new alarm replaces the earlier one.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                message.date,
                PendingIntent.getForegroundService(this, 1, Intent(this, DelayedSendService::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
            )
          } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                message.date,
                PendingIntent.getService(this, 1, Intent(this, DelayedSendService::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
            )
          } else {
            @Suppress("DEPRECATION")
            alarmManager.setExact(
                AlarmManager.RTC_WAKEUP,
                message.date,
                PendingIntent.getService(this, 1, Intent(this, DelayedSendService::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
            )
          }
          // Only the earliest future message needs an alarm, because the next run handles the
          // rest.
          break
        }
      }
    }

    stopForeground(true)
  }

  /**
   * startForeground with id 4 runs before super, which hands the intent to onHandleIntent.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val builder = NotificationCompat.Builder(this, "persistent")
    builder.setSmallIcon(R.drawable.ic_notification)
    builder.setContentTitle(getString(R.string.chat_attach_schedule))
    builder.setContentText(getString(R.string.chat_message_statusPending))
    builder.setPriority(NotificationCompat.PRIORITY_LOW)
    startForeground(4, builder.build())
    return super.onStartCommand(intent, flags, startId)
  }
}
