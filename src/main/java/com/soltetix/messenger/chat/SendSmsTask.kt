/*
 * Sends a text as a multipart SMS and records its status in the app's Provider. For a new message
 * doInBackground inserts a pending sent row; when built from a Message2 it reuses that existing
 * row. It then splits the text, attaches one sent intent and, if enabled, one delivery intent per
 * part, and hands them to SmsManager. MessageSentReceiver and MessageDeliveredReceiver later
 * update that row through the uri carried as intent data.
 */
package com.soltetix.messenger.chat

import app.mms.db.Message2
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SmsMessage
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.soltetix.messenger.App
import com.soltetix.messenger.db.Provider
import java.lang.ref.WeakReference

class SendSmsTask : AsyncTask<Unit, Unit, Uri?> {

    private val contextRef: WeakReference<Context>
    private val threadId: Long
    private val number: String
    private val message: String
    private val subscriptionId: Int
    /**
     * Zero means no stored row yet, so doInBackground inserts one; the Message2 constructor sets
     * it to resend an existing row.
     */
    var messageId: Long = 0

    constructor(context: Context, threadId: Long, number: String, message: String, subscriptionId: Int) {
        this.contextRef = WeakReference(context)
        this.threadId = threadId
        this.number = number
        this.message = message
        this.subscriptionId = subscriptionId
    }

    constructor(context: Context, m: Message2) {
        this.contextRef = WeakReference(context)
        this.threadId = m.threadId
        // A null address or body becomes an empty string.
        this.number = m.address ?: ""
        this.message = m.body ?: ""
        this.subscriptionId = m.subId
        this.messageId = m.messageId
    }

    public override fun doInBackground(vararg params: Unit): Uri? {
        // A collected context cancels the task with a null result.
        val context = contextRef.get()?.applicationContext ?: run {
            cancel(false)
            return null
        }

        // Write outgoing message
        val messageUri: Uri?
        if (messageId != 0L) {
            messageUri = ContentUris.withAppendedId(Provider.contentUri, messageId)
        } else {
            val values = ContentValues(10)
            values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT)
            values.put(Telephony.Sms.STATUS, Telephony.Sms.STATUS_PENDING)
            values.put(Telephony.Sms.ADDRESS, number)
            values.put(Telephony.Sms.DATE, System.currentTimeMillis())
            values.put(Telephony.Sms.BODY, message)
            values.put("transport_type", 0)
            values.put(Telephony.Sms.SUBSCRIPTION_ID, subscriptionId)

            val resolver = context.contentResolver
            // Inserting through the thread uri places the row in threadId. If the provider returns
            // null, the intents below carry no data and both receivers skip their update.
            messageUri = resolver.insert(ContentUris.withAppendedId(Provider.threadUri, threadId), values)
        }

        // Send the message
        // Divide into chunks
        val dividedMessages = SmsManager.getDefault().divideMessage(message)
        // An empty split means nothing can be sent, so the task logs, cancels and returns null.
        if (dividedMessages == null || dividedMessages.size == 0) {
            App.logError("ChatActivity.SendSmsTask", Exception("No chunks for message " + message))
            cancel(false)
            return null
        }

        val sendPis = ArrayList<PendingIntent>()
        val deliveryPis = ArrayList<PendingIntent>()
        for (i in dividedMessages.indices) {
            // Every part uses request code 1 and the same intent data, so the platform hands back
            // one shared pending intent per receiver, and each part's result writes the same row's
            // status.
            sendPis.add(PendingIntent.getBroadcast(context, 1,
                    Intent(context, MessageSentReceiver::class.java).setData(messageUri), 0))
            // With delivery reports off, the delivery list stays empty.
            if (App.from(context).prefs.isDeliveryReport()) {
                deliveryPis.add(PendingIntent.getBroadcast(context, 1,
                        Intent(context, MessageDeliveredReceiver::class.java).setData(messageUri), 0))
            }
        }

        // Send the message through SmsManager, using the subscription's manager when one is set
        var manager = SmsManager.getDefault()

        // -1 means no chosen subscription, and per-subscription managers exist only from API 22,
        // so older devices always use the default manager.
        if (subscriptionId != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            manager = SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
        }
        manager.sendMultipartTextMessage(number, null, dividedMessages, sendPis, deliveryPis)

        App.logAnalyticsEvent(context, App.AnalyticsEvent.SmsSent)
        // Sent before any result from the radio arrives; the message text goes along as
        // EXTRA_TEXT.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("com.soltetix.messenger.ACTION_SMS_SENT")
                .putExtra(Intent.EXTRA_TEXT, message))
        messageUri?.let {
            // The row id is the uri's last path segment, and markSent runs only when the uri
            // exists.
            val id = messageUri.lastPathSegment?.toLong()
            if (id != null) {
                App.from(context).secretChat.markSent(threadId, id)
            }
        }
        return messageUri
    }

    class MessageSentReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Update the message status with the send result
            intent.data?.let { messageUri ->
                val values = ContentValues(1)
                // Only RESULT_OK counts as complete; every other result code marks the row failed.
                values.put("status", if (resultCode == Activity.RESULT_OK) {
                    Telephony.Sms.STATUS_COMPLETE
                } else {
                    Telephony.Sms.STATUS_FAILED
                })
                context.contentResolver.update(messageUri, values, null, null)
            }
        }
    }

    class MessageDeliveredReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Mark the message as delivered when a status report arrives
            intent.data?.let { messageUri ->
                intent.extras?.getByteArray("pdu")?.let { pdu ->
                    val format = intent.extras?.getString("format")
                    // The format-aware parser exists from API 23. Older versions, or a broadcast
                    // without the format, parse the pdu without it.
                    val message = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && format != null) {
                        SmsMessage.createFromPdu(pdu, format)
                    } else {
                        SmsMessage.createFromPdu(pdu)
                    }

                    // Only status reports change the row, writing status 2048; any other pdu
                    // leaves it unchanged.
                    if (message.isStatusReportMessage) {
                        val values = ContentValues(1)
                        values.put("status", 2048)
                        context.contentResolver.update(messageUri, values, null, null)
                    }
                }
            }
        }
    }
}
