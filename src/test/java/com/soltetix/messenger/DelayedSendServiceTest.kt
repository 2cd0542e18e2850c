/*
 * Checks that the delayed-send service sends a scheduled message that is due and keeps one that is
 * not. The service must also leave an alarm at the later message's time. Two type-6 messages go to
 * separate threads, one a second overdue and one an hour ahead, before the service is started
 * once.
 */
package com.soltetix.messenger

import device.Phone
import android.app.AlarmManager
import android.content.ContentUris
import android.content.ContentValues
import android.telephony.SmsManager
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
class DelayedSendServiceTest {
    @Test
    fun dueScheduledMessageIsSentAndTheFutureOneWaits() {
        val app = Phone.install() as App
        val later = System.currentTimeMillis() + 3_600_000
        // A past date makes the first message due at once, and `later` is an hour away.
        for ((number, date) in listOf("+15550002222" to System.currentTimeMillis() - 1000, "+15550003333" to later)) {
            val threadId = Provider.getThreadIdForNumber(app, number)
            app.contentResolver.insert(ContentUris.withAppendedId(Provider.threadUri, threadId), ContentValues().apply {
                put("transport_type", 0); put("type", 6); put("sub_id", -1); put("address", number); put("body", "scheduled for $number"); put("date", date)
            })
        }

        Robolectric.buildService(DelayedSendService::class.java).create().startCommand(0, 1)
        val sms = shadowOf(SmsManager.getDefault())
        // Sending happens asynchronously, so the test waits for the shadow SmsManager to record a
        // multipart send.
        MessagingStores.waitFor { sms.lastSentMultipartTextMessageParams != null }

        assertEquals("+15550002222", sms.lastSentMultipartTextMessageParams.destinationAddress)
        // Only rows still of type 6 are read, so the sent message must have left that type.
        val pending = app.contentResolver.query(Provider.contentUri, null, "type=6", null, null)!!.use { c -> generateSequence { if (c.moveToNext()) Message2(c) else null }.toList() }
        assertEquals(listOf("+15550003333"), pending.map { it.address })
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The service's wake-up for the future message (the app sets other alarms at start too).
        MessagingStores.waitFor { alarms.scheduledAlarms.any { it.triggerAtMs == later } }
    }
}
