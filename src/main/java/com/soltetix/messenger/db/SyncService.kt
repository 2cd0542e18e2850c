/*
 * Mirrors the system SMS and MMS providers into the app's own "message" table, one conversation
 * thread at a time. onHandleIntent walks the conversations the telephony provider lists and calls
 * syncThread for each. syncThread compares a count and a latest date from the local table against
 * the same figures from the providers. When they differ, it either appends only the newer rows or
 * wipes and reloads the thread, in both cases through insertAll inside one database transaction.
 * All syncThread calls share SYNC_LOCK, and while onHandleIntent runs a local receiver stays
 * registered so that isRunning reports true.
 */
package com.soltetix.messenger.db

import android.app.IntentService
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseLockedException
import android.net.Uri
import android.os.Build
import android.provider.Telephony
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.mms.db.MessageDatabase
import app.mms.db.Message2
import app.ads.ui.PhoneFormatter
import com.soltetix.messenger.App

/**
 * Runs onHandleIntent on IntentService's single worker thread, one intent at a time; the intent's
 * contents are never read.
 */
class SyncService : IntentService("SyncService") {

    init {
        // Asks the system to redeliver the intent if the process dies before onHandleIntent
        // returns, so an interrupted full pass is started again.
        setIntentRedelivery(true)
    }

    companion object {

        /**
         * Returns true when some receiver in this process is registered for the action;
         * onHandleIntent registers one for its whole run.
         */
        @JvmStatic
        fun isRunning(context: Context) =
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(Intent("com.soltetix.messenger.db.ACTION_RUNNING"))

        /**
         * A process-wide monitor held for an entire syncThread call, so calls from different
         * threads cannot interleave the compare, delete and insert steps.
         */
        @JvmField
        val SYNC_LOCK = Any()

        /**
         * Returns how many rows were written to the local table for the thread. It returns 0 when
         * the thread was already current, when threadId is 0, or when the database was locked.
         */
        @JvmStatic
        fun syncThread(context: Context, threadId: Long): Int {
            // Thread id 0 is treated as no thread and is never synced.
            if (threadId == 0L) {
                return 0
            }

            synchronized(SYNC_LOCK) {
                App.logDebug("SyncService.syncThread", "Syncing thread $threadId")

                // Compute cached message count and latest message time for this thread
                val db = MessageDatabase.getInstance(context).database
                // Only rows with transport type 0 (SMS) or 1 (MMS) are counted and replaced, so
                // other transport types in the same thread are left untouched by both sync paths.
                var cachedCount = 0
                var cachedLatestMessageTime = 0L
                db.rawQuery("SELECT COUNT(*) AS _count, MAX(date) AS date "
                        + "FROM message WHERE thread_id=? AND (transport_type=? OR transport_type=?)",
                        arrayOf(threadId.toString(), 0.toString(),
                                1.toString()))?.use { cursor ->
                    if (cursor.moveToNext()) {
                        cachedCount = cursor.getInt(cursor.getColumnIndex("_count"))
                        // Local dates are all in milliseconds because insertAll scales MMS dates
                        // up by 1000 before storing them.
                        cachedLatestMessageTime = cursor.getLong(cursor.getColumnIndex("date"))
                    }
                }
                var systemCount = 0
                var systemLatestMessageTime = 0L
                context.contentResolver.query(Telephony.Sms.CONTENT_URI,
                        arrayOf("COUNT(*) AS _count", "MAX(date) AS date"),
                        "thread_id=?", arrayOf(threadId.toString()), null)?.use { cursor ->
                    if (cursor.moveToNext()) {
                        systemCount += cursor.getInt(0)
                        // SMS dates are in milliseconds; coerceAtLeast keeps the running maximum
                        // non-negative before the MMS value is compared with it.
                        systemLatestMessageTime = cursor.getLong(1).coerceAtLeast(0L)
                    }
                }
                context.contentResolver.query(Telephony.Mms.CONTENT_URI,
                        arrayOf("COUNT(*) AS _count", "MAX(date) AS date"),
                        "thread_id=?", arrayOf(threadId.toString()), null)?.use { cursor ->
                    if (cursor.moveToNext()) {
                        systemCount += cursor.getInt(0)
                        // MMS dates are in seconds, so they are scaled to milliseconds and the
                        // larger maximum wins; e.g. an SMS max of 1_700_000_000_500 and an MMS max
                        // of 1_700_000_001 give 1_700_000_001_000.
                        systemLatestMessageTime = (cursor.getLong(1) * 1000)
                                .coerceAtLeast(systemLatestMessageTime)
                    }
                }

                // Sync only if cached count or latest message time differ from the system's.
                // Incremental sync is used when the new messages account for the difference;
                // otherwise the thread is rebuilt.
                if (cachedCount != systemCount || cachedLatestMessageTime != systemLatestMessageTime) {
                    // Also signals which path ran. It stays 0 if the incremental pass was skipped
                    // or inserted nothing, and that triggers the full rebuild below.
                    var messagesInserted = 0
                    try {
                        // Everything up to setTransactionSuccessful commits together, so an
                        // exception during a rebuild rolls back the delete and leaves the previous
                        // local rows in place.
                        db.beginTransaction()

                        // Incremental sync
                        context.contentResolver.query(Telephony.Sms.CONTENT_URI, null,
                                "thread_id=? AND date>?",
                                arrayOf(threadId.toString(), cachedLatestMessageTime.toString()),
                                "date")?.use { smsCursor ->
                            context.contentResolver.query(Telephony.Mms.CONTENT_URI, null,
                                    "thread_id=? AND date>?",
                                    arrayOf(threadId.toString(),
                                            (cachedLatestMessageTime / 1000).toString()),
                                    "date")?.use { mmsCursor ->
                                if (cachedCount + smsCursor.count + mmsCursor.count == systemCount) {
                                    // Rows are appended only when the newer rows exactly fill the
                                    // count gap; e.g. 40 cached, 3 new SMS and 1 new MMS against
                                    // 44 in the system. The MMS query divides the cached date by
                                    // 1000 because MMS dates are in seconds. A deleted older
                                    // message breaks the equality, and the thread is rebuilt
                                    // instead.
                                    messagesInserted += insertAll(context, db, smsCursor,
                                            0)
                                    messagesInserted += insertAll(context, db, mmsCursor,
                                            1)
                                    App.logDebug("SyncService.syncThread", "Thread $threadId " +
                                            "incrementally synced $messagesInserted msgs")
                                }
                            }
                        }

                        // Full sync if incremental failed
                        if (messagesInserted == 0) {
                            // Clear existing messages
                            db.delete("message", "thread_id=? AND (transport_type=? OR " +
                                    "transport_type=?)", arrayOf(threadId.toString(),
                                    0.toString(),
                                    1.toString()))

                            // Load each message
                            context.contentResolver.query(Telephony.Sms.CONTENT_URI, null,
                                    "thread_id=?", arrayOf(threadId.toString()), "date")
                                    ?.use { cursor ->
                                        messagesInserted += insertAll(context, db, cursor,
                                                0)
                                    }

                            // MMS rows are inserted after all SMS rows, so insertion order is not
                            // chronological across the two types.
                            context.contentResolver.query(Telephony.Mms.CONTENT_URI, null,
                                    "thread_id=?", arrayOf(threadId.toString()), "date")
                                    ?.use { cursor ->
                                        messagesInserted += insertAll(context, db, cursor,
                                                1)
                                    }

                            App.logDebug("SyncService.syncThread", "Thread $threadId " +
                                    "fully synced $messagesInserted msgs")
                        }

                        // Reached only when no exception escaped. The locked-database return or
                        // any other exception leaves the transaction unmarked, so endTransaction
                        // rolls it back.
                        db.setTransactionSuccessful()
                    } catch (e: SQLiteDatabaseLockedException) {
                        // Database locked; this sync is skipped
                        return 0
                    } finally {
                        // Avoids calling endTransaction when no transaction is open, e.g. when
                        // beginTransaction itself threw the locked exception.
                        if (db.inTransaction()) {
                            db.endTransaction()
                        }
                    }

                    // Notify of updates
                    context.contentResolver.notifyChange(Provider.threadsUri, null)
                    // Observers of the thread list and of this thread are notified only after the
                    // commit, and only when a sync ran; the up-to-date and locked paths send
                    // nothing.
                    context.contentResolver.notifyChange(ContentUris.withAppendedId(
                            Provider.threadUri, threadId), null)

                    // Can still be 0 when a rebuild found no provider rows, e.g. a thread removed
                    // from the system, in which case its local rows were just cleared.
                    return messagesInserted
                }

                App.logDebug("SyncService.syncThread", "Thread $threadId up-to-date")
                return 0
            }
        }

        /**
         * Copies every remaining row of a provider cursor into the local table, normalizing SMS
         * (transportType 0) and MMS (1) rows to one column set. It returns the number of
         * successful inserts. The cursor is read from its current position, and syncThread calls
         * this inside its transaction.
         */
        @JvmStatic
        fun insertAll(context: Context, db: SQLiteDatabase, cursor: Cursor,
                      transportType: Int): Int {
            var messagesInserted = 0
            // One ContentValues is reused for every row. Each key is overwritten per row, and
            // because a cursor holds one transport type, the key set stays the same.
            val values = ContentValues(20)
            while (cursor.moveToNext()) {
                // Columns shared by SMS and MMS
                values.put("thread_id", cursor.getLong(
                        cursor.getColumnIndex("thread_id")))
                values.put("transport_type", transportType)
                // Rows without a creator column, and platforms before Lollipop, store an empty
                // string.
                values.put("creator",
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            cursor.getColumnIndex("creator")
                                    .let { if (it != -1) cursor.getString(it) else "" }
                        } else {
                            ""
                        })
                values.put("read",
                        cursor.getInt(cursor.getColumnIndex("read")))
                values.put("system_id", cursor.getLong(
                        cursor.getColumnIndex("_id")))
                // Picks the subscription column: sub_id from Lollipop MR1 on, otherwise sim_id,
                // and -1 when neither exists. For example, on API 21 with a sim_id of 2, the value
                // 2 is stored.
                values.put("sub_id", (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        cursor.getColumnIndex("sub_id")
                    } else {
                        -1
                    })
                        .let { if (it == -1) cursor.getColumnIndex("sim_id") else it }
                        .let { if (it != -1) cursor.getLong(it) else -1L })

                // Normalize messages from telephony database
                if (transportType == 0) {
                    values.put("date", cursor.getLong(
                            cursor.getColumnIndex("date")))
                    values.put("type", cursor.getInt(
                            cursor.getColumnIndex("type")))
                    values.put("address", cursor.getString(
                            cursor.getColumnIndex("address")))
                    values.put("body", cursor.getString(
                            cursor.getColumnIndex("body")))
                    values.put("status", cursor.getInt(
                            cursor.getColumnIndex("status")))
                } else {
                    // MMS dates arrive in seconds and are stored in milliseconds so they compare
                    // with SMS dates.
                    values.put("date", 1000 * cursor.getLong(
                            cursor.getColumnIndex("date")))
                    // The MMS box value fills the same type column as the SMS type; the address
                    // lookup below uses 137 only when this value is 1.
                    values.put("type", cursor.getInt(
                            cursor.getColumnIndex("msg_box")))
                    // PDU address type: 137 = from (received), 151 = to
                    values.put("address", context.contentResolver
                            .query(Uri.withAppendedPath(ContentUris.withAppendedId(
                                    Telephony.Mms.CONTENT_URI, values.getAsLong("system_id")), "addr"),
                                    arrayOf("address"), "type=?",
                                    arrayOf((if (values.getAsInteger("type") == 1)
                                        137
                                    else
                                        151).toString()), null)?.use { cursor ->
                                if (cursor.moveToNext()) {
                                    // The first matching address row is passed through
                                    // PhoneFormatter.toE164; no row or a null cursor stores an
                                    // empty address.
                                    PhoneFormatter.toE164(context, cursor.getString(0) ?: "")
                                } else {
                                    ""
                                }
                            } ?: "")
                    // This builds a one-row cursor holding just the transport type and system id,
                    // so Message2 can load this MMS's parts and body from the provider.
                    val message = Message2(MatrixCursor(arrayOf("transport_type", "system_id"))
                            .apply {
                                addRow(arrayOf<Any?>(1,
                                        values.getAsLong("system_id")))
                                moveToFirst()
                            })
                    // Loads this MMS's parts, after which body and mmsType are read from the
                    // message; a missing body is stored as an empty string.
                    message.loadMmsParts(context, true)
                    values.put("body", message.body ?: "")
                    // Reads from the outer row cursor; the inner cursor name in the address lookup
                    // shadows it only within that block.
                    values.put("status", cursor.getInt(
                            cursor.getColumnIndex("st")))
                    values.put("mms_type", message.mmsType)
                }

                // Insert
                if (db.insert("message", null, values) != -1L) {
                    // SQLiteDatabase.insert returns -1 on failure, so a rejected row is logged and
                    // skipped rather than ending the loop.
                    messagesInserted++
                } else {
                    App.logDebug("SyncService.insertAll", "Failed to insert " +
                            "${if (transportType == 0) "sms" else "mms"}: $values")
                }
            }
            return messagesInserted
        }
    }

    /**
     * Syncs every listed conversation, newest first by normalized_date, and sums syncThread's
     * counts for the log. The receiver stays registered until the finally block, so isRunning
     * answers true for the whole run, including the fallback pass.
     */
    override fun onHandleIntent(intent: Intent?) {
        App.logDebug("SyncService.onHandleIntent", "Syncing all")
        var messagesInserted = 0
        val receiver = SyncRunningReceiver()
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiver, IntentFilter("com.soltetix.messenger.db.ACTION_RUNNING"))
        try {
            contentResolver.query(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI, arrayOf("thread_id"),
                    null, null, "normalized_date DESC")?.use { cursor ->
                while (cursor.moveToNext()) {
                    // If an exception ends this loop partway, the fallback pass starts again from
                    // the top; threads synced before the failure then compare equal and return 0.
                    messagesInserted += syncThread(this,
                            cursor.getLong(cursor.getColumnIndex("thread_id")))
                }
            }
        } catch (e: Exception) {
            // If this query fails, fall back to the simple conversations query.
            App.logDebug("SyncService.onHandleIntent", "Probably a retarded manufacturer: $e")
            try {
                contentResolver.query(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI
                        .buildUpon()
                        .appendQueryParameter("simple", "true")
                        .build(), arrayOf("_id"), null, null, null)?.use { cursor ->
                    while (cursor.moveToNext()) {
                        // In the simple form, the conversation id is read from the _id column
                        // instead of thread_id.
                        messagesInserted += syncThread(this,
                                cursor.getLong(cursor.getColumnIndex("_id")))
                    }
                }
            } catch (e: Exception) {
                // A failure of the fallback is only logged; the finally block still unregisters
                // the receiver.
                App.logError("SyncService.onHandleIntent", e)
            }
        } finally {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        }
        App.logDebug("SyncService.onHandleIntent", "Synced $messagesInserted msgs")
    }

    /**
     * Registered only by onHandleIntent, for the running action that isRunning broadcasts.
     */
    class SyncRunningReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Nothing to do here. Having this receiver registered makes isRunning()'s
            // sendBroadcast() return true while a sync is running.
        }
    }
}
