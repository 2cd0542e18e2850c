/*
 * Opens an app-private SQLite file and brings its message table up to schema version 4 when the
 * object is built. The constructor runs the migration steps in a single transaction and turns on
 * write-ahead logging once it finishes. getInstance shares one instance across callers.
 */
package app.mms.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase

class MessageDatabase(val context: Context) {
    companion object {
        var instance: MessageDatabase? = null
        /**
         * The lock on the companion makes concurrent first calls create only one instance; later
         * callers get that instance whatever context they pass.
         */
        fun getInstance(context: Context) = synchronized(this) { instance ?: MessageDatabase(context).also { instance = it } }
    }

    val database: SQLiteDatabase = context.openOrCreateDatabase("launcher.db", 0, null)

    init {
        // The version is set inside the transaction, so a failing step rolls back both the schema
        // changes and the version number.
        if (database.version < 4) {
            database.beginTransaction()
            try {
                migrate(database)
                database.version = 4
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }
        database.enableWriteAheadLogging()
    }

    fun migrate(database: SQLiteDatabase) {
        // database.version does not change while migrate runs, so each `<=` block runs for every
        // older version. For example, a version-2 file runs the blocks for 2 and 3, and a new file
        // (0) runs all four.
        if (database.version == 0) {
            database.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY, date INTEGER, thread_id INTEGER, body TEXT, address TEXT)")
            database.execSQL("CREATE INDEX message_thread_id_date ON message (thread_id, date)")
            database.execSQL("CREATE INDEX message_date_address ON message (date, address)")
        }
        if (database.version <= 1) {
            database.execSQL("ALTER TABLE message ADD type INTEGER DEFAULT 2")
            database.execSQL("ALTER TABLE message ADD status INTEGER DEFAULT 0")
            database.execSQL("ALTER TABLE message ADD transport_type INTEGER DEFAULT 2")
            database.execSQL("ALTER TABLE message ADD creator TEXT")
            // Existing rows keep their old address value in creator, and address is then cleared.
            database.execSQL("UPDATE message SET creator=address")
            database.execSQL("UPDATE message SET address=NULL")
            database.execSQL("ALTER TABLE message ADD read INTEGER DEFAULT 1")
            database.execSQL("ALTER TABLE message ADD system_id INTEGER DEFAULT 0")
            database.execSQL("DROP INDEX message_date_address")
            database.execSQL("CREATE INDEX message_transport_type_date_creator ON message (transport_type, date, creator)")
            database.execSQL("CREATE INDEX message_read ON message (read)")
            database.execSQL("CREATE INDEX message_thread_id_read ON message (thread_id, read)")
            database.execSQL("CREATE INDEX message_transport_type_system_id ON message (transport_type, system_id)")
        }
        if (database.version <= 2) {
            database.execSQL("ALTER TABLE message ADD favourite INTEGER NOT NULL DEFAULT 0")
            database.execSQL("CREATE INDEX message_thread_id_favourite ON message (thread_id, favourite)")
        }
        if (database.version <= 3) {
            // Every stored row is removed before the sub_id and mms_type columns are added.
            database.execSQL("DELETE FROM message")
            database.execSQL("ALTER TABLE message ADD sub_id INTEGER NOT NULL DEFAULT -1")
            database.execSQL("ALTER TABLE message ADD mms_type TEXT")

            val sharedPreferences = context.getSharedPreferences("", Context.MODE_PRIVATE)
            // Resets this stored long value to 0 as part of the same migration step.
            sharedPreferences.edit().putLong("conversationContactCacheReloaded181031", 0).apply()
        }
    }
}
