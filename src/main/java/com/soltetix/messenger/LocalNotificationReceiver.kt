/*
 * Schedules local reminder notifications with exact alarms and shows them when the alarms fire.
 * The scheduler methods put id, title, text and background into a broadcast intent whose
 * PendingIntent request code is the id, so scheduling the same id again replaces the pending
 * alarm. onReceive rebuilds the notification from those extras with a custom layout that opens
 * SplashActivity. Id 11 is the sale offer one hour after the first start. Id 12 is the morning
 * sticker reminder, which schedules the next morning each time it fires.
 */
package com.soltetix.messenger

import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.sms.mes.hands.R
import java.util.Calendar
import java.util.Date

class LocalNotificationReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val id = intent.getIntExtra("id", 0)
    val title = intent.getStringExtra("title")
    val text = intent.getStringExtra("text")
    val backgroundId = intent.getIntExtra("background", R.drawable.notification_bg1)
    // An intent without an "id" extra reads 0 and is ignored.
    if (id > 0) {
      // The next morning is scheduled before today's check, so the chain continues on days when no
      // sticker is shown, as long as scheduleMorningNotification's own conditions hold.
      if (id == 12) {
        scheduleMorningNotification(context)
        if (!App.from(context).stickerManager.shouldShowStickerToday()) {
          return
        }
      }

      val notificationManager = NotificationManagerCompat.from(context)

      val builder = NotificationCompat.Builder(context, "reminder")
      builder.setSmallIcon(R.drawable.ic_notification)
      builder.setColor(ContextCompat.getColor(context, R.color.primary))
      // Content.
      builder.setContentTitle(title)
      builder.setContentText(text)
      // Style.
      builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
      builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
      builder.setDefaults(Notification.DEFAULT_ALL)
      // The request code is the notification id, so each id keeps its own PendingIntent, and the
      // extras tell SplashActivity which notification opened it.
      builder.setContentIntent(PendingIntent.getActivity(context, id, Intent(context, SplashActivity::class.java)
          .putExtra("com.soltetix.messenger.EXTRA_FORCE_SHOW_AD", true)
          .putExtra("com.soltetix.messenger.EXTRA_LOCAL_NOTIFICATION_ID", id)
          , PendingIntent.FLAG_UPDATE_CURRENT))
      builder.setAutoCancel(true)

      val remoteViews = RemoteViews(context.packageName, R.layout.notification_local)
      remoteViews.setInt(R.id.layout_root, "setBackgroundResource", backgroundId)

      remoteViews.setTextViewText(R.id.textView_title, title)
      val textColor = 0xFFBC00FF.toInt()
      remoteViews.setTextColor(R.id.textView_title, textColor)
      remoteViews.setTextViewText(R.id.textView_text, text)
      remoteViews.setTextColor(R.id.textView_text, textColor)

      builder.setCustomContentView(remoteViews)

      // The posted id is offset by two: 11 is posted as 13 and 12 as 14.
      notificationManager.notify(null, id + 2, builder.build())
    }
  }

  companion object Scheduler {
    /** The first start of the app: the sale offer an hour later. */
    fun onFirstStart(context: Context) = scheduleSaleNotification(context)

    /** Every start: the next morning sticker reminder. */
    fun onAppStart(context: Context) = scheduleMorningNotification(context)

    fun scheduleSaleNotification(context: Context) {
      val calendar = Calendar.getInstance()
      // Adding to Calendar.HOUR moves the time one hour ahead of now.
      calendar.add(Calendar.HOUR, 1)

      val title = context.getString(R.string.app_name)
      val text = "\uD83D\uDC8E ${context.getString(R.string.premium_sale_subtitle)} \uD83C\uDF81"
      scheduleNotification(context, calendar.timeInMillis, 11, title, text, R.drawable.notification_bg1)
    }

    /**
     * When the feature is off or no stickers remain, no alarm is set and the daily chain ends.
     */
    fun scheduleMorningNotification(context: Context) {
      val app = App.from(context)
      if (app.stickerManager.isFeatureEnabled() && app.stickerManager.hasMoreStickers()) {
        val calendar = Calendar.getInstance()

        // 7 * 60 + 45 = 465 minutes after midnight. At 07:44 (464) the alarm is set for 07:45
        // today. At 07:45 (465) or later it moves to tomorrow.
        val timeWindowStart = 7 * 60 + 45
        val timeInMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        if (timeInMinutes >= timeWindowStart) {
          // Show on the next day.
          calendar.add(Calendar.DAY_OF_MONTH, 1)
        }
        // Seconds and milliseconds are zeroed so the trigger is exactly 07:45:00.000.
        calendar.set(Calendar.HOUR_OF_DAY, 7)
        calendar.set(Calendar.MINUTE, 45)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        val title = context.getString(R.string.app_name)
        val text = "\uD83C\uDF81 ${context.getString(R.string.sticker_dialogTitle)} \uD83D\uDE01"
        scheduleNotification(context, calendar.timeInMillis, 12, title, text, R.drawable.notification_bg2)
      }
    }

    /**
     * The same id with FLAG_UPDATE_CURRENT yields the same PendingIntent with refreshed extras, so
     * the new alarm replaces any pending one for that id. From API 23 the alarm can also fire
     * while the device is idle.
     */
    fun scheduleNotification(context: Context, triggerAtMillis: Long, id: Int, title: String, text: String, backgroundId: Int) {
      App.logDebug("LocalNotificationReceiver.scheduleNotification", "Scheduling alarm local notification for ${Date(triggerAtMillis)}")
      val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      val pendingIntent = PendingIntent.getBroadcast(context, id,
          Intent(context, LocalNotificationReceiver::class.java)
              .putExtra("id", id)
              .putExtra("title", title)
              .putExtra("text", text)
              .putExtra("background", backgroundId)
          , PendingIntent.FLAG_UPDATE_CURRENT)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
      } else {
        @Suppress("DEPRECATION")
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
      }
    }
  }
}
