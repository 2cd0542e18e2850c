/*
 * Exercises the app's Provider through the ContentResolver: thread ids given per number, the
 * thread list, and unread counts with marking a thread read. Each test installs a fresh App,
 * inserts messages with receive() into a thread Uri, and reads back either Message2 rows or a
 * single _count column.
 */
package com.soltetix.messenger.db

import device.Phone
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.provider.Telephony
import app.mms.db.Message2
import com.soltetix.messenger.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProviderTest {
    private lateinit var app: App

    @Before
    fun setUp() {
        app = Phone.install() as App
    }
    private val resolver get() = app.contentResolver

    /**
     * Inserts into the Uri of the number's thread. The default extras make an unread incoming SMS,
     * type 1 being the inbox type. The caller's lambda runs after address, body and date are put,
     * so it can override them.
     */
    private fun receive(number: String, body: String, date: Long, values: ContentValues.() -> Unit = { put("transport_type", 0); put("type", 1); put("read", 0) }): Uri =
        resolver.insert(ContentUris.withAppendedId(Provider.threadUri, Provider.getThreadIdForNumber(app, number)), ContentValues().apply {
            put("address", number); put("body", body); put("date", date); values()
        })!!

    /**
     * A count Uri answers with one row holding _count, so moveToNext must place the cursor on that
     * row before it is read.
     */
    private fun count(uri: Uri) = resolver.query(uri, null, null, null, null)!!.use { it.moveToNext(); it.getInt(it.getColumnIndex("_count")) }

    private fun messages(uri: Uri, selection: String? = null) =
        resolver.query(uri, null, selection, null, null)!!.use { c -> generateSequence { if (c.moveToNext()) Message2(c) else null }.toList() }

    @Test
    fun aNumberKeepsItsThread() {
        val first = Provider.getThreadIdForNumber(app, "+15550005555")
        assertNotEquals(0L, first)
        receive("+15550005555", "hi", 1000)
        assertEquals(first, Provider.getThreadIdForNumber(app, "+15550005555"))
        assertNotEquals(first, Provider.getThreadIdForNumber(app, "+15550006666"))
    }

    @Test
    fun threadsShowTheirLatestMessageNewestFirst() {
        receive("+15550005555", "old", 1000)
        receive("+15550006666", "middle", 2000)
        receive("+15550005555", "new", 3000)
        // Each thread shows only its newest body, newest thread first: date 3000 'new' comes
        // before 2000 'middle', and 'old' is not listed.
        assertEquals(listOf("new", "middle"), messages(Provider.threadsUri).map { it.body })
    }

    @Test
    fun unreadCountsAndMarkingAThreadRead() {
        receive("+15550005555", "one", 1000)
        receive("+15550005555", "two", 2000)
        receive("+15550006666", "three", 3000)
        val thread = ContentUris.withAppendedId(Provider.threadUri, Provider.getThreadIdForNumber(app, "+15550005555"))
        assertEquals(2, count(Uri.withAppendedPath(Provider.threadsUri, "unread")))
        assertEquals(2, count(Uri.withAppendedPath(thread, "unread")))

        // Marking the thread read updates both of its unread rows, so update returns 2. The other
        // number's message stays unread, and the system SMS store also sees exactly one unread
        // row.
        assertEquals(2, resolver.update(thread, ContentValues().apply { put("read", 1) }, null, null))
        assertEquals(0, count(Uri.withAppendedPath(thread, "unread")))
        assertEquals(1, count(Uri.withAppendedPath(Provider.threadsUri, "unread")))
        assertEquals(1, resolver.query(Telephony.Sms.CONTENT_URI, null, "read=0", null, null)!!.use { it.count })
    }
}
