/*
 * Runs the invite screen over three phone contacts, one of which is already listed in
 * invitedContactIds, then selects both offered rows and sends. It then checks the system SMS store
 * for one invitation per chosen number, the premium expiry, the updated list of invited ids and
 * the activity's result.
 */
package com.soltetix.messenger.premium

import device.Phone
import com.soltetix.messenger.App
import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.provider.ContactsContract
import android.provider.Telephony
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.soltetix.messenger.db.MessagingStores
import com.sms.mes.hands.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InviteFriendsActivityTest {
    @Test
    fun invitingChosenContactsTextsEachOnceAndGrantsAFreeMonth() {
        val app = Phone.install() as App
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS)
        listOf("Ann" to "+15550000001", "Bob" to "+15550000002", "Cid" to "+15550000003").forEach { (name, number) ->
            app.contentResolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContentValues().apply { put("display_name", name); put("data1", number) })
        }
        // Cid was invited before, so only Ann and Bob are offered
        app.prefs.getPrefs().edit().putString("invitedContactIds", "3").apply()

        val activity = Robolectric.buildActivity(InviteFriendsActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Lays the list out at exactly 480 by 2000 so the row at that position has a view holder,
        // then clicks its item view.
        val tap = { position: Int ->
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 480, 2000)
            list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        }
        assertEquals(2, list.adapter!!.itemCount)
        val send = activity.findViewById<Button>(R.id.button_send)
        // Send stays disabled until a contact is chosen; with two chosen, its text carries the
        // count 2.
        assertFalse(send.isEnabled)
        tap(0)
        tap(1)
        assertEquals(activity.getString(R.string.premium_invite_send, 2), send.text)
        send.performClick()
        // waitFor idles the main looper until the activity finishes after sending.
        MessagingStores.waitFor { activity.isFinishing }

        val message = app.getString(R.string.chat_invitation_message, app.getString(R.string.app_url))
        // The query matches the exact invitation body and sorts by address, so each chosen number
        // appears once and Cid does not appear.
        val sent = app.contentResolver.query(Telephony.Sms.CONTENT_URI, arrayOf("address"), "body = ?", arrayOf(message), "address")!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }
        assertEquals(listOf("+15550000001", "+15550000002"), sent)
        assertTrue(app.prefs.isPremium())
        // 27 days in milliseconds: the free month must end later than that from now.
        assertTrue(app.prefs.premiumExpires > System.currentTimeMillis() + 27L * 24 * 3600 * 1000)
        // Ids 1 and 2 of the newly invited contacts are appended after the earlier 3, separated by
        // commas.
        assertEquals("3,1,2", app.prefs.getPrefs().getString("invitedContactIds", ""))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
