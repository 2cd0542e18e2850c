/*
 * Builds contact avatars and contact-list cursors for the UI. createAvatarDrawable picks a
 * downloaded avatar image chosen by the name's hash, or else tints the bundled avatar with a
 * per-address chat colour. bindAvatar feeds an ImageView from a photo URI through Glide, from that
 * generated drawable, or clears it. createContactsLoader queries phone rows sorted by name, and
 * buildContactsCursor reduces those rows to one per contact, with an optional leading row. The
 * cursor helpers read columns by name, so the cursor passed in must carry them.
 */
package app.ads.ui

import androidx.core.content.res.ResourcesCompat
import androidx.loader.content.CursorLoader
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.soltetix.messenger.App
import com.soltetix.messenger.ResourceDownloadService
import com.sms.mes.hands.R
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.BaseColumns
import android.provider.ContactsContract
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.util.Locale

class ContactAvatars {
    companion object {
        /**
         * A null display name becomes an empty string, so callers always get a non-null value.
         */
        fun getDisplayName(cursor: Cursor) =
                cursor.getString(cursor.getColumnIndex("display_name")) ?: ""
        /**
         * Unlike getDisplayName, this passes null through when the contact has no photo.
         */
        fun getPhotoUri(cursor: Cursor) =
                cursor.getString(cursor.getColumnIndex("photo_uri"))

        /**
         * An explicit color replaces the per-address chat colour, but only for the tinted
         * fallback; a downloaded image is never tinted.
         */
        fun createAvatarDrawable(context: Context,
                                 contactName: String,
                                 contactAddress: String,
                                 color: Int? = null): Drawable {

            var downloadOverride = App.from(context).prefs.downloadAvatars()
            var drawable = if (downloadOverride) {
                // The downloaded image is used only when the preference is on and the archive is
                // reported as downloaded; any other case falls through to the tinted default with
                // drawable still null.
                if (ResourceDownloadService
                                .isResourceDownloaded(context, "avatars.zip")) {

                    // The file is chosen by the name's hash modulo 20, so the same name always
                    // maps to the same file; for example a hash of 47 gives 47 % 20 = 7 and
                    // "avatar07.png".
                    String.format(Locale.US, "avatar%02d.png",
                            Math.abs(contactName.hashCode()) % 20).let { avatarFileName ->

                        File(context.filesDir, avatarFileName).let { avatarFile ->
                            if (avatarFile.exists()) {
                                // use closes the stream once the drawable is decoded, including
                                // when decoding throws.
                                avatarFile.inputStream().use { stream ->
                                    Drawable.createFromResourceStream(
                                            context.resources, null, stream, avatarFileName)
                                }
                            } else {
                                // A missing file also falls back to the tinted default below.
                                null
                            }
                        }
                    }
                } else null
            } else null

            if (drawable == null) {
                // mutate gives this drawable its own state, so the colour filter does not tint
                // other users of the same resource.
                drawable = context.resources
                        .getDrawable(R.drawable.avatar).mutate()
                        .apply {
                            // the color index is an offset into consecutive color resources
                            setColorFilter(
                                    color ?: ResourcesCompat.getColor(context.resources,
                                            App.from(context).prefs.getChatColorIndex(contactAddress) + R.color.chat_colour_0,
                                            null),
                                    PorterDuff.Mode.SRC_ATOP)
                        }
            }

            return drawable
        }

        fun bindAvatar(nameView: TextView?, avatarView: ImageView?,
                              contactName: String?,
                              contactAddress: String,
                              contactPhotoUri: String?,
                              color: Int? = null) {
            // A null name is shown as empty text.
            nameView?.apply { text = contactName ?: "" }

            avatarView?.also { imageView ->
                if (contactPhotoUri != null) {
                    Glide.with(imageView)
                            .load(Uri.parse(contactPhotoUri))
                            .apply(RequestOptions.circleCropTransform())
                            .into(imageView)
                } else {
                    if (contactName != null && contactName != "") {
                        // Any pending Glide request is cleared first so it cannot finish later and
                        // overwrite the drawable set directly below.
                        Glide.with(imageView)
                                .clear(imageView)
                        imageView.setImageDrawable(
                                createAvatarDrawable(imageView.context,
                                        contactName, contactAddress, color))
                    } else {
                        // With neither photo nor name, loading a null drawable through Glide
                        // cancels earlier requests and leaves the view empty.
                        Glide.with(imageView)
                                .load(null as Drawable?)
                                .into(imageView)
                    }
                }
            }
        }

        /**
         * Rows are sorted case-insensitively by display name, and the limit is appended to the
         * sort clause; for example limit 5 gives "lower(display_name) ASC LIMIT 5".
         */
        fun createContactsLoader(context: Context,
                                        selection: String? = null,
                                        selectionArgs: Array<String>? = null,
                                        limit: Int? = null): CursorLoader {
            return CursorLoader(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            arrayOf(ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                                    ContactsContract.CommonDataKinds.Phone.PHOTO_URI),
                            selection,
                            selectionArgs,
                            "lower(${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}) ASC" +
                                    (if (limit != null) " LIMIT $limit" else ""))
        }

        /**
         * extraValues, when given, becomes the first row and must supply values for the four
         * columns in this order.
         */
        fun buildContactsCursor(contactsCursor: Cursor,
                                       extraValues: Array<Any?>? = null): Cursor {
            return MatrixCursor(arrayOf(BaseColumns._ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_URI))
                    .apply {
                        if (extraValues != null) addRow(extraValues)
                    }
                    .also { matrixCursor ->
                        contactsCursor.moveToPosition(-1)
                        // Only consecutive rows with the same contact id are merged, keeping the
                        // first phone number; contact ids 3, 3, 5 produce rows 3 and 5, while 3,
                        // 5, 3 keeps all three.
                        var lastContactId = -1L
                        while (contactsCursor.moveToNext()) {
                            contactsCursor.getLong(
                                    contactsCursor.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID))
                                    .also { if (lastContactId != it) {
                                        lastContactId = it
                                        contactsCursor.run {
                                            // The contact id fills the _ID column, so each output
                                            // row carries the contact's id.
                                            matrixCursor.addRow(arrayOf(lastContactId,
                                                    contactsCursor.getString(contactsCursor.getColumnIndex(
                                                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)),
                                                    contactsCursor.getString(contactsCursor.getColumnIndex(
                                                        ContactsContract.CommonDataKinds.Phone.NUMBER)),
                                                    contactsCursor.getString(contactsCursor.getColumnIndex(
                                                            ContactsContract.CommonDataKinds.Phone
                                                                           .PHOTO_URI))))
                                        }
                                    } }
                        }
                    }
        }
    }
}
