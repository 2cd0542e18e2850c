// Stand-in for the device's system SMS/MMS store (the Telephony providers behind content://sms,
// content://mms and content://mms-sms): a plain SQLite-backed ContentProvider with only the URIs and
// columns the app reads and writes. Not the real telephony provider.
package device

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.Telephony
import android.telephony.PhoneNumberUtils
import java.io.File

/**
 * The system SMS/MMS store. One class serves the three authorities, all on one SQLite file, so
 * register it once per authority (tests and the run driver):
 * ```
 * Robolectric.setupContentProvider(SystemMessageStore::class.java, "sms")
 * Robolectric.setupContentProvider(SystemMessageStore::class.java, "mms")
 * Robolectric.setupContentProvider(SystemMessageStore::class.java, "mms-sms")
 * ```
 * Thread ids are given per set of recipients, as the system does through content://mms-sms/threadID
 * (Telephony.Threads.getOrCreateThreadId); an SMS inserted without a thread_id gets its address's.
 */
class SystemMessageStore : ContentProvider() {
    private val db: SQLiteDatabase by lazy {
        context!!.openOrCreateDatabase("system-telephony.db", 0, null).apply {
            execSQL("CREATE TABLE IF NOT EXISTS threads (_id INTEGER PRIMARY KEY, recipients TEXT)")
            execSQL("CREATE TABLE IF NOT EXISTS sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT, date INTEGER, date_sent INTEGER DEFAULT 0, type INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, sub_id INTEGER DEFAULT -1, creator TEXT)")
            execSQL("CREATE TABLE IF NOT EXISTS pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, msg_box INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, m_id TEXT, m_type INTEGER, ct_l TEXT, tr_id TEXT, st INTEGER, retr_st INTEGER, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, creator TEXT)")
            execSQL("CREATE TABLE IF NOT EXISTS part (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, text TEXT, _data TEXT)")
            execSQL("CREATE TABLE IF NOT EXISTS addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER, charset INTEGER)")
        }
    }

    override fun onCreate() = true

    /**
     * Every URI gets a null type here, whereas the system SMS/MMS providers answer a MIME type for
     * their URIs.
     */
    override fun getType(uri: Uri): String? = null

    /** Adds any column the caller writes that the table lacks (the MMS persister writes many headers). */
    private fun addColumns(table: String, values: ContentValues) {
        // The system store's tables already hold every MMS header column. Here, a write that names
        // a column the table lacks first adds it as an untyped column, so the insert or update can
        // go ahead.
        val existing = db.rawQuery("PRAGMA table_info($table)", null).use { c -> generateSequence { if (c.moveToNext()) c.getString(1) else null }.toSet() }
        values.keySet().filter { it !in existing }.forEach { db.execSQL("ALTER TABLE $table ADD COLUMN \"$it\"") }
    }

    /** Table, fixed where clause and its args for a URI. */
    private fun target(uri: Uri): Triple<String, String?, Array<String>> {
        val s = uri.pathSegments
        val id = s.lastOrNull()?.takeIf { it.all(Char::isDigit) }
        return when (uri.authority) {
            "sms" -> Triple("sms", id?.let { "_id=?" }, listOfNotNull(id).toTypedArray())
            else -> when {
                s.firstOrNull() == "part" -> Triple("part", id?.let { "_id=?" }, listOfNotNull(id).toTypedArray())
                s.size >= 2 && s[1] == "part" -> Triple("part", "mid=?", arrayOf(s[0]))
                s.size >= 2 && s[1] == "addr" -> Triple("addr", "msg_id=?", arrayOf(s[0]))
                else -> Triple("pdu", id?.let { "_id=?" }, listOfNotNull(id).toTypedArray())
            }
        }
    }

    private fun where(fixed: String?, selection: String?) =
        listOfNotNull(fixed, selection?.let { "($it)" }).joinToString(" AND ").ifEmpty { null }

    private fun args(fixed: Array<String>, selectionArgs: Array<out String>?) =
        (fixed + (selectionArgs ?: emptyArray())).ifEmpty { null }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        if (uri.authority == "mms-sms") {
            val s = uri.pathSegments
            return when (s.firstOrNull()) {
                "threadID" -> MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(threadIdFor(uri.getQueryParameters("recipient")))) }
                "conversations" -> {
                    val table = if (s.size > 1) "(SELECT 'sms' AS transport_type, _id, thread_id, address, date, date AS normalized_date, NULL AS msg_box FROM sms WHERE thread_id=${s[1].toLong()}" +
                            " UNION ALL SELECT 'mms', _id, thread_id, NULL, date * 1000, date * 1000, msg_box FROM pdu WHERE thread_id=${s[1].toLong()})"
                    else "(SELECT thread_id AS _id, thread_id, MAX(d) AS normalized_date, MAX(d) AS date, COUNT(*) AS message_count FROM " +
                            "(SELECT thread_id, date AS d FROM sms UNION ALL SELECT thread_id, date * 1000 FROM pdu) GROUP BY thread_id)"
                    SQLiteQueryBuilder().apply { tables = table }.query(db, projection, selection, selectionArgs, null, null, sortOrder)
                }
                else -> MatrixCursor(arrayOf("_id", Telephony.MmsSms.PendingMessages.ERROR_TYPE))
            }
        }
        if (uri.authority == "sms" && uri.pathSegments.firstOrNull() == "conversations") {
            return db.rawQuery("SELECT thread_id, COUNT(*) AS msg_count FROM sms GROUP BY thread_id", null)
        }
        val (table, fixed, fixedArgs) = target(uri)
        return SQLiteQueryBuilder().apply { tables = table }
            .query(db, projection, where(fixed, selection), args(fixedArgs, selectionArgs), null, null, sortOrder)
            .also { it.setNotificationUri(context!!.contentResolver, uri) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val v = ContentValues(values ?: ContentValues())
        val (table, _, fixedArgs) = target(uri)
        val box = uri.pathSegments.firstOrNull()?.let { listOf("", "inbox", "sent", "drafts", "outbox").indexOf(it) } ?: -1
        when (table) {
            "sms" -> {
                if (box > 0 && !v.containsKey("type")) v.put("type", box)
                if ((v.getAsLong("thread_id") ?: 0L) == 0L) v.put("thread_id", threadIdFor(listOf(v.getAsString("address") ?: "")))
                if (!v.containsKey("date")) v.put("date", System.currentTimeMillis())
                if (!v.containsKey("read") && v.getAsInteger("type") != 1) v.put("read", 1)
            }
            "pdu" -> {
                if (box > 0) v.put("msg_box", box)
                if (!v.containsKey("date")) v.put("date", System.currentTimeMillis() / 1000)
            }
            "part" -> if (fixedArgs.isNotEmpty()) v.put("mid", fixedArgs[0].toLong())
            "addr" -> v.put("msg_id", fixedArgs[0].toLong())
        }
        addColumns(table, v)
        val id = db.insert(table, null, v)
        if (id == -1L) return null
        // As the system does, text and SMIL parts keep their text in the row, any other part in a file.
        if (table == "part" && v.getAsString("ct") !in listOf("text/plain", "application/smil", "text/html")) {
            db.execSQL("UPDATE part SET _data=? WHERE _id=?", arrayOf<Any>(File(context!!.filesDir, "part-$id").path, id))
        }
        changed(uri)
        return when (table) {
            "sms" -> ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id)
            "pdu" -> ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, id)
            "part" -> Uri.parse("content://mms/part/$id")
            else -> ContentUris.withAppendedId(uri, id)
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        values ?: return 0
        val (table, fixed, fixedArgs) = target(uri)
        addColumns(table, values)
        return db.update(table, values, where(fixed, selection), args(fixedArgs, selectionArgs)).also { if (it > 0) changed(uri) }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (table, fixed, fixedArgs) = target(uri)
        return db.delete(table, where(fixed, selection), args(fixedArgs, selectionArgs)).also { if (it > 0) changed(uri) }
    }

    /** The data of an MMS part (content://mms/part/#), kept in a file like the system's. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val file = File(context!!.filesDir, "part-${uri.lastPathSegment}")
        if (mode.startsWith("r") && !file.exists()) return null
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    /** The thread of exactly this set of recipients (numbers compared as the phone does), made if new. */
    private fun threadIdFor(recipients: List<String>): Long {
        db.rawQuery("SELECT _id, recipients FROM threads", null).use { c ->
            while (c.moveToNext()) {
                val known = c.getString(1).split('\u0001')
                if (known.size == recipients.size && recipients.all { r -> known.any { PhoneNumberUtils.compare(it, r) || it == r } }) return c.getLong(0)
            }
        }
        return db.insert("threads", null, ContentValues().apply { put("recipients", recipients.joinToString("\u0001")) })
    }

    private fun changed(uri: Uri) {
        context!!.contentResolver.notifyChange(uri, null)
        context!!.contentResolver.notifyChange(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI, null)
    }
}
