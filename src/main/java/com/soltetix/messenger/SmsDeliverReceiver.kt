/*
 * Handles an incoming SMS broadcast: it rebuilds the messages from their PDUs, joins the parts
 * that share a sender into one body, and stores one inbox row per sender in the app's own content
 * provider. Each stored message is then passed to NotificationService by its new row id and
 * announced through a local broadcast that carries its thread id. Senders on the blocked list are
 * skipped.
 */
package com.soltetix.messenger

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Telephony
import android.telephony.SmsMessage
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.ads.ui.PhoneFormatter
import com.soltetix.messenger.db.Provider

@SuppressLint("NewApi")
class SmsDeliverReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val extras = intent.extras ?: return
        val pduList = extras["pdus"] ?: return
        // Keyed by sender so that the parts of a long message are joined in PDU order; a
        // LinkedHashMap keeps senders in the order their first part arrived.
        val messages = LinkedHashMap<String, String>()
        for (element in pduList as Array<*>) {
            val format = intent.extras?.getString("format")
            // From API 23 the format extra tells createFromPdu which encoding the PDU uses; older
            // versions use the one-argument overload.
            val message = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                SmsMessage.createFromPdu(element as ByteArray, format)
            } else {
                @Suppress("DEPRECATION")
                SmsMessage.createFromPdu(element as ByteArray)
            }
            messages[message.originatingAddress] = (messages[message.originatingAddress] ?: "") + message.messageBody
        }
        for ((origAddress, message) in messages) {
            val address = PhoneFormatter.toE164(context, origAddress)
            // Blocking is checked on the E.164 form, while the stored row keeps the address as it
            // was received.
            if (App.from(context).prefs.isChatBlocked(address)) {
                App.logDebug("SmsDeliverReceiver.onReceive", "Ignoring message from blocked number $address")
                continue
            }
            val threadId = Provider.getThreadIdForNumber(context, address)
            val values = ContentValues(10)
            values.put("type", Telephony.Sms.MESSAGE_TYPE_INBOX)
            values.put("address", origAddress)
            values.put("body", message)
            values.put("transport_type", 0)

            intent.extras?.let {
                App.logDebug("SmsDeliverReceiver.onReceive", "Extras keys ${it.keySet().joinToString()}")
                it.keySet().forEach { k ->
                    App.logDebug("SmsDeliverReceiver.onReceive", "Extras $k=${it.get(k)}")
                }
            }

            // The subscription id may arrive as a long under "subscription" or as an int under
            // "subscription_id"; -1 is stored when neither is present.
            var subId = intent.getLongExtra("subscription", -1)
            if (subId == -1L) {
                subId = intent.getIntExtra("subscription_id", -1).toLong()
            }

            values.put("sub_id", subId)
            val destUri = context.contentResolver.insert(ContentUris.withAppendedId(Provider.threadUri, threadId), values)
            if (destUri == null) {
                App.logError("SmsDeliverReceiver.onReceive", Exception("Failed to insert SMS to content provider $origAddress: $message"))
                continue
            }

            App.logAnalyticsEvent(context, App.AnalyticsEvent.SmsReceived)
            // The new row id is read from the last path segment of the returned URI.
            val id = destUri.lastPathSegment?.toLong()
            context.startService(Intent(context, NotificationService::class.java)
                    .setAction("com.soltetix.messenger.ACTION_NOTIFY_MESSAGE")
                    .putExtra("com.soltetix.messenger.EXTRA_ID", id))

            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("com.soltetix.messenger.ACTION_SMS_RECEIVED")
                    .putExtra("thread_id", threadId))
        }
    }
}
