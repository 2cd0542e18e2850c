/*
 * Shows a contact received as vCard text in an intent extra and lets the user save it to the
 * device contacts. onCreate parses the card, fills in a display name when the card lacks one, and
 * lists its phone numbers followed by its e-mail addresses in a single RecyclerView. The send
 * button hands the name plus up to three numbers and three addresses to the system contact insert
 * screen, then closes this activity. The parsed card is the state shared by the list and the
 * insert step, so onCreate must set it before either runs.
 */
package com.soltetix.messenger.chat

import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.ViewIds
import app.core.WallpaperActivity
import app.chat.actions.ContactViewHolder
import com.sms.mes.hands.R
import ezvcard.Ezvcard
import ezvcard.VCard

class MmsContactActivity : WallpaperActivity() {

    /**
     * Set once in onCreate from the intent extra; read by the adapter and by shareContact.
     */
    private lateinit var vcard: VCard

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mms_contact)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Button>(ViewIds.button_send).setOnClickListener({ shareContact(this) })
        // Only the first card in the extra is used, so the extra must hold at least one card.
        vcard = Ezvcard.parse(intent.getStringExtra("com.soltetix.messenger.chat.EXTRA_VCARD")).first()
        // A card without a formatted name (optional in vCard 2.1) is named from its structured name.
        if (vcard.formattedName == null) vcard.setFormattedName(listOfNotNull(vcard.structuredName?.given, vcard.structuredName?.family).joinToString(" "))
        // By this point the formatted name is non-null, either from the card or built from the
        // given and family names joined by a space, e.g. given name Ann with no family name gives
        // Ann.
        findViewById<TextView>(ViewIds.textView_name).text = vcard.formattedName.value

        findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(ViewIds.recyclerView).adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // One row per phone number plus one per e-mail address; e.g. 2 numbers and 1 address
            // give 3 rows.
            override fun getItemCount() = vcard.telephoneNumbers.size + vcard.emails.size
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ContactViewHolder(this, parent,
                layoutInflater.inflate(android.R.layout.simple_list_item_2, parent, false))

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                // Padding and text colours are applied on every bind, so every row, recycled or
                // new, drops the default padding of the stock two-line layout and uses the app
                // colours.
                holder.itemView.setPadding(0, 0, 0, 0)
                holder.itemView.findViewById<TextView>(android.R.id.text1)
                    .setTextColor(ResourcesCompat.getColor(resources, R.color.textDark, null))
                holder.itemView.findViewById<TextView>(android.R.id.text2)
                    .setTextColor(ResourcesCompat.getColor(resources, R.color.textLight, null))

                // Phone numbers come first, followed by e-mail addresses
                if (position < vcard.telephoneNumbers.size) {
                    vcard.telephoneNumbers[position].let {
                        // The second line shows the first type label, or is cleared when the
                        // number has none.
                        holder.itemView.findViewById<TextView>(android.R.id.text1).text = it.text
                        holder.itemView.findViewById<TextView>(android.R.id.text2)
                            .text = it.types.firstOrNull()?.value
                    }
                }
                else {
                    // Offsets past the phone rows, e.g. with 2 numbers, position 2 maps to the
                    // first e-mail address.
                    vcard.emails[position - vcard.telephoneNumbers.size].let {
                        holder.itemView.findViewById<TextView>(android.R.id.text1).text = it.value
                        holder.itemView.findViewById<TextView>(android.R.id.text2)
                            .text = it.types.firstOrNull()?.value
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Static helper that takes the activity so it can read its private card.
         */
        fun shareContact(activity: MmsContactActivity) {
            val intent = Intent(Intent.ACTION_INSERT)
                .setType(ContactsContract.Contacts.CONTENT_TYPE)
                .putExtra(ContactsContract.Intents.Insert.NAME, activity.vcard.formattedName.value)

            // The insert extras hold at most three numbers and three addresses, so with four
            // numbers the fourth is dropped; each type extra is the first label or null.
            activity.vcard.telephoneNumbers.let {
                if (it.size >= 1) intent
                    .putExtra(ContactsContract.Intents.Insert.PHONE, it[0].text)
                    .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, it[0].types.firstOrNull()?.value)
                if (it.size >= 2) intent
                    .putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, it[1].text)
                    .putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, it[1].types.firstOrNull()?.value)
                if (it.size >= 3) intent
                    .putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, it[2].text)
                    .putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, it[2].types.firstOrNull()?.value)
            }
            activity.vcard.emails.let {
                if (it.size >= 1) intent
                    .putExtra(ContactsContract.Intents.Insert.EMAIL, it[0].value)
                    .putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, it[0].types.firstOrNull()?.value)
                if (it.size >= 2) intent
                    .putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL, it[1].value)
                    .putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE, it[1].types.firstOrNull()?.value)
                if (it.size >= 3) intent
                    .putExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL, it[2].value)
                    .putExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE, it[2].types.firstOrNull()?.value)
            }
            // The activity closes right after handing off, whether or not the user then saves the
            // contact.
            activity.startActivity(intent)
            activity.finish()
        }
    }
}
