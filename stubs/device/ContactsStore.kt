// Stand-in for the device's contacts provider (ContactsContract, authority com.android.contacts): a
// plain SQLite-backed ContentProvider with only the tables and columns the app queries. Not the
// real contacts provider.
package device

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils

/**
 * The contacts provider. Register it under "com.android.contacts" (tests and the run driver):
 * ```
 * Robolectric.setupContentProvider(ContactsStore::class.java, "com.android.contacts")
 * ```
 * A contact is added by inserting display_name and data1 (the number; optional photo_uri, and
 * starred 1 to star it) into Phone.CONTENT_URI; rows with the same display_name form one contact.
 * Answers Phone.CONTENT_URI (contact_id, display_name, data1, photo_uri, photo_thumb_uri,
 * has_phone_number, starred), Contacts.CONTENT_URI (_id, display_name, photo_uri, photo_thumb_uri,
 * has_phone_number, starred), each also one row by an id appended, and PhoneLookup.CONTENT_FILTER_URI/<number> (the asked columns of _id,
 * lookup, display_name, number, photo_uri; the lookup key is the contact's id).
 */
class ContactsStore : ContentProvider() {
    private val db: SQLiteDatabase by lazy {
        context!!.openOrCreateDatabase("system-contacts.db", 0, null).apply {
            execSQL("CREATE TABLE IF NOT EXISTS phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, data1 TEXT, photo_uri TEXT, photo_thumb_uri TEXT, starred INTEGER DEFAULT 0)")
        }
    }

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = null

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val s = uri.pathSegments
        if (s.firstOrNull() == "phone_lookup") {
            val number = s.getOrNull(1) ?: return null
            val columns = projection ?: arrayOf("_id", "lookup", "display_name", "number", "photo_uri")
            val result = MatrixCursor(columns)
            db.rawQuery("SELECT contact_id AS _id, contact_id AS lookup, display_name, data1 AS number, photo_uri FROM phones", null).use { c ->
                while (c.moveToNext()) {
                    if (PhoneNumberUtils.compare(c.getString(3), number)) result.addRow(columns.map { c.getString(c.getColumnIndexOrThrow(it)) })
                }
            }
            return result
        }
        val table = if (s.firstOrNull() == "contacts")
            "(SELECT contact_id AS _id, display_name, display_name AS display_name_primary, photo_uri, photo_thumb_uri, 1 AS has_phone_number, CAST(MAX(starred) AS INTEGER) AS starred FROM phones GROUP BY contact_id)"
        else "(SELECT _id, contact_id, display_name, display_name AS display_name_primary, data1, photo_uri, photo_thumb_uri, 1 AS has_phone_number, CAST((SELECT MAX(starred) FROM phones p WHERE p.contact_id = phones.contact_id) AS INTEGER) AS starred FROM phones)"
        // a URI that ends in an id (a picked contact, one phone row) answers that row only
        val id = uri.lastPathSegment?.toLongOrNull()
        val where = listOfNotNull(selection, "_id=?".takeIf { id != null }).joinToString(" AND ") { "($it)" }.ifEmpty { null }
        val args = listOfNotNull(*selectionArgs.orEmpty(), id?.toString()).toTypedArray()
        return SQLiteQueryBuilder().apply { tables = table }.query(db, projection, where, args, null, null, sortOrder)
            .also { it.setNotificationUri(context!!.contentResolver, uri) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val v = ContentValues(values ?: return null)
        val name = v.getAsString("display_name")
        v.put("contact_id", db.rawQuery("SELECT contact_id FROM phones WHERE display_name=?", arrayOf(name ?: "")).use { if (it.moveToNext()) it.getLong(0) else null }
            ?: db.rawQuery("SELECT IFNULL(MAX(contact_id), 0) + 1 FROM phones", null).use { it.moveToNext(); it.getLong(0) })
        val id = db.insert("phones", null, v)
        context!!.contentResolver.notifyChange(ContactsContract.AUTHORITY_URI, null)
        return ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
}
