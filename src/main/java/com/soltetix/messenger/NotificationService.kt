package com.soltetix.messenger

import android.app.IntentService
import android.app.Notification
import android.app.PendingIntent
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import app.core.MessageTextGetter
import app.mms.db.Message2
import com.soltetix.messenger.db.Provider
import com.sms.mes.hands.R

/**
 * ACTION_NOTIFY_MESSAGE with EXTRA_ID (a Provider message id): posts the "sms" channel notification
 * (id 30, the one App.updateBadge clears) for that message, unless its chat is muted. The ids of
 * the messages it shows are kept in prefs.notificationMessageIds until they are read; without an
 * id it only rebuilds the notification from those, silently, or cancels it when none is left.
 * Tapping it opens the newest message's chat above SplashActivity.
 */
class NotificationService : IntentService("NotificationService") {
    override fun onHandleIntent(intent: Intent?) {
        if (intent?.action != ACTION_NOTIFY_MESSAGE) return
        val id = intent.getLongExtra(EXTRA_ID, 0)
        val app = App.from(this)
        val message = find(id)
        // A message of a muted chat is stored and counted, but not notified.
        if (message != null && app.prefs.isChatMuted(message.address ?: "")) return
        if (message != null) app.prefs.notificationMessageIds = app.prefs.notificationMessageIds.apply { add(id) }
        val messages = app.prefs.notificationMessageIds.mapNotNull { find(it) }
        val last = messages.lastOrNull() ?: return NotificationManagerCompat.from(this).cancel(30)
        val style = NotificationCompat.MessagingStyle(Person.Builder().setName(getString(R.string.notification_sms_me)).build())
        messages.forEach { style.addMessage(it.body ?: "", it.date, Person.Builder().setName(nameOf(app, it)).build()) }

        val chat = Intent(this, app.chatActivityClass).setData(Uri.parse("smsto:${last.address}"))
            .putExtra("com.soltetix.messenger.chat.EXTRA_THREAD_ID", last.threadId)
        val builder = NotificationCompat.Builder(this, "sms")
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(this, R.color.primary))
            .setContentTitle(nameOf(app, last))
            .setContentText(style.messages.joinToString("\n", transform = MessageTextGetter))
            .setStyle(style)
            .setNumber(messages.size)
            .setOnlyAlertOnce(message == null)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setDefaults(Notification.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivities(this, 30, arrayOf(Intent(this, SplashActivity::class.java), chat), PendingIntent.FLAG_UPDATE_CURRENT))
        NotificationManagerCompat.from(this).notify(30, builder.build())
    }

    private fun find(id: Long) = contentResolver.query(ContentUris.withAppendedId(Provider.contentUri, id), null, null, null, null)
        ?.use { if (it.moveToNext()) Message2(it) else null }

    private fun nameOf(app: App, message: Message2) = app.conversationContactCache.getContact(message.threadId)?.name ?: message.address

    companion object {
        const val ACTION_NOTIFY_MESSAGE = "com.soltetix.messenger.ACTION_NOTIFY_MESSAGE"
        const val EXTRA_ID = "com.soltetix.messenger.EXTRA_ID"
    }
}
