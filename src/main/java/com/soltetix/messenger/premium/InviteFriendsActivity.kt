package com.soltetix.messenger.premium

import android.Manifest
import android.database.Cursor
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads.ui.ContactAvatars
import app.ads.ui.CursorRecyclerAdapter
import app.core.ViewIds
import app.core.WallpaperActivity
import app.premium.InviteContactClickListener
import app.premium.InviteContactsTask
import app.profile.ContactViewHolder
import app.utils.requestPermission
import com.soltetix.messenger.App
import com.sms.mes.hands.R

/**
 * Lists the contacts not invited before; the chosen ones get the invitation SMS
 * (InviteContactsTask), which earns a free month of premium.
 */
class InviteFriendsActivity : WallpaperActivity() {
    val selectedContactIds = mutableSetOf<Long>()
    lateinit var invitedBefore: List<Long>

    class ContactsAdapter(val activity: InviteFriendsActivity, cursor: Cursor) : CursorRecyclerAdapter<ContactViewHolder>(activity, cursor) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder =
            ContactViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_invite_contact, parent, false), true).apply {
                itemView.setOnClickListener(InviteContactClickListener(this@ContactsAdapter, this))
            }

        override fun bindView(holder: ContactViewHolder, cursor: Cursor) {
            holder.bind(cursor)
            holder.itemView.findViewById<View>(R.id.imageView_check).visibility =
                if (activity.selectedContactIds.contains(cursor.getLong(0))) View.VISIBLE else View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_friends)
        invitedBefore = app.prefs.getPrefs().getString("invitedContactIds", "")!!.split(",").filter { it.isNotEmpty() }.map { it.toLong() }
        findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<Button>(R.id.button_send).setOnClickListener {
            requestPermission(this, Manifest.permission.SEND_SMS, 2, getString(R.string.premium_invite_permissionRationale)) {
                App.logAnalyticsEvent(this, App.AnalyticsEvent.PremiumInvite)
                InviteContactsTask(this).execute()
            }
        }
        updateSelectionCount()
        requestPermission(this, Manifest.permission.READ_CONTACTS, 1, getString(R.string.app_permissionRationale_contacts)) {
            contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} NOT IN (${invitedBefore.joinToString(",") { "?" }})",
                invitedBefore.map { it.toString() }.toTypedArray(),
                "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, ${ContactsContract.CommonDataKinds.Phone.CONTACT_ID}")?.use {
                findViewById<RecyclerView>(ViewIds.recyclerView).adapter = ContactsAdapter(this, ContactAvatars.buildContactsCursor(it))
            }
        }
    }

    /** Shows how many contacts are chosen on the send button, which needs at least one. */
    fun updateSelectionCount() {
        findViewById<Button>(R.id.button_send).apply {
            text = getString(R.string.premium_invite_send, selectedContactIds.size)
            isEnabled = selectedContactIds.isNotEmpty()
        }
    }
}
