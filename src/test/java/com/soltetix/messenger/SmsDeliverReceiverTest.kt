package com.soltetix.messenger

import device.Phone
import device.Pdu
import android.content.ComponentName
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentUris
import android.content.Intent
import android.provider.Telephony
import app.mms.db.Message2
import com.soltetix.messenger.db.MessagingStores
import com.soltetix.messenger.db.Provider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsDeliverReceiverTest {
    @Test
    fun deliveredSmsLandsInItsThreadAndIsNotified() {
        val app = Phone.install() as App
        // As the system does, the broadcast goes to the default SMS app's receiver by name.
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setComponent(ComponentName(app, SmsDeliverReceiver::class.java))
            .putExtra("pdus", arrayOf<Any>(Pdu.deliver("+15551234567", "Hello there", System.currentTimeMillis())))
            .putExtra("format", "3gpp"))
        var notify: Intent? = null
        MessagingStores.waitFor { MessagingStores.startedService(NotificationService::class.java)?.also { notify = it } != null }

        val threadId = Provider.getThreadIdForNumber(app, "+15551234567")
        val message = app.contentResolver.query(ContentUris.withAppendedId(Provider.threadUri, threadId), null, null, null, null)!!
            .use { it.moveToNext(); Message2(it) }
        assertEquals(listOf("+15551234567", "Hello there", 1), listOf(message.address, message.body, message.type))

        assertEquals(NotificationService.ACTION_NOTIFY_MESSAGE, notify!!.action)
        Robolectric.buildService(NotificationService::class.java, notify).create().startCommand(0, 1)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        MessagingStores.waitFor { notifications.getNotification(30) != null }
        assertEquals("Hello there", notifications.getNotification(30).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }
}
