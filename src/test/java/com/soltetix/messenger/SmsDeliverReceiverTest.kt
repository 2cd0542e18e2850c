/*
 * Delivers SMS from one number and checks the stored message and the notification with id 30.
 * deliver hands the SMS to the fake phone, then runs the notification service through notify.
 * notify waits until the service is asked to start, runs it with that intent and waits until it
 * stops itself. The tests cover a plain delivery, a muted chat, and two messages that leave the
 * notification after the chat is opened.
 */
package com.soltetix.messenger

import device.Phone
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.core.app.NotificationCompat
import app.mms.db.Message2
import com.soltetix.messenger.db.MessagingStores
import com.soltetix.messenger.db.Provider
import com.sms.mes.hands.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SmsDeliverReceiverTest {
    @Test
    fun deliveredSmsLandsInItsThreadAndIsNotified() {
        val app = Phone.install() as App
        deliver(app, "Hello there")

        val threadId = Provider.getThreadIdForNumber(app, "+15551234567")
        // The thread holds only the delivered message, so its first row is read.
        val message = app.contentResolver.query(ContentUris.withAppendedId(Provider.threadUri, threadId), null, null, null, null)!!
            .use { it.moveToNext(); Message2(it) }
        // Type 1 is the value stored for this received SMS.
        assertEquals(listOf("+15551234567", "Hello there", 1), listOf(message.address, message.body, message.type))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("Hello there", notifications.getNotification(30).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    /** An SMS from +15551234567 delivered and its notification service run to its end. */
    private fun deliver(app: App, text: String) {
        Phone.deliverSms("+15551234567", text, System.currentTimeMillis())
        notify(app)
    }

    private fun notify(app: App) {
        var notify: Intent? = null
        MessagingStores.waitFor { MessagingStores.startedService(NotificationService::class.java)?.also { notify = it } != null }
        // The service is built with the intent that was captured, so it gets the same extras as
        // the real start.
        val service = Robolectric.buildService(NotificationService::class.java, notify).create().startCommand(0, 1).get()
        MessagingStores.waitFor { shadowOf(service).isStoppedBySelf }
    }

    /**
     * The chat class comes from app.chatActivityClass, not from a fixed activity class.
     */
    private fun chat(app: App) = Robolectric.buildActivity(app.chatActivityClass, Intent(app, app.chatActivityClass).setData(Uri.parse("smsto:+15551234567"))).setup().get()

    @Test
    fun smsOfAMutedChatPostsNoNotification() {
        val app = Phone.install() as App
        val chat = chat(app)
        chat.findViewById<View>(R.id.button_options).performClick()
        // Mute sits in the options popup, so the menu is opened first.
        chat.menu!!.contentView.findViewById<View>(R.id.button_mute).performClick()
        deliver(app, "Hello there")
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(30))
    }

    @Test
    fun openingTheChatTakesItsReadMessagesOutOfTheNotification() {
        val app = Phone.install() as App
        deliver(app, "One")
        // The phone dates each SMS as it stores it; the next comes a second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        deliver(app, "Two")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Both messages appear in one MessagingStyle notification, in order of arrival.
        assertEquals(listOf("One", "Two"), NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notifications.getNotification(30))!!.messages.map { it.text.toString() })
        chat(app)
        // Opening the chat asks for the notification service again, and running it leaves no
        // notification 30.
        notify(app)
        assertNull(notifications.getNotification(30))
    }
}
