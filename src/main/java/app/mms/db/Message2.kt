/*
 * Turns one cursor row into a message object, and can then fill in its MMS content from the system
 * MMS part provider. Each column is optional: a projection that lacks a column leaves that field
 * at a fixed default. loadMmsParts looks up the parts whose "mid" equals systemId. It joins text
 * parts and vCard formatted names into body and collects vCard and image bytes into media. A
 * preview load leaves media null, so a later full call still runs.
 */
package app.mms.db

import android.content.Context
import android.database.Cursor
import android.net.Uri
import com.soltetix.messenger.App
import ezvcard.Ezvcard

class Message2(
    cursor: Cursor
) {
    /**
     * An MMS part's content type with its raw bytes; equals and hashCode compare the byte
     * contents, because arrays otherwise compare by identity.
     */
    class Media(
        val mimeType: String,
        val data: ByteArray
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Media) return false
            if (mimeType != other.mimeType) return false
            if (!data.contentEquals(other.data)) return false
            return true
        }

        override fun hashCode(): Int {
            var result = mimeType.hashCode()
            // Built from the byte contents and the MIME type, so two Media that are equal also
            // hash equally.
            result = 31 * data.contentHashCode() + result
            return result
        }

        override fun toString(): String {
            return "Media(mimeType=$mimeType, data=${data.contentToString()})"
        }

        companion object {
            /**
             * A null type gives false; the "image/" prefix match is case-sensitive.
             */
            fun isImage(mimeType: String?) = mimeType != null && mimeType.startsWith("image/")
            /**
             * A null type gives false; the match ignores case.
             */
            fun isVcard(mimeType: String?) = mimeType?.lowercase() == "text/x-vcard" || mimeType?.lowercase() == "text/vcard"
        }
    }

    /**
     * Each read checks getColumnIndex for -1 first; missing numeric columns become 0 and missing
     * text columns become null.
     */
    val messageId = if (cursor.getColumnIndex("_id") != -1) cursor.getLong(cursor.getColumnIndex("_id")) else 0L
    val threadId = if (cursor.getColumnIndex("thread_id") != -1) cursor.getLong(cursor.getColumnIndex("thread_id")) else 0L
    val type = if (cursor.getColumnIndex("type") != -1) cursor.getInt(cursor.getColumnIndex("type")) else 0
    val address = if (cursor.getColumnIndex("address") != -1) cursor.getString(cursor.getColumnIndex("address")) else null
    val date = if (cursor.getColumnIndex("date") != -1) cursor.getLong(cursor.getColumnIndex("date")) else 0L
    var body = if (cursor.getColumnIndex("body") != -1) cursor.getString(cursor.getColumnIndex("body")) else null
    val status = if (cursor.getColumnIndex("status") != -1) cursor.getInt(cursor.getColumnIndex("status")) else 0
    val transportType = if (cursor.getColumnIndex("transport_type") != -1) cursor.getInt(cursor.getColumnIndex("transport_type")) else 0

    // These columns are read but their values are not kept
    init {
        if (cursor.getColumnIndex("creator") != -1) cursor.getString(cursor.getColumnIndex("creator"))
        if (cursor.getColumnIndex("read") != -1) cursor.getInt(cursor.getColumnIndex("read"))
    }

    val systemId = if (cursor.getColumnIndex("system_id") != -1) cursor.getLong(cursor.getColumnIndex("system_id")) else 0L
    /**
     * A missing column reads as false; any nonzero value reads as true.
     */
    val favourite = cursor.getColumnIndex("favourite") != -1 && cursor.getInt(cursor.getColumnIndex("favourite")) != 0
    /**
     * Defaults to -1, the same default the message table gives sub_id.
     */
    val subId = if (cursor.getColumnIndex("sub_id") != -1) cursor.getInt(cursor.getColumnIndex("sub_id")) else -1
    var mmsType = if (cursor.getColumnIndex("mms_type") != -1) cursor.getString(cursor.getColumnIndex("mms_type")) else null
    /**
     * Stays null until a non-preview loadMmsParts completes; loadMmsParts skips its work once this
     * is set.
     */
    var media: List<Media>? = null

    fun loadMmsParts(context: Context, previewOnly: Boolean) {
        // Transport type 1 marks an MMS message
        if (transportType == 1 && media == null) {
            val bodyBuilder = StringBuilder()
            // This local list shadows the property and is published only when not in preview mode.
            val media = mutableListOf<Media>()
            val cursor = context.contentResolver.query(
                Uri.parse("content://mms/part"),
                null,
                "mid=$systemId",
                null,
                null
            )
            cursor?.use {
                while (it.moveToNext()) {
                    val partMimeType = it.getString(it.getColumnIndex("ct"))
                    if (partMimeType == "text/plain") {
                        // A part with a non-null _data has its content read through its part URI,
                        // and an unopenable stream gives ""; otherwise the inline text column is
                        // used.
                        val text: String? = it.getString(it.getColumnIndex("_data"))?.let { data ->
                            context.contentResolver.openInputStream(Uri.parse("content://mms/part/${it.getString(it.getColumnIndex("_id"))}"))?.use {
                                String(it.readBytes())
                            } ?: ""
                        } ?: it.getString(it.getColumnIndex("text"))
                        // The newline goes only between pieces. For example, a "Hi" text part
                        // followed by a vCard named Ann yields "Hi\nAnn".
                        if (bodyBuilder.isNotEmpty())
                            bodyBuilder.append("\n")
                        bodyBuilder.append(text)
                    } else if (partMimeType == "application/smil")
                        // SMIL layout parts add nothing and do not set mmsType.
                        continue
                    else {
                        // The first part that is neither plain text nor SMIL sets mmsType, unless
                        // the cursor already supplied one.
                        if (mmsType == null)
                            mmsType = partMimeType
                        if (Media.isVcard(partMimeType)) {
                            // If the stream cannot be opened, `continue` skips the whole part, so
                            // neither media nor body changes.
                            val data = context.contentResolver.openInputStream(Uri.parse("content://mms/part/${it.getString(it.getColumnIndex("_id"))}"))?.use { it.readBytes() } ?: continue
                            media.add(Media(partMimeType, data))

                            val text = String(data)
                            // The vCard's formatted name is appended to body even in preview mode;
                            // a card without one, or text with no card, adds an empty line.
                            val vCard = Ezvcard.parse(text).first()
                            if (bodyBuilder.isNotEmpty())
                                bodyBuilder.append("\n")
                            bodyBuilder.append(vCard?.formattedName?.value ?: "")
                        } else if (!previewOnly && Media.isImage(partMimeType)) {
                            // Image bytes are read only in full loads; previews skip them.
                            val data = context.contentResolver.openInputStream(Uri.parse("content://mms/part/${it.getString(it.getColumnIndex("_id"))}"))?.use { it.readBytes() } ?: continue
                            media.add(Media(partMimeType, data))
                        } else
                            if (!previewOnly)
                                // Any other type is logged only in full loads and is otherwise
                                // ignored.
                                App.logDebug("Message.loadMmsParts", "Unsupported MMS part content type: $partMimeType")
                    }
                }
            }
            // Replaces the cursor's body in both modes; a message with no text or vCard parts ends
            // up with an empty body.
            body = bodyBuilder.toString()
            if (!previewOnly)
                this.media = media
        }
    }
}
