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
    private fun sendAndReport(result: Int): Int {
        val app = Phone.install() as App
        val threadId = Provider.getThreadIdForNumber(app, "+15550001111")
        val uri = SendSmsTask(app, threadId, "+15550001111", "See you at noon", -1).doInBackground()!!

        val sent = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams
        assertEquals(listOf("+15550001111", "See you at noon"), listOf(sent.destinationAddress, sent.parts.joinToString("")))
        sent.sentIntents.last().send(app, result, null)
        shadowOf(Looper.getMainLooper()).idle()
        return app.contentResolver.query(uri, null, null, null, null)!!.use { it.moveToNext(); Message2(it) }
            .also { assertEquals(threadId to 2, it.threadId to it.type) }.status
    }

    @Test
    fun sentSmsIsMarkedSent() = assertEquals(0, sendAndReport(Activity.RESULT_OK))

    @Test
    fun failedSmsIsMarkedFailed() = assertEquals(64, sendAndReport(SmsManager.RESULT_ERROR_GENERIC_FAILURE))
}
