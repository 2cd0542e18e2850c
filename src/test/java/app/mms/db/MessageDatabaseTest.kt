/*
 * Builds the message database from scratch and checks its schema version and column defaults.
 */
package app.mms.db

import android.content.ContentValues
import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageDatabaseTest {
    @Test
    fun newDatabaseGetsTheVersion4SchemaWithItsDefaults() {
        // The singleton is cleared so getInstance runs the create path instead of reusing a
        // database from an earlier test.
        MessageDatabase.instance = null
        val context = RuntimeEnvironment.getApplication()
        val db = MessageDatabase.getInstance(context).database
        assertEquals(4, db.version)
        val id = db.insert("message", null, ContentValues().apply { put("thread_id", 7L); put("body", "hi") })
        db.rawQuery("SELECT type, status, transport_type, read, favourite, sub_id FROM message WHERE _id=?", arrayOf(id.toString())).use {
            it.moveToFirst()
            // The insert sets only thread_id and body. The rest come from the schema: type 2,
            // status 0, transport_type 2, read 1, favourite 0, sub_id -1.
            assertEquals(listOf(2, 0, 2, 1, 0, -1), (0..5).map { i -> it.getInt(i) })
        }
        // getLong returns -1 when the key is absent, so 0 shows that creating the database stored
        // it.
        assertEquals(0L, context.getSharedPreferences("", Context.MODE_PRIVATE).getLong("conversationContactCacheReloaded181031", -1))
    }
}
