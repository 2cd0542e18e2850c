/*
 * Sends one SMS with SendSmsTask, then plays the carrier's sent reports by firing the
 * PendingIntent that the shadow SmsManager captured, and reads the stored row back after each
 * report. The row must stay in its thread with type 2, the sent box in Telephony's SMS columns,
 * while only its status changes.
 */
package com.soltetix.messenger.chat

import device.Phone
import com.soltetix.messenger.App
import android.app.Activity
import android.os.Looper
import android.telephony.SmsManager
import app.mms.db.Message2
import com.soltetix.messenger.db.Provider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SendSmsTaskTest {
    @Test
    fun theCarriersReportMarksTheSmsFailedOrSent() {
        val app = Phone.install() as App
        val threadId = Provider.getThreadIdForNumber(app, "+15550001111")
        // doInBackground is called straight on the test thread, so the send is finished when it
        // returns the Uri of the stored row.
        val uri = SendSmsTask(app, threadId, "+15550001111", "See you at noon", -1).doInBackground()!!

        val sent = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams
        assertEquals(listOf("+15550001111", "See you at noon"), listOf(sent.destinationAddress, sent.parts.joinToString("")))
        // The row starts pending (32); each report sets its status: 64 failed, 0 sent.
        fun report(result: Int): Int {
            sent.sentIntents.last().send(app, result, null)
            // The report's receiver runs on the main looper, so the looper is idled before the
            // query; without this the query reads the old status.
            shadowOf(Looper.getMainLooper()).idle()
            return app.contentResolver.query(uri, null, null, null, null)!!.use { it.moveToNext(); Message2(it) }
                .also { assertEquals(threadId to 2, it.threadId to it.type) }.status
        }
        // A failure comes first and success second, so the same row must move from failed to sent.
        assertEquals(64, report(SmsManager.RESULT_ERROR_GENERIC_FAILURE))
        assertEquals(0, report(Activity.RESULT_OK))
    }
}
