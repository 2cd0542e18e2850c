/*
 * Serves the app's own message table to other components through content URIs, and copies each
 * change to the system SMS and MMS providers. Every request is routed by the companion uriMatcher,
 * and most reads are narrowed by buildTransportFilter. Inserts, deletes and updates write to the
 * system provider first and then to the local table, and finally call notifyChange on the
 * thread-list and thread URIs. That refreshes cursors which query tagged with setNotificationUri.
 * onCreate must run before any other call because it assigns database; it also registers a
 * MessageChangeObserver so that system conversation changes reach threadsUri.
 */
package com.soltetix.messenger.db

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabaseLockedException
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.Telephony
import app.core.FeatureFlags
import app.mms.db.Message2
import app.mms.db.MessageDatabase
import com.soltetix.messenger.App
import com.soltetix.messenger.NotificationService

/**
 * Each CRUD override resolves the URI with the companion uriMatcher; a URI it does not handle
 * gives 0 or null rather than an exception.
 */
open class Provider : ContentProvider() {
    /**
     * Assigned in onCreate; any access before that throws UninitializedPropertyAccessException.
     */
    lateinit var database: MessageDatabase
    /**
     * Stays null until the first SMS insert on API 22+ probes the system provider; the result is
     * then cached for later inserts on this instance.
     */
    var subIdSupported: Boolean? = null

    /**
     * Returns an SQL fragment that drops rows with thread_id 0 and limits the transport types: 0
     * and 1 when the flag is on, 0 alone when it is off. The alias lets the same filter apply to
     * both sides of the THREADS self-join; for example, "m2" with the flag off gives
     * (m2.thread_id<>0 AND m2.transport_type=0).
     */
    open fun buildTransportFilter(tableAlias: String): String {
        return if (FeatureFlags.transportFilterEnabled) "($tableAlias.thread_id<>0 AND ($tableAlias.transport_type=0 OR $tableAlias.transport_type=1))"
        else "($tableAlias.thread_id<>0 AND $tableAlias.transport_type=0)"
    }

    /**
     * Returns only the number of rows removed from the local table; the results of the system
     * provider deletes are ignored.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val context = context ?: return 0
        when (uriMatcher.match(uri)) {
            MESSAGE_THREAD -> {
                // Delete the thread's MMS messages from the system provider
                var cursor = database.database.query("message", arrayOf("system_id"), "thread_id=${uri.lastPathSegment} AND transport_type=1", null, null, null, null)
                cursor?.use {
                    while (it.moveToNext()) {
                        val message = Message2(it)
                        context.contentResolver.delete(Uri.parse("content://mms/part"), "mid=${message.systemId}", null)
                        context.contentResolver.delete(ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, message.systemId), null, null)
                    }
                }
                context.contentResolver.delete(Telephony.Sms.CONTENT_URI, "thread_id=${uri.lastPathSegment}", null)
                // Delete the thread's messages from the message table
                return try {
                    safeDelete("message", "thread_id=${uri.lastPathSegment}", null)
                } finally {
                    context.contentResolver.notifyChange(threadsUri, null)
                    context.contentResolver.notifyChange(Uri.withAppendedPath(threadUri, uri.lastPathSegment), null)
                }
            }

            MESSAGE_ID -> {
                // A missing last segment looks up id 0; result stays 0 when no row is found.
                val message: Message2? = findMessage(uri.lastPathSegment?.toLong() ?: 0)
                var result = 0
                if (message != null) {
                    // Type 0 is mirrored in the SMS provider and type 1 in the MMS provider; any
                    // other type has no system copy, so only the local row is deleted.
                    if (message.transportType == 0) {
                        context.contentResolver.delete(ContentUris.withAppendedId(
                            Telephony.Sms.CONTENT_URI, message.systemId), null, null)
                    } else if (message.transportType == 1) {
                        context.contentResolver.delete(Uri.parse("content://mms/part"), "mid=${message.systemId}", null)
                        context.contentResolver.delete(ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, message.systemId), null, null)
                    }
                    // Delete the message from the message table
                    try {
                        result = safeDelete("message", "_id=${message.messageId}", null)
                    } finally {
                        context.contentResolver.notifyChange(threadsUri, null)
                        context.contentResolver.notifyChange(ContentUris.withAppendedId(threadUri, message.threadId), null)
                    }
                }
                return result
            }
        }
        return 0
    }

    /**
     * Single-row routes report the item type; every other URI, including unmatched ones, reports
     * the dir type.
     */
    override fun getType(uri: Uri): String {
        return when (uriMatcher.match(uri)) {
            THREAD_UNREAD_COUNT, THREAD_ID, MESSAGE_THREAD_UNREAD_COUNT, MESSAGE_ID -> "vnd.android.cursor.item/vnd.com.sms.messenger.provider.message"
            else -> "vnd.android.cursor.dir/vnd.com.sms.messenger.provider.message"
        }
    }

    /**
     * Only the thread route inserts. Transport 0 goes through the system SMS provider and is then
     * pulled into the local table by syncing. Transport 2 is written straight to the local table.
     * Any other type, or a missing transport_type, returns null.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val context = context ?: return null
        values ?: return null
        when (uriMatcher.match(uri)) {
            MESSAGE_THREAD -> {
                val threadId: Long = uri.lastPathSegment?.toLong() ?: return null
                val transportType = values.getAsInteger("transport_type") ?: return null
                if (transportType == 0) {
                    // Values for the system SMS provider
                    val msgValues = ContentValues(10)
                    msgValues.put("thread_id", threadId)
                    msgValues.put("type", values.getAsInteger("type"))
                    msgValues.put("address", values.getAsString("address"))
                    msgValues.put("body", values.getAsString("body"))
                    if (values.containsKey("date")) {
                        msgValues.put("date", values.getAsLong("date"))
                    }
                    // read is copied into seen as well, so the system provider treats the message
                    // as both read and seen.
                    if (values.containsKey("read")) {
                        msgValues.put("read", values.getAsInteger("read"))
                        msgValues.put("seen", values.getAsInteger("read"))
                    }

                    // Subscription columns are written only from API 22 on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        // Check whether the device supports subscription ids
                        val useSubId = subIdSupported ?: this.context?.let { ctx ->
                            (try {
                                // The "LIMIT 1" in the sort order keeps the probe to one row; the
                                // cursor is closed at once because only success matters.
                                ctx.contentResolver.query(Telephony.Sms.CONTENT_URI, arrayOf("sub_id"), null, null, "address LIMIT 1")?.close()
                                true
                            } catch (e: Exception) {
                                false
                            }).also { subIdSupported = it }
                        } ?: true
                        if (useSubId) {
                            msgValues.put("sub_id", values.getAsLong("sub_id"))
                        } else {
                            msgValues.put("sim_id", values.getAsLong("sub_id"))
                        }
                        App.logDebug("Provider.insert", "Setting subscription id to ${values.getAsLong("sub_id")}")
                    }
                    val msgUri: Uri? = context.contentResolver.insert(Telephony.Sms.CONTENT_URI, msgValues)
                    // The system row id is the last segment of the returned URI; a null URI gives
                    // 0 and is treated as failure.
                    val systemId: Long = msgUri?.lastPathSegment?.toLong() ?: 0L
                    if (systemId == 0L) {
                        App.logError("Provider.insert", Exception("Failed to insert SMS to content provider $msgValues"))
                        return null
                    }

                    // The sync must finish before findBySystemId, since the local row comes from
                    // it; if no local row exists yet, null is returned even though the SMS was
                    // stored.
                    SyncService.syncThread(context, threadId)

                    val message: Message2? = findBySystemId(context, 0, systemId)
                    return if (message != null) ContentUris.withAppendedId(contentUri, message.messageId) else null
                } else if (transportType == 2) {
                    // This mutates the caller's values, overriding type 2, the current time,
                    // status 0, transport 2 and read 1.
                    values.put("thread_id", threadId)
                    values.put("type", 2)
                    values.put("date", System.currentTimeMillis())
                    values.put("status", 0)
                    values.put("transport_type", 2)
                    values.put("read", 1)

                    // Retry the insert while the database is locked
                    var id = -1L
                    // Up to five attempts, each followed by a random 0–49 ms sleep when the
                    // database is locked; other exceptions propagate. If every attempt fails, id
                    // stays -1 and null is returned.
                    for (attempt in 0 until 5) {
                        try {
                            id = database.database.insert("message", null, values)
                            break
                        } catch (e: SQLiteDatabaseLockedException) {
                            App.logError("Provider.safeInsert", e)
                            Thread.sleep((Math.random() * 50).toLong())
                        }
                    }

                    // Notify any thread-specific observers
                    context.contentResolver.notifyChange(threadsUri, null)
                    // These notifications reach cursors that query tagged with the threads URI or
                    // this thread's URI, so those cursors reload.
                    context.contentResolver.notifyChange(ContentUris.withAppendedId(threadUri, threadId), null)

                    return if (id == -1L) null else ContentUris.withAppendedId(contentUri, id)
                }
            }

            else -> return null
        }
        // Reached when the transport type is neither 0 nor 2.
        return null
    }

    /**
     * Returns false when there is no context, which leaves database unassigned.
     */
    override fun onCreate(): Boolean {
        val context = context ?: return false
        database = MessageDatabase.getInstance(context)
        val contentResolver: ContentResolver = context.contentResolver
        // These manufacturers get the simple conversations URI
        val manufacturer: String = Build.MANUFACTURER.lowercase()
        // The listed manufacturers get the simple=true query parameter; for HTC this applies only
        // below API 24.
        val uri = if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.N && manufacturer == "htc") || manufacturer == "samsung" || manufacturer == "zte" || manufacturer == "symphony teleca"
        ) Telephony.MmsSms.CONTENT_CONVERSATIONS_URI.buildUpon().appendQueryParameter("simple", "true").build()
        else Telephony.MmsSms.CONTENT_CONVERSATIONS_URI
        // Handler() binds to the looper of the thread running onCreate. Passing false means the
        // observer hears changes to this URI or its ancestors, but not changes to individual
        // conversation URIs under it.
        val observer = MessageChangeObserver(context, Handler())
        contentResolver.registerContentObserver(uri, false, observer)
        return true
    }

    /**
     * The whole body is inside try, so any exception, such as bad selection SQL, is logged and
     * null is returned.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val context = context ?: return null
        try {
            return when (val match = uriMatcher.match(uri)) {
                // The self-join keeps m1 only when no m2 in the same thread has a later date. For
                // example, in a thread with dates 100 and 200, the 100 row finds a later partner
                // and is dropped, while 200 is kept. Two messages with the same latest date are
                // both kept.
                THREADS -> {
                    // Select the last message from each unique thread; the selection, whole, picks
                    // among those messages.
                    val sql = ("SELECT m1.* FROM message m1 LEFT JOIN message m2 ON "
                            + "m1.thread_id=m2.thread_id AND m1.date<m2.date AND ${buildTransportFilter("m2")} "
                            + "WHERE m2._id IS NULL AND ${buildTransportFilter("m1")}"
                            + (if (selection != null) " AND m1._id IN (SELECT _id FROM message WHERE $selection)" else "")
                            + " ORDER BY m1.date DESC")
                    // Tagging the cursor with the request URI lets notifyChange(threadsUri) from
                    // insert, update and delete refresh it.
                    database.database.rawQuery(sql, selectionArgs).also {
                        it?.setNotificationUri(context.contentResolver, uri)
                    }
                }
                THREAD_UNREAD_COUNT -> {
                    // Counts threads that have at least one unread message, not the messages
                    // themselves. Selection and selectionArgs are ignored, and no notification URI
                    // is set.
                    database.database.query("message", arrayOf("COUNT(DISTINCT thread_id) AS _count"), "read=0 AND ${buildTransportFilter("message")}", null, null, null, null)
                }

                // The thread id is the second-to-last segment: message/thread/7/unread gives 7.
                MESSAGE_THREAD_UNREAD_COUNT -> {
                    uri.pathSegments?.let { segments ->
                        val threadId = segments[segments.size - 2]
                        database.database.query("message", arrayOf("COUNT(*) AS _count"),
                            "thread_id=$threadId AND read=0 AND ${buildTransportFilter("message")}"
                                    + (if (selection != null) " AND ($selection)" else ""), selectionArgs, null, null, null)
                    }
                }

                MESSAGE_THREAD, MESSAGE_THREAD_FAVOURITE -> {
                    // The favourites path ends in "favourites", so the thread id sits one segment
                    // earlier: message/thread/7/favourites and message/thread/7 both give 7.
                    val pathPosition = if (match == MESSAGE_THREAD_FAVOURITE) 2 else 1
                    val segments = uri.pathSegments
                    val threadId = segments[segments.size - pathPosition]
                    // With no sort order given, messages come back in ascending date order.
                    database.database.query("message", projection, ("thread_id=$threadId AND "
                            + (if (match == MESSAGE_THREAD_FAVOURITE) "favourite=1 AND " else "")
                            + buildTransportFilter("message")
                            + if (selection != null) " AND ($selection)" else ""), selectionArgs, null, null, sortOrder ?: "date"
                    )?.also { it.setNotificationUri(context.contentResolver, uri) }
                }

                // Returns all messages that pass the transport filter; no notification URI is set.
                MESSAGE -> {
                    database.database.query("message", projection, (buildTransportFilter("message")
                            + if (selection != null) " AND ($selection)" else ""), selectionArgs, null, null, sortOrder
                    )
                }

                // A row excluded by the transport filter gives an empty cursor here, even though
                // findMessage, which has no filter, would return it.
                MESSAGE_ID -> {
                    database.database.query("message", projection, ("_id=${uri.lastPathSegment} AND "
                            + buildTransportFilter("message")
                            + if (selection != null) " AND ($selection)" else ""), selectionArgs, null, null, sortOrder
                    )
                }

                // The MatrixCursor holds one _id row when a thread is found and no rows otherwise.
                THREAD_ID -> {
                    val result = MatrixCursor(arrayOf("_id"))
                    // Get thread ID associated with the address
                    val address: String = uri.lastPathSegment ?: return null
                    var threadId: Long
                    // From API 23 on, the local table is checked first and then the system is
                    // asked; older versions use the system threadID URI directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Take the thread of the latest message for the address, else let the system allocate one
                        threadId = database.database.query("message", arrayOf("thread_id"), "address=?",
                            arrayOf(address), null, null, "date DESC", "1").use { cursor: Cursor ->
                            if (cursor.moveToNext()) cursor.getLong(0) else 0L
                        }
                        if (threadId == 0L) {
                            threadId = Telephony.Threads.getOrCreateThreadId(context, address)
                        }
                    } else {
                        // Ask the system provider for the thread ID of the recipient
                        val cursor: Cursor? = context.contentResolver.query(Uri.parse("content://mms-sms/threadID").buildUpon().appendQueryParameter("recipient", address).build(), arrayOf("_id"), null, null, null)
                        threadId = cursor.use {
                            if (it != null && it.moveToNext()) {
                                it.getLong(0)
                            } else {
                                App.logDebug("Provider.query", "Unable to get or allocate thread ID")
                                0L
                            }
                        }
                    }
                    // The last resort takes the thread of the oldest system SMS for the address,
                    // because the sort is ascending by date.
                    if (threadId == 0L) {
                        val cursor: Cursor? = context.contentResolver.query(Telephony.Sms.CONTENT_URI, arrayOf("thread_id"), "${Telephony.Sms.ADDRESS}=?", arrayOf(address), "date LIMIT 1")
                        cursor?.use {
                            if (it.moveToNext()) {
                                threadId = it.getLong(0)
                            }
                        }
                    }

                    // A thread id of 0 means not found, so the cursor stays empty and
                    // getThreadIdForNumber returns 0.
                    if (threadId != 0L) {
                        result.newRow().add(threadId)
                    }
                    result
                }

                // StatsProvider's code: sent counts per creator app, most used first.
                20 -> database.database.query("message", arrayOf("creator", "COUNT(*) AS _count"), selection, selectionArgs, "creator", null, "_count DESC")

                else -> null
            }
        } catch (e: Exception) {
            App.logError("Provider.query", e)
        }
        return null
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val context = context ?: return 0
        values ?: return 0
        when (uriMatcher.match(uri)) {
            // Some columns have different names in the MMS provider: type becomes msg_box and
            // status becomes st.
            MESSAGE_ID -> {
                val message = findMessage(uri.lastPathSegment?.toLong() ?: 0)
                var result = 0
                if (message != null) {
                    // Update the message in the system provider
                    val msgValues = ContentValues(10)
                    if (values.containsKey("type")) msgValues.put(if (message.transportType == 0) "type" else "msg_box", values.getAsInteger("type"))
                    if (values.containsKey("status")) msgValues.put(if (message.transportType == 0) "status" else "st", values.getAsInteger("status"))
                    if (values.containsKey("date")) msgValues.put("date", values.getAsLong("date"))
                    // m_id is removed from values, so it goes only to the system provider and
                    // never to the local table; this mutates the caller's values.
                    if (values.containsKey("m_id")) {
                        msgValues.put("m_id", values.getAsString("m_id"))
                        values.remove("m_id")
                    }

                    // Messages whose transport type is not 0 or 1 get no system update.
                    if (msgValues.size() > 0) {
                        if (message.transportType == 0) {
                            context.contentResolver.update(ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, message.systemId), msgValues, null, null)
                        } else if (message.transportType == 1) {
                            context.contentResolver.update(ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, message.systemId), msgValues, null, null)
                        }
                    }
                    // Update the message
                    if (values.size() > 0) {
                        result = safeUpdate("message", values, "_id=${message.messageId}", null)
                        // Only status or date changes notify the thread list and the thread, and
                        // favourite changes notify only the favourites URI; other columns send no
                        // notification.
                        if (result > 0 && (values.containsKey("status") || values.containsKey("date"))) {
                            // Notify any thread-specific observers
                            context.contentResolver.notifyChange(threadsUri, null)
                            context.contentResolver.notifyChange(ContentUris.withAppendedId(threadUri, message.threadId), null)
                        }
                        if (result > 0 && values.containsKey("favourite")) {
                            context.contentResolver.notifyChange(getFavouritesUri(message.threadId), null)
                        }
                    }
                }
                return result
            }

            // Only a read change is handled for a thread; any other values return 0.
            MESSAGE_THREAD -> {
                if (values.containsKey("read")) {
                    val cv = ContentValues(2)
                    cv.put("read", values.getAsInteger("read"))
                    cv.put("seen", values.getAsInteger("read"))
                    val prefs = App.from(context).prefs
                    // The size is taken before the loop so that afterwards the code can tell
                    // whether any notification ids were removed.
                    val notified = prefs.notificationMessageIds.size
                    // Update the original content provider
                    database.database.query("message", arrayOf("_id", "thread_id", "transport_type", "system_id"), "thread_id=? AND read<>?", arrayOf(uri.lastPathSegment, cv.getAsString("read")), null, null, null)?.use {
                        while (it.moveToNext()) {
                            val message = Message2(it)
                            when (message.transportType) {
                                0 -> {
                                    context.contentResolver.update(Telephony.Sms.CONTENT_URI, cv,
                                        "${Telephony.Sms._ID}=?", arrayOf(message.systemId.toString()))
                                }

                                1 -> {
                                    context.contentResolver.update(Telephony.Mms.CONTENT_URI, cv,
                                        "${Telephony.Mms._ID}=?", arrayOf(message.systemId.toString()))
                                }
                            }

                            // Marking messages unread neither calls markRead nor adds ids back to
                            // the notification set.
                            if (cv.getAsInteger("read") == 1) {
                                App.from(context).secretChat.markRead(message.threadId, message.messageId)
                                prefs.removeNotificationMessageId(message.messageId)
                            }
                        }
                    }
                    // Read messages leave the notification: it is rebuilt from those still waiting, or cancelled.
                    if (prefs.notificationMessageIds.size != notified)
                        // The service is started only when the loop removed at least one id.
                        context.startService(Intent(context, NotificationService::class.java).setAction(NotificationService.ACTION_NOTIFY_MESSAGE))

                    // Update the message
                    cv.clear()
                    cv.put("read", values.getAsInteger("read"))
                    // A missing segment becomes "", which matches no thread. The return value is
                    // the number of local rows changed.
                    return safeUpdate("message", cv, "thread_id=? AND read<>?", arrayOf(uri.lastPathSegment ?: "", cv.getAsString("read")))
                }
            }
        }
        return 0
    }

    /**
     * Reads every column of the row without the transport filter; returns null when the id is
     * absent, and use closes the cursor.
     */
    fun findMessage(id: Long): Message2? {
        database.database.query("message", null, "_id=?", arrayOf(id.toString()), null, null, null).use {
            return if (it.moveToNext()) Message2(it) else null
        }
    }

    /**
     * Makes up to five attempts while the database is locked, sleeping 0–49 ms between them. After
     * five failures it returns 0, which looks the same as matching no rows. Other exceptions
     * propagate.
     */
    fun safeUpdate(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<out String>?): Int {
        repeat(5) {
            try {
                return database.database.update(table, values, whereClause, whereArgs)
            } catch (e: SQLiteDatabaseLockedException) {
                App.logError("Provider.safeUpdate", e)
                Thread.sleep((Math.random() * 50).toLong())
            }
        }
        return 0
    }

    /**
     * Uses the same retry pattern as safeUpdate: five attempts on lock errors, then 0.
     */
    fun safeDelete(table: String, whereClause: String?, whereArgs: Array<out String>?): Int {
        repeat(5) {
            try {
                return database.database.delete(table, whereClause, whereArgs)
            } catch (e: SQLiteDatabaseLockedException) {
                App.logError("Provider.safeDelete", e)
                Thread.sleep((Math.random() * 50).toLong())
            }
        }
        return 0
    }

    companion object {
        /**
         * The other URIs extend this base: …/message/threads, …/message/threadId and
         * …/message/thread.
         */
        val contentUri: Uri = Uri.parse("content://com.sms.messenger.provider/message")
        val threadsUri: Uri = Uri.withAppendedPath(contentUri, "threads")
        val threadIdUri: Uri = Uri.withAppendedPath(contentUri, "threadId")
        val threadUri: Uri = Uri.withAppendedPath(contentUri, "thread")

        private val THREADS = 1
        private val THREAD_UNREAD_COUNT = 2
        private val THREAD_ID = 3
        private val MESSAGE_THREAD = 4
        private val MESSAGE_THREAD_UNREAD_COUNT = 5
        private val MESSAGE_ID = 6
        private val MESSAGE = 7
        private val MESSAGE_THREAD_FAVOURITE = 8

        val uriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI("com.sms.messenger.provider", "message/threads", THREADS)
            addURI("com.sms.messenger.provider", "message/threads/unread", THREAD_UNREAD_COUNT)
            addURI("com.sms.messenger.provider", "message/threadId/*", THREAD_ID)
            addURI("com.sms.messenger.provider", "message/thread/#", MESSAGE_THREAD)
            addURI("com.sms.messenger.provider", "message/thread/#/unread", MESSAGE_THREAD_UNREAD_COUNT)
            addURI("com.sms.messenger.provider", "message/#", MESSAGE_ID)
            addURI("com.sms.messenger.provider", "message", MESSAGE)
            addURI("com.sms.messenger.provider", "message/thread/#/favourites", MESSAGE_THREAD_FAVOURITE)
        }

        /**
         * Goes through the THREAD_ID route of query; returns 0 when the cursor is null or empty.
         */
        fun getThreadIdForNumber(context: Context, formattedPhoneNumber: String): Long {
            val cr = context.contentResolver
            cr.query(Uri.withAppendedPath(threadIdUri, formattedPhoneNumber), null, null, null, null)
                ?.use { cursor -> return if (cursor.moveToNext()) cursor.getLong(0) else 0 }
            return 0
        }

        /**
         * Queries contentUri, the MESSAGE route, so the transport filter applies: a transport type
         * the filter excludes always gives null.
         */
        fun findBySystemId(context: Context, transportType: Int, systemId: Long): Message2? {
            val cr = context.contentResolver
            return cr.query(contentUri, null, "transport_type=$transportType AND system_id=$systemId", null, null)
                ?.use { if (it.moveToNext()) Message2(it) else null }
        }

        /**
         * Thread 7 gives …/message/thread/7/favourites, which the matcher maps to
         * MESSAGE_THREAD_FAVOURITE.
         */
        fun getFavouritesUri(threadId: Long): Uri {
            return Uri.withAppendedPath(ContentUris.withAppendedId(threadUri, threadId), "favourites")
        }
    }
}
