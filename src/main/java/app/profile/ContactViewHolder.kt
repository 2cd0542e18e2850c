/*
 * Binds one row of a contact cursor: it reads the phone number column, passes the display name,
 * number and photo Uri to ContactAvatars.bindAvatar for the name and avatar views, then fills the
 * number view and shows or hides it.
 */
package app.profile

import android.database.Cursor
import android.provider.ContactsContract
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads.ui.ContactAvatars
import com.sms.mes.hands.R

/**
 * One contact of a ContactAvatars.buildContactsCursor cursor; with showNumber the number is
 * shown under the name. Layouts without an avatar leave avatarView null.
 */
class ContactViewHolder(view: View, private val showNumber: Boolean) : RecyclerView.ViewHolder(view) {
    val avatarView: ImageView? = view.findViewById(R.id.imageView_avatar)
    val contentView: View = view.findViewById(R.id.layout_content)
    private val nameView: TextView = view.findViewById(R.id.textView_name)
    private val numberView: TextView? = view.findViewById(R.id.textView_number)

    fun bind(cursor: Cursor) {
        // A null number becomes "", so bindAvatar and the number view get a string, never null.
        val number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) ?: ""
        ContactAvatars.bindAvatar(nameView, avatarView, ContactAvatars.getDisplayName(cursor), number, ContactAvatars.getPhotoUri(cursor))
        numberView?.text = number
        numberView?.visibility = if (showNumber) View.VISIBLE else View.GONE
    }
}
