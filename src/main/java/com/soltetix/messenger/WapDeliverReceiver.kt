/*
 * Receives MMS WAP push broadcasts on Lollipop and later and handles them off the main thread,
 * keeping the broadcast alive with goAsync and a partial wake lock. ReceiveMmsTask parses the push
 * PDU. A notification indication is stored in the system inbox and a platform download is started
 * into a FileProvider file, with the result delivered to a one-off broadcast action whose
 * WakeLockReceiver takes over the wake lock. A delivery report marks the app's copy of a sent
 * message. StoreMmsTask reads the filePath and locationUrl extras that this download intent
 * carries, persists the retrieved message, removes the notification row and notifies the UI, then
 * releases its wake lock.
 */
package com.soltetix.messenger

import com.google.android.mms.MmsException
import com.google.android.mms.pdu_alt.DeliveryInd
import com.google.android.mms.pdu_alt.NotificationInd
import com.google.android.mms.pdu_alt.PduHeaders
import com.google.android.mms.pdu_alt.PduParser
import com.google.android.mms.pdu_alt.PduPersister
import com.google.android.mms.pdu_alt.ReadOrigInd
import com.google.android.mms.pdu_alt.RetrieveConf
import com.google.android.mms.util_alt.SqliteWrapper
import app.core.WakeLockReceiver
import app.mms.db.Message2
import app.ads.ui.ImageFiles
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.os.AsyncTask
import android.os.Binder
import android.os.Build
import android.os.PowerManager
import android.provider.Telephony
import android.telephony.SmsManager
import androidx.core.content.FileProvider
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.db.SyncService
import java.io.File
import java.util.UUID

class WapDeliverReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Logs every incoming broadcast, but only the WAP push deliver action with the MMS mime
        // type is processed; anything else returns without calling goAsync, so the broadcast
        // finishes normally.
        App.logDebug("WapDeliverReceiver.onReceive", "${intent.action} ${intent.type}")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            if (intent.action == Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION &&
                    intent.type == "application/vnd.wap.mms-message") {
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                val wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.packageName + ":MMS").apply {
                    // The 60000 ms (60 s) timeout lets the lock release itself even if no later
                    // code releases it.
                    acquire(60000L)
                }
                // The pending result is finished only in ReceiveMmsTask.onPostExecute, so the
                // broadcast stays open while the background work runs.
                val pending = goAsync()
                ReceiveMmsTask(context, pending, wakeLock).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intent)
            }

    }

    @SuppressLint("StaticFieldLeak")
    class ReceiveMmsTask(val context: Context, val pendingResult: BroadcastReceiver.PendingResult, var wakeLock: PowerManager.WakeLock?) : AsyncTask<Intent, Unit, Unit>() {
        override fun doInBackground(vararg params: Intent) {
            App.logDebug("WapDeliverReceiver.ReceiveMms.doInBackground", "receiving a new mms message")
            val intent = params[0]
            // Parses the raw push bytes from the "data" extra. A null result returns before the
            // try block, and onPostExecute still finishes the pending result.
            val pdu = PduParser(intent.getByteArrayExtra("data"), true).parse()
            if (pdu == null) {
                App.logDebug("WapDeliverReceiver.ReceiveMms.doInBackground", "Invalid PUSH data")
                return
            }
            val persister = PduPersister.getPduPersister(context)
            try {
                when (pdu.messageType) {
                    // notification indication: download the message
                    PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND -> {
                        val notifyInd = pdu as NotificationInd
                        // The PDU carries the location as bytes; ISO-8859-1 turns each byte into
                        // exactly one character.
                        val contentLocation = notifyInd.contentLocation?.toString(Charsets.ISO_8859_1)
                        // A notification whose location already exists in the MMS provider is
                        // treated as a duplicate push and is not downloaded again.
                        if (contentLocation != null && hasMessageWithContentLocation(contentLocation)) {
                            App.logDebug("WapDeliverReceiver.ReceiveMms.doInBackground", "Skip downloading duplicate message: ${notifyInd.contentLocation.toString(Charsets.ISO_8859_1)}")
                        } else {
                            // The returned row URI is both the fallback source of the location and
                            // the notificationIndUri extra sent with the download result.
                            val uri = persister.persist(pdu, Telephony.Mms.Inbox.CONTENT_URI, false, false, null, -1)
                            // Prefers the location saved with the persisted row and falls back to
                            // the one parsed from the push; if both are missing, the thrown MmsException is
                            // caught and logged below.
                            val location = getContentLocation(uri) ?: contentLocation ?: throw MmsException("Couldn't find MMS content location")
                            // A random UUID makes each download's action unique. Its receiver
                            // therefore hears only its own result, and FLAG_CANCEL_CURRENT cannot
                            // cancel another download's PendingIntent, even though the request
                            // code is always 0.
                            val action = WapDeliverReceiver::class.java.name + '.' + UUID.randomUUID().toString()
                            // The local copy lets the smart cast to non-null work on the mutable
                            // property.
                            val wakeLock = wakeLock
                            if (wakeLock != null) {
                                // the wake lock is handed over to the receiver of the download result
                                this.wakeLock = null
                                val receiver = WakeLockReceiver(wakeLock)
                                context.applicationContext.registerReceiver(receiver, IntentFilter(action))
                                App.logDebug("WapDeliverReceiver.ReceiveMms.doInBackground", "receiving with system method")
                                // The downloaded PDU is written into this ".dat" file, and its
                                // path travels in the filePath extra so the stored bytes can be
                                // read back later.
                                val file = ImageFiles(context).createImageFile(".dat")
                                val fileUri = FileProvider.getUriForFile(context, "com.sms.messenger.fileprovider", file)
                                val downloadIntent = Intent(action)
                                        .putExtra("filePath", file.path)
                                        .putExtra("locationUrl", location)
                                        .putExtra("triggerPush", true)
                                        .putExtra("notificationIndUri", uri)
                                val callbackIntent = PendingIntent.getBroadcast(context, 0, downloadIntent, PendingIntent.FLAG_CANCEL_CURRENT)

                                // Grants the phone process write access to the file URI so it can
                                // write the downloaded PDU there.
                                context.grantUriPermission("com.android.phone", fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                val manager = SmsManager.getDefault()
                                // Passes null config overrides; the result arrives as a broadcast
                                // of callbackIntent.
                                manager.downloadMultimediaMessage(context, location, fileUri, null, callbackIntent)
                            } else {
                                // Reached when the wake lock was already handed over; the
                                // RuntimeException handler below logs it and no download starts.
                                throw NullPointerException()
                            }
                        }
                    }
                    // delivery report or read report
                    PduHeaders.MESSAGE_TYPE_DELIVERY_IND, PduHeaders.MESSAGE_TYPE_READ_ORIG_IND -> {
                        // Read reports and delivery reports both carry a message id, decoded below
                        // with the same one-byte-per-character charset.
                        val messageId = if (pdu.messageType == PduHeaders.MESSAGE_TYPE_READ_ORIG_IND) {
                            (pdu as ReadOrigInd).messageId
                        } else {
                            (pdu as DeliveryInd).messageId
                        }.toString(Charsets.ISO_8859_1)

                        // Only reports matching a row of type MESSAGE_TYPE_SEND_REQ, that is a
                        // message sent from this device, are handled; -1 means no such row.
                        if (getThreadIdByMessageId(messageId) != -1L) {
                            // Read reports pass the check above but change nothing; only a
                            // DeliveryInd whose status is STATUS_RETRIEVED updates a row.
                            if (pdu is DeliveryInd) {
                                if (pdu.status == PduHeaders.STATUS_RETRIEVED) {
                                    val id = getIdByMessageId(messageId)
                                    if (id != null) {
                                        val message = Provider.findBySystemId(context, 1, id)
                                        if (message != null) {
                                            val values = ContentValues(1)
                                            values.put("status", 2048)
                                            // Writes the status into the app's own provider row,
                                            // found through the system MMS _ID, not into the
                                            // system MMS table.
                                            context.contentResolver.update(ContentUris.withAppendedId(Provider.contentUri, message.messageId), values, null, null)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else -> {
                        App.logDebug("WapDeliverReceiver.ReceiveMms.doInBackground", "Received unrecognized PDU type=" + pdu.messageType)
                    }
                }
            } catch (e: MmsException) {
                App.logError("WapDeliverReceiver.ReceiveMms.doInBackground", e)
            } catch (e: RuntimeException) {
                App.logError("WapDeliverReceiver.ReceiveMms.doInBackground", e)
            } finally {
                // Releases the lock only if this task still owns it and it has not already timed
                // out.
                wakeLock?.run {
                    if (isHeld) 
                        release()
                }
            }
            App.logDebug("WapDeliverReceiver.ReceiveMms.doInBackground", "PUSH Intent processed.")
        }

        override fun onPostExecute(result: Unit?) {
            // Runs on the main thread after doInBackground, ending the goAsync window opened in
            // onReceive.
            pendingResult.finish()
        }

        fun getIdByMessageId(messageId: String): Long? {
            // The loop body returns on its first pass, so this yields the _ID of the first
            // matching row; an empty or null cursor gives null.
            SqliteWrapper.query(context, context.contentResolver, Telephony.Mms.CONTENT_URI, arrayOf(Telephony.BaseMmsColumns._ID), "${Telephony.BaseMmsColumns.MESSAGE_ID} = ?", arrayOf(messageId), null)?.use { cursor ->
                while (cursor.moveToFirst()) {
                    return cursor.getLong(cursor.getColumnIndex(Telephony.BaseMmsColumns._ID))
                }
            }
            return null
        }

        fun getThreadIdByMessageId(messageId: String): Long {
            // Matches only outgoing send requests with this message id and returns the first
            // thread id, or -1 when none match.
            SqliteWrapper.query(context, context.contentResolver, Telephony.Mms.CONTENT_URI, arrayOf(Telephony.BaseMmsColumns.THREAD_ID),
                    "${Telephony.BaseMmsColumns.MESSAGE_ID}=? AND ${Telephony.BaseMmsColumns.MESSAGE_TYPE}=${PduHeaders.MESSAGE_TYPE_SEND_REQ}", arrayOf(messageId), null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    return cursor.getLong(0)
                }
            }
            return -1
        }

        fun getContentLocation(uri: Uri): String? {
            // Reads the location stored in the just-persisted notification row. LOCKED is
            // requested but only column 0 is read; no row or a null cursor gives null.
            SqliteWrapper.query(context, context.contentResolver, uri, arrayOf(Telephony.BaseMmsColumns.CONTENT_LOCATION, Telephony.Mms.LOCKED), null, null, null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    return cursor.getString(0)
                }
            }
            return null
        }

        fun hasMessageWithContentLocation(contentLocation: String): Boolean {
            // Any matching row counts; a null cursor is treated as no match.
            SqliteWrapper.query(context, context.contentResolver, Telephony.Mms.CONTENT_URI, arrayOf(Telephony.BaseMmsColumns._ID), "${Telephony.BaseMmsColumns.CONTENT_LOCATION} = ?", arrayOf(contentLocation), null)?.use { cursor ->
                return cursor.count > 0
            }
            return false
        }
    }

    @SuppressLint("StaticFieldLeak")
    class StoreMmsTask(val context: Context, val wakeLock: PowerManager.WakeLock) : AsyncTask<Intent, Unit, Message2?>() {

        /**
         * Set to the retrieved message's transaction id once the download is stored; onPostExecute
         * then starts WapNotifyRespTask with it.
         */
        var responseData: ByteArray? = null

        override fun doInBackground(vararg params: Intent): Message2? {
            val intent = params[0]
            // The file is deleted right after reading, so the downloaded bytes exist only in
            // memory from here on.
            val file = File(intent.getStringExtra("filePath"))
            val response = if (file.exists()) file.readBytes() else ByteArray(0)
            file.delete()
            val locationUrl = intent.getStringExtra("locationUrl")
            // An empty or missing file counts as a failed download: RETRIEVE_STATUS 255 is written
            // to the notification rows with this location, and the notification is kept.
            if (response.isEmpty()) {
                App.logDebug("WapDeliverReceiver.StoreDownloadedMms.doInBackground", "empty response")
                val values = ContentValues(1)
                values.put(Telephony.BaseMmsColumns.RETRIEVE_STATUS, 255)
                SqliteWrapper.update(context, context.contentResolver, Telephony.Mms.CONTENT_URI, values,
                        "${Telephony.BaseMmsColumns.MESSAGE_TYPE}=? AND ${Telephony.BaseMmsColumns.CONTENT_LOCATION} =?",
                        arrayOf(PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND.toString(), locationUrl))
                return null
            }

            // Provider calls run with this process's identity until restoreCallingIdentity in the
            // finally block.
            val token = Binder.clearCallingIdentity()
            try {
                val pdu = PduParser(response, true).parse()
                if (pdu == null || pdu !is RetrieveConf) {
                    App.logDebug("WapDeliverReceiver.StoreDownloadedMms.doInBackground", "invalid parsed PDU")
                    // A PDU that is not a RetrieveConf is recorded as a permanent protocol error
                    // in the pending-message queue. A missing locationUrl throws here and is
                    // caught by the RuntimeException handler.
                    markPendingMessageError(locationUrl!!, Telephony.MmsSms.ERR_TYPE_MMS_PROTO_PERMANENT)
                    return null
                }
                val persister = PduPersister.getPduPersister(context)
                val messageUri = persister.persist(pdu, Telephony.Mms.Inbox.CONTENT_URI, true, false, null, -1)
                        ?: run {
                            App.logDebug("WapDeliverReceiver.StoreDownloadedMms.doInBackground", "can not persist message")
                            return null
                        }
                val values = ContentValues()
                // DATE is stored in seconds, so for example 1_234_567_890 ms becomes 1_234_567 s.
                values.put(Telephony.Mms.DATE, System.currentTimeMillis() / 1000L)
                values.put(Telephony.Mms.READ, 0)
                values.put(Telephony.Mms.SEEN, 0)
                val rows = SqliteWrapper.update(context, context.contentResolver, messageUri, values, null, null)
                // A failed update is only logged; the message is still kept and processed.
                if (rows != 1) {
                    App.logDebug("WapDeliverReceiver.StoreDownloadedMms.doInBackground", "can not update message")
                }
                // remove the notification indication the download was started from
                SqliteWrapper.delete(context, context.contentResolver, Telephony.Mms.CONTENT_URI,
                    "${Telephony.BaseMmsColumns.MESSAGE_TYPE}=? AND ${Telephony.BaseMmsColumns.CONTENT_LOCATION} =?",
                    arrayOf(PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND.toString(), locationUrl))

                responseData = (pdu as RetrieveConf).transactionId

                // Stays 0 if the persisted row cannot be read back, and 0 is then passed to
                // syncThread.
                var thread = 0L
                context.contentResolver.query(messageUri, arrayOf(Telephony.BaseMmsColumns.THREAD_ID), null, null, null)?.use { cursor ->
                    if (cursor.moveToNext()) {
                        thread = cursor.getLong(0)
                    }
                }
                SyncService.syncThread(context, thread)
                val systemId = messageUri.lastPathSegment
                // The system id is the last URI segment, so a URI ending in /57 is looked up as
                // 57.
                val message = Provider.findBySystemId(context, 1, systemId!!.toLong())
                if (message != null) {
                    val prefs = App.from(context).prefs
                    // For a blocked sender only the app's provider row is deleted and null is
                    // returned, so no notification is shown. responseData is already set, so the
                    // notify response is still sent.
                    if (prefs.isChatBlocked(message.address ?: "")) {
                        App.logDebug("WapDeliverReceiver.StoreDownloadedMms.doInBackground", "Deleting MMS received from blocked number ${message.address}")
                        context.contentResolver.delete(ContentUris.withAppendedId(Provider.contentUri, message.messageId), null, null)
                        return null
                    }
                }
                return message
            } catch (e: MmsException) {
                App.logError("WapDeliverReceiver.StoreDownloadedMms.doInBackground", e)
            } catch (e: SQLiteException) {
                App.logError("WapDeliverReceiver.StoreDownloadedMms.doInBackground", e)
            } catch (e: RuntimeException) {
                App.logError("WapDeliverReceiver.StoreDownloadedMms.doInBackground", e)
            } finally {
                Binder.restoreCallingIdentity(token)
            }
            // Reached only after one of the handlers above logged an exception.
            return null
        }

        /**
         * Finds the first MMS row with this location and updates the pending-message entry for it,
         * but only when exactly one such entry exists; with no row or several entries, nothing
         * changes.
         */
        fun markPendingMessageError(location: String, error: Int) {
            var id: Long? = null
            val mm = SqliteWrapper.query(context, context.contentResolver, Telephony.Mms.CONTENT_URI, arrayOf(Telephony.BaseMmsColumns._ID), "${Telephony.BaseMmsColumns.CONTENT_LOCATION} = ?", arrayOf(location), null)
            mm?.use { cursor ->
                if (cursor.moveToFirst()) {
                    id=cursor.getLong(cursor.getColumnIndex(Telephony.BaseMmsColumns._ID))
                }
            }
            if (id != null) {
                val uri = Telephony.MmsSms.PendingMessages.CONTENT_URI.buildUpon().appendQueryParameter("protocol", "mms").appendQueryParameter("message", id.toString()).build()
                val pm = SqliteWrapper.query(context, context.contentResolver, uri, null, null, null, null)
                pm?.use { cursor ->
                    if (cursor.count == 1 && cursor.moveToFirst()) {
                        val values = ContentValues()
                        values.put(Telephony.MmsSms.PendingMessages.ERROR_TYPE, error)
                        val rowId = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.MmsSms.PendingMessages._ID))

                        SqliteWrapper.update(context, context.contentResolver, Telephony.MmsSms.PendingMessages.CONTENT_URI, values,
                                "${Telephony.MmsSms.PendingMessages._ID}=$rowId", null)
                    }
                }
            }
        }

        override fun onPostExecute(message: Message2?) {
            // The notify response is sent whenever a transaction id was stored, including for
            // blocked senders whose message returned null.
            responseData?.let { WapNotifyRespTask(context, it).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) }
            message?.let {
                App.logAnalyticsEvent(context, App.AnalyticsEvent.MmsReceived)
                // The notification service and the local broadcast run only when a stored,
                // non-blocked message is returned.
                context.startService(Intent(context, NotificationService::class.java).setAction("com.soltetix.messenger.ACTION_NOTIFY_MESSAGE").putExtra("com.soltetix.messenger.EXTRA_ID", it.messageId))
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("com.soltetix.messenger.ACTION_MMS_RECEIVED").putExtra("thread_id", it.threadId))
            }
            // The wake lock is released on every path, because onPostExecute runs whether
            // doInBackground returned a message or null.
            if (wakeLock.isHeld) {
                wakeLock.release()
            }
        }
    }
}
