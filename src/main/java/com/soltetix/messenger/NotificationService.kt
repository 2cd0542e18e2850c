package com.soltetix.messenger

import android.app.IntentService
import android.app.Notification
import android.app.PendingIntent
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.mms.db.Message2
import com.soltetix.messenger.db.Provider
import com.sms.mes.hands.R

/**
 * ACTION_NOTIFY_MESSAGE with EXTRA_ID (a Provider message id): posts the "sms" channel notification
 * (id 30, the one App.updateBadge clears) for that message. The ids of the messages it shows are
 * kept in prefs.notificationMessageIds; tapping it opens the message's chat above SplashActivity.
 */
class NotificationService : IntentService("NotificationService") {
    override fun onHandleIntent(intent: Intent?) {
        if (intent?.action != ACTION_NOTIFY_MESSAGE) return
        val id = intent.getLongExtra(EXTRA_ID, 0)
        val message = contentResolver.query(ContentUris.withAppendedId(Provider.contentUri, id), null, null, null, null)
            ?.use { if (it.moveToNext()) Message2(it) else null } ?: return
        val app = App.from(this)
        app.prefs.notificationMessageIds = app.prefs.notificationMessageIds.apply { add(id) }
        val name = app.conversationContactCache.getContact(message.threadId)?.name ?: message.address

        val chat = Intent(this, app.chatActivityClass).setData(Uri.parse("smsto:${message.address}"))
            .putExtra("com.soltetix.messenger.chat.EXTRA_THREAD_ID", message.threadId)
        val builder = NotificationCompat.Builder(this, "sms")
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(this, R.color.primary))
            .setContentTitle(name)
            .setContentText(message.body)
            .setNumber(app.prefs.notificationMessageIds.size)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setDefaults(Notification.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivities(this, 30, arrayOf(Intent(this, SplashActivity::class.java), chat), PendingIntent.FLAG_UPDATE_CURRENT))
        NotificationManagerCompat.from(this).notify(30, builder.build())
    }

    companion object {
        const val ACTION_NOTIFY_MESSAGE = "com.soltetix.messenger.ACTION_NOTIFY_MESSAGE"
        const val EXTRA_ID = "com.soltetix.messenger.EXTRA_ID"
    }
}
