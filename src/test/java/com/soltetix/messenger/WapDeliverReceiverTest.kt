/*
 * Pushes hand-built MMS PDUs into the app and follows them through the SmsManager shadow and the
 * content provider. The first test broadcasts an M-Notification.ind to WapDeliverReceiver and
 * waits for the download request. It then writes an M-Retrieve.conf into the file named by the
 * download's PendingIntent, fires that intent, and checks the stored row, the message in the
 * sender's thread and the started notification service. The second test runs ReceiveMmsTask
 * directly with a ContextWrapper that records every grantUriPermission call.
 */
package com.soltetix.messenger

import device.Phone
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentUris
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.PowerManager
import android.provider.Telephony
import android.telephony.SmsManager
import app.mms.db.Message2
import com.soltetix.messenger.db.MessagingStores
import com.soltetix.messenger.db.Provider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WapDeliverReceiverTest {
    /**
     * The address keeps its /TYPE=PLMN suffix inside the PDU, while the thread lookup and the
     * asserted message address below use only the number before it.
     */
    private val from = "+15551234567/TYPE=PLMN"

    /** Message type, transaction id "T1", version 1.2 and the sender: the start of both PDUs. */
    private fun pdu(type: Int, rest: ByteArray) = ByteArrayOutputStream().apply {
        // The second byte is the type argument, so both helpers share this header and differ only
        // in that byte and in rest.
        write(byteArrayOf(0x8C.toByte(), type.toByte(), 0x98.toByte(), 'T'.code.toByte(), '1'.code.toByte(), 0, 0x8D.toByte(), 0x92.toByte()))
        // The length byte counts the 0x80 byte, the address and its closing zero: for this
        // 22-character address that is 1 + 22 + 1 = 24.
        write(byteArrayOf(0x89.toByte(), (from.length + 2).toByte(), 0x80.toByte()) + "$from\u0000".toByteArray() + rest)
    }.toByteArray()

    /** M-Notification.ind: class personal, size 4096, expiry in a day, the content location. */
    private fun notificationInd(location: String) = pdu(0x82, byteArrayOf(0x8A.toByte(), 0x80.toByte(), 0x8E.toByte(), 0x02, 0x10, 0x00,
        0x88.toByte(), 0x05, 0x81.toByte(), 0x03, 0x01, 0x51, 0x80.toByte(), 0x83.toByte()) + "$location\u0000".toByteArray())

    /** M-Retrieve.conf: a date and a multipart body of one text/plain part. */
    private fun retrieveConf(text: String) = pdu(0x84, byteArrayOf(0x85.toByte(), 0x04, 0x65, 0x00, 0x00, 0x00,
        0x84.toByte(), 0xA3.toByte(), 0x01, 0x01, text.length.toByte(), 0x83.toByte()) + text.toByteArray())

    @Test
    fun notificationIndIsStoredDownloadedAndTheMessageLandsInItsThread() {
        val app = Phone.install() as App
        val location = "http://mmsc.example/m/1"
        // As the system does, the push goes to the default SMS app's receiver by name.
        app.sendBroadcast(Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setComponent(ComponentName(app, WapDeliverReceiver::class.java))
            .setType("application/vnd.wap.mms-message").putExtra("data", notificationInd(location)))
        val sms = shadowOf(SmsManager.getDefault())
        // Polls until the download request appears, rather than assuming it exists once
        // sendBroadcast returns.
        MessagingStores.waitFor { sms.lastDownloadedMultimediaMessageParams != null }
        assertEquals(location, sms.lastDownloadedMultimediaMessageParams.locationUrl)
        app.contentResolver.query(Telephony.Mms.CONTENT_URI, arrayOf("m_type", "msg_box"), "ct_l=?", arrayOf(location), null)!!.use {
            it.moveToNext()
            // 130 is the 0x82 type byte that the notification was built with.
            assertEquals(130 to 1, it.getInt(0) to it.getInt(1))
        }

        // The carrier's answer, written where the download was asked to go.
        val downloaded = sms.lastDownloadedMultimediaMessageParams.downloadedIntent!!
        // The file path comes from the intent saved in the PendingIntent, under the "filePath"
        // extra.
        File(shadowOf(downloaded).savedIntent.getStringExtra("filePath")!!).writeBytes(retrieveConf("Picture of the cat"))
        downloaded.send()
        MessagingStores.waitFor { sms.lastSentMultimediaMessageParams != null }
        // Looked up by the bare number, and the assertion below also expects the stored address
        // without the suffix.
        val threadId = Provider.getThreadIdForNumber(app, "+15551234567")
        val message = app.contentResolver.query(ContentUris.withAppendedId(Provider.threadUri, threadId), null, null, null, null)!!.use { it.moveToNext(); Message2(it) }
        // Transport type 1 is the value that the MMS rows in the chat tests carry.
        assertEquals(listOf("+15551234567", "Picture of the cat", 1), listOf(message.address, message.body, message.transportType))
        assertEquals(NotificationService.ACTION_NOTIFY_MESSAGE, MessagingStores.startedService(NotificationService::class.java)?.action)
    }

    @Test
    fun theDownloadFileIsWritableByThePhonesMmsService() {
        val app = Phone.install() as App
        val granted = ArrayList<String>()
        // Wraps the app so every grantUriPermission call records its target package and still
        // reaches the app.
        val context = object : ContextWrapper(app) {
            override fun grantUriPermission(toPackage: String, uri: Uri, modeFlags: Int) { granted.add(toPackage); super.grantUriPermission(toPackage, uri, modeFlags) }
        }
        val wakeLock = app.getSystemService(PowerManager::class.java).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "test")
        // An unordered result of an unregistered receiver: finishing it has nothing to answer.
        WapDeliverReceiver.ReceiveMmsTask(context, BroadcastReceiver.PendingResult(0, null, null, 2, false, false, null, 0, 0), wakeLock)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Intent().putExtra("data", notificationInd("http://mmsc.example/m/2")))
        MessagingStores.waitFor { shadowOf(SmsManager.getDefault()).lastDownloadedMultimediaMessageParams != null }
        // Expects exactly one grant, to that package; a second grant or a different package fails
        // the list comparison.
        assertEquals(listOf("com.android.phone"), granted)
    }
}
