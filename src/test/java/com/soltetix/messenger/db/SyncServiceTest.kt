/*
 * Writes an incoming and a sent message for one number into the system SMS store, runs
 * SyncService, and checks that the app's Provider mirrors them as one thread with the same bodies,
 * types and order.
 */
package com.soltetix.messenger.db

import device.Phone
import com.soltetix.messenger.App
import android.content.ContentUris
import android.content.ContentValues
import android.provider.Telephony
import app.mms.db.Message2
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncServiceTest {
    @Test
    fun threadOfTheSystemStoreIsMirrored() {
        val app = Phone.install() as App
        for ((type, body) in listOf(1 to "Are you coming?", 2 to "On my way")) {
            app.contentResolver.insert(Telephony.Sms.CONTENT_URI, ContentValues().apply {
                put("address", "+15550004444"); put("body", body); put("type", type); put("date", 1000L * type)
            })
        }

        Robolectric.buildService(SyncService::class.java).create().startCommand(0, 1)
        // The sync finishes on another thread, so waitFor idles the main looper and polls until
        // exactly one thread is listed.
        MessagingStores.waitFor { app.contentResolver.query(Provider.threadsUri, null, null, null, null)!!.use { it.count == 1 } }

        val threadId = Provider.getThreadIdForNumber(app, "+15550004444")
        val messages = app.contentResolver.query(ContentUris.withAppendedId(Provider.threadUri, threadId), null, null, null, null)!!
            .use { c -> generateSequence { if (c.moveToNext()) Message2(c) else null }.toList() }
        // Dates 1000 and 2000 put the incoming message (type 1) before the sent one (type 2).
        assertEquals(listOf("Are you coming?" to 1, "On my way" to 2), messages.map { it.body to it.type })
        // Syncing the already mirrored thread again returns 0.
        assertEquals(0, SyncService.syncThread(app, threadId))
    }
}
