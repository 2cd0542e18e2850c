/*
 * Sends one image or contact card as an MMS on a background thread and follows it until the radio
 * reports back. doInBackground turns the Uri or VCard in data into bytes and a MIME type. sendMms
 * wraps them in parts, and buildSendRequest turns those into a SendReq with a SMIL layout. The
 * request is persisted to the system outbox, copied into the app's Provider and marked pending,
 * and the composed PDU goes to SmsManager through a temp file. MmsSentReceiver, fired by the
 * pending intent, updates the stored row, deletes the file and marks the message sent.
 */
package com.soltetix.messenger.chat

import app.ads.ui.ImageFiles
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.Telephony
import android.telephony.SmsManager
import android.text.TextUtils
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.mms.MMSPart
import com.google.android.mms.MmsException
import com.google.android.mms.pdu_alt.CharacterSets
import com.google.android.mms.pdu_alt.EncodedStringValue
import com.google.android.mms.pdu_alt.PduBody
import com.google.android.mms.pdu_alt.PduComposer
import com.google.android.mms.pdu_alt.PduHeaders
import com.google.android.mms.pdu_alt.PduParser
import com.google.android.mms.pdu_alt.PduPart
import com.google.android.mms.pdu_alt.PduPersister
import com.google.android.mms.pdu_alt.SendConf
import com.google.android.mms.pdu_alt.SendReq
import com.soltetix.messenger.App
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.db.SyncService
import ezvcard.Ezvcard
import ezvcard.VCard
import ezvcard.VCardVersion
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.ref.WeakReference

/**
 * Runs as an AsyncTask whose result is the app's thread uri for threadId. It returns null when the
 * context is gone, when the image uri has no path, or when loading or encoding the data throws.
 * Failures inside sendMms are logged there and do not change the result. data may be a Uri (image)
 * or a VCard; any other type sends nothing and still returns the thread uri.
 */
class SendMmsTask(
        context: Context,
        private val threadId: Long,
        private val number: String,
        private val data: Any
) : AsyncTask<Unit, Unit, Uri?>() {

    /**
     * A weak reference lets the context be collected while the task runs, so doInBackground and
     * buildSendRequest each re-read it and check for null.
     */
    private val contextRef = WeakReference(context)

    // Internal method to actually send an MMS message through the telephony APIs
    private fun sendMms(context: Context, text: String?, to: Array<String>, bytesArray: Array<ByteArray>, types: Array<String>, subject: String?) {
        // Create the necessary MMS request data
        val parts = mutableListOf<MMSPart>()
        // A null or empty text adds no text part; doInBackground always passes "", so its messages
        // hold only the media part.
        if (text != null && text != "") {
            val part = MMSPart()
            part.Name = "text"
            part.MimeType = "text/plain"
            part.Data = text.toByteArray(Charsets.UTF_8)
            parts.add(part)
        }
        // bytesArray and types are parallel arrays, and types[i] must exist for every
        // bytesArray[i]. Otherwise indexing throws before the try block, out of sendMms.
        for (i in bytesArray.indices) {
            val bytes = bytesArray[i]
            val part = MMSPart()
            part.MimeType = types[i]
            // Each media part is named from the current time, e.g. "image_123", and
            // buildSendRequest reuses this name as content location and content id.
            part.Name = "image_" + System.currentTimeMillis()
            part.Data = bytes
            parts.add(part)
        }

        // Every failure from here on is only logged, so doInBackground still returns the thread
        // uri even when nothing was sent.
        try {
            // Build the send request
            val sendRequest = buildSendRequest(to, subject, parts)
            // Write an outgoing message into the content provider
            var messageUri = PduPersister.getPduPersister(context).persist(sendRequest,
                    Uri.parse("content://mms/outbox"), true, false, null, -1)

            // Make sure the stored message landed in the expected thread
            context.contentResolver.query(messageUri,
                    null, null, null, null)?.use {
                // persist may have filed the message under a different system thread than
                // threadId; moving it back first lets the sync below read it into the right
                // conversation.
                if (it.moveToNext()) {
                    val storedThreadId = it.getLong(it.getColumnIndex(Telephony.BaseMmsColumns.THREAD_ID))
                    if (storedThreadId != threadId) {
                        // Move the message to the expected thread
                        App.logDebug("SendMmsTask.sendMmsMessage", "MMS saved to thread $threadId is in thread $storedThreadId")
                        val values = ContentValues()
                        values.put(Telephony.BaseMmsColumns.THREAD_ID, threadId)
                        context.contentResolver.update(messageUri, values, null, null)
                    }
                }
            }

            // Synchronously trigger a message sync on this most recently sent message
            SyncService.syncThread(context, threadId)
            // The system row id is the last path segment of the persisted uri, so a uri ending in
            // /57 gives 57; a uri with no segment falls back to 0.
            val messageId = messageUri.lastPathSegment?.toLong() ?: 0L
            // Look up the matching message in our own provider (type 1 is MMS)
            val message = Provider.findBySystemId(context, 1, messageId)
            // From here messageUri names the app's own provider row when the sync found it;
            // otherwise the status update and the pending intent below still target the system
            // uri.
            if (message != null) {
                messageUri = ContentUris.withAppendedId(Provider.contentUri, message.messageId)
            } else {
                App.logError("SendMmsTask.sendMmsMessage", Exception("Failed to read $messageUri into our provider"))
            }

            // Update the message to be pending until it can be sent by SmsManager
            val values = ContentValues(1)
            // Status 32 goes to whichever uri messageUri now holds, and MmsSentReceiver later
            // overwrites it with 0 on success or 64 on failure.
            values.put("status", 32)
            context.contentResolver.update(messageUri, values, null, null)

            // The temp file holds the composed PDU for SmsManager to read. Its path travels in the
            // pending intent so MmsSentReceiver can delete the file on both outcomes.
            val tmpFile = ImageFiles(context).newImageFile()
            // The message uri as data keeps each message's pending intent apart, so FLAG_CANCEL_CURRENT
            // cancels only an earlier one for this same message.
            val pendingIntent = PendingIntent.getBroadcast(context, 0,
                    Intent(context, MmsSentReceiver::class.java).setData(messageUri)
                            .putExtra("content_uri", messageUri.toString())
                            .putExtra("threadId", threadId)
                            .putExtra("file_path", tmpFile.path),
                    PendingIntent.FLAG_CANCEL_CURRENT)

            // Actually send the MMS through SmsManager
            val contentUri = ImageFiles.writeImage(context, PduComposer(context, sendRequest).make(), tmpFile)

            // Group MMS is switched off and the size cap passed to the platform is 800 * 1024 =
            // 819200 bytes.
            val extras = Bundle()
            extras.putBoolean(SmsManager.MMS_CONFIG_GROUP_MMS_ENABLED, false)
            extras.putInt(SmsManager.MMS_CONFIG_MAX_MESSAGE_SIZE, 800 * 1024) // Max size of 800KB
            val manager = SmsManager.getDefault()
            manager.sendMultimediaMessage(context, contentUri, null, extras, pendingIntent)
            // Analytics and the local ACTION_MMS_SENT broadcast fire once the message is handed to
            // SmsManager, before the send result is known.
            App.logAnalyticsEvent(context, App.AnalyticsEvent.MmsSent)
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("com.soltetix.messenger.ACTION_MMS_SENT"))
        } catch (e: Exception) {
            App.logError("SendMmsTask.sendMmsMessage", e)
        }
    }

    override fun doInBackground(vararg params: Unit): Uri? {
        val context = contextRef.get()
        try {
            if (context == null) {
                return null
            }
            if (data is Uri) {
                // A Uri without a path ends the task with null before any message is stored.
                val path = data.path ?: return null
                // Glide loads synchronously with submit().get(), which blocks this background
                // thread. The bitmap is scaled to fit within 1024x1024 and bypasses the memory
                // cache.
                ByteArrayOutputStream().use { bos ->
                    val bitmap = Glide.with(context).asBitmap().load(data)
                            .apply(RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL).override(1024, 1024)
                                    .downsample(DownsampleStrategy.FIT_CENTER))
                            .submit().get()
                    // The type only decides PNG versus JPEG below. Content uris ask the resolver,
                    // resource uris count as PNG, and other uris use the file extension, so
                    // "photo.jpg" gives "image/jpg" and a name with no dot gives "image/".
                    val type = when (data.scheme) {
                        "content" -> context.contentResolver.getType(data) ?: "image/xyz"
                        ContentResolver.SCHEME_ANDROID_RESOURCE -> "image/png"
                        else -> {
                            val name = File(path).name
                            val index = name.lastIndexOf('.')
                            val extension = if (index == -1) {
                                ""
                            } else {
                                name.substring(index + 1, name.length)
                            }
                            "image/$extension"
                        }
                    }
                    App.logDebug("SendMmsTask.doInBackground", "Image type is $type")

                    // Only "image/png" stays PNG. Every other type is recompressed to JPEG at
                    // quality 90, and the part is labeled image/jpeg.
                    bitmap.compress(if (type == "image/png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 90, bos)
                    sendMms(context, "", arrayOf(number), arrayOf(bos.toByteArray()), arrayOf(if (type == "image/png") type else "image/jpeg"), null)
                }
            } else if (data is VCard) {
                // The contact is written as vCard 2.1 text and sent as a single text/x-vcard part
                // with no text part beside it.
                val compiled = Ezvcard.write(data).version(VCardVersion.V2_1).go()
                val bytes = compiled.toByteArray(Charsets.UTF_8)
                sendMms(context, "", arrayOf(number), arrayOf(bytes), arrayOf("text/x-vcard"), null)
            }
            // Returned even when sendMms logged a failure.
            return ContentUris.withAppendedId(Provider.threadUri, threadId)
        } catch (e: Exception) {
            App.logError("SendMmsTask.doInBackground", e)
            return null
        }
    }

    /**
     * Builds the request in three passes: recipients, subject and date; one PduPart per MMSPart
     * with a running byte count; then a SMIL part placed first. parts must not be empty, since
     * body.getPart(0) reads the first part.
     */
    private fun buildSendRequest(to: Array<String>, subject: String?, parts: List<MMSPart>): SendReq {
        val sendRequest = SendReq()
        for (recipient in to) {
            val number = EncodedStringValue(recipient)
            sendRequest.addTo(number)
        }
        if (!TextUtils.isEmpty(subject)) {
            val value = EncodedStringValue(subject)
            sendRequest.setSubject(value)
        }
        // MMS dates are in seconds, so 5500 ms becomes 5.
        val timeInSecs = System.currentTimeMillis() / 1000
        sendRequest.setDate(timeInSecs)
        val body = PduBody()
        var index = 0
        var messageSize = 0
        while (index < parts.size) {
            val part = parts[index]
            val name = part.Name
            val pduPart = PduPart()
            if (part.MimeType.startsWith("text")) {
                // Only text parts get a UTF-8 charset; media parts carry raw bytes.
                pduPart.setCharset(CharacterSets.UTF_8)
            }
            pduPart.setContentType(part.MimeType.toByteArray(Charsets.UTF_8))
            pduPart.setContentLocation(name.toByteArray(Charsets.UTF_8))
            // A name with a dot loses its extension in the content id, so "photo.jpg" gives id
            // "photo". Names from sendMms such as "image_123" have no dot and are used whole.
            val extensionIndex = name.indexOf(".")
            if (extensionIndex != -1) {
                pduPart.setContentId(name.substring(0, extensionIndex).toByteArray(Charsets.UTF_8))
            } else {
                pduPart.setContentId(name.toByteArray(Charsets.UTF_8))
            }
            pduPart.setData(part.Data)
            body.addPart(pduPart)
            // The count covers only the text and media parts; the SMIL part added later is not in
            // setMessageSize.
            messageSize += pduPart.data.size // increase the total message size counter
            index++
        }
        // The SMIL image source is the first part's name, file name or location, else its content id
        val smilPart = body.getPart(0)
        // Parts built here set only content location and content id, so src ends up as the content
        // location, e.g. "image_123".
        var src = smilPart.name
        if (src == null) {
            src = smilPart.filename
            if (src == null) {
                src = smilPart.contentLocation
            }
        }
        // The content id fallback gets a "cid:" prefix, the form SMIL uses to refer to a part by
        // content id.
        val contentId = if (src == null) {
            val srcBytes = smilPart.contentId
            "cid:" + String(srcBytes)
        } else {
            String(src)
        }
        // The layout shows the first part alone for 8000 ms. When a text part exists it comes
        // first, so the text is what the img element references.
        val smilStr = "<smil xmlns=\"http://www.w3.org/2001/SMIL20/Language\"><head><layout/></head><body><par dur=\"8000ms\"><img src=\"$contentId\"/></par></body></smil>"
        val smil = PduPart()
        smil.setContentId("smil".toByteArray(Charsets.UTF_8))
        smil.setContentLocation("smil.xml".toByteArray(Charsets.UTF_8))
        smil.setContentType("application/smil".toByteArray(Charsets.UTF_8))
        smil.setData(smilStr.toByteArray(Charsets.UTF_8))
        // Inserted at index 0 so the SMIL part precedes the parts it describes.
        body.addPart(0, smil)
        sendRequest.setBody(body)
        sendRequest.setMessageSize(messageSize.toLong())

        sendRequest.setMessageClass("personal".toByteArray(Charsets.UTF_8))

        // Set message expiry to a week
        sendRequest.setExpiry(7 * 24 * 60 * 60L)
        // Read and delivery reports start off, and the delivery flag is then replaced by the
        // user's preference when the context is still alive. An MmsException from these setters is
        // ignored, leaving the request as built so far.
        try {
            sendRequest.setPriority(PduHeaders.PRIORITY_NORMAL)
            sendRequest.setReadReport(PduHeaders.VALUE_NO)
            sendRequest.setDeliveryReport(PduHeaders.VALUE_NO)
            val context = contextRef.get()
            if (context != null) {
                val deliveryReport = App.from(context).prefs.isDeliveryReport()
                sendRequest.setDeliveryReport(if (deliveryReport) PduHeaders.VALUE_YES else PduHeaders.VALUE_NO)
            }
        } catch (e: MmsException) { }

        return sendRequest
    }

    /**
     * Receives the pending intent from sendMms once SmsManager finishes, and relies on the
     * content_uri, threadId and file_path extras that sendMms puts on it.
     */
    class MmsSentReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Mark the message as sent and store the message id from the send confirmation
            val uri = Uri.parse(intent.getStringExtra("content_uri"))
            // A failed send deletes the temp file and marks the row failed (status 64).
            if (resultCode != Activity.RESULT_OK) {
                Log.e(MmsSentReceiver::class.java.name, "MMS send failed: $resultCode")
                File(intent.getStringExtra("file_path")).delete()
                context.contentResolver.update(uri, ContentValues(1).apply { put("status", 64) }, null, null)
                return
            }
            val values = ContentValues(1)
            // Success writes type 2 and status 0 to the same row that was set to 32 before
            // sending.
            values.put("type", 2)
            values.put("status", 0)

            // The send confirmation arrives as PDU bytes in EXTRA_MMS_DATA; only a SendConf
            // carrying a message id adds MESSAGE_ID to the update.
            val pdu = PduParser(intent.getByteArrayExtra(SmsManager.EXTRA_MMS_DATA), false).parse()
            if (pdu is SendConf) {
                if (pdu.messageId != null) {
                    values.put(Telephony.BaseMmsColumns.MESSAGE_ID, String(pdu.messageId, Charsets.UTF_8))
                }
            }

            // A failed update is ignored, so the temp file is still deleted and markSent still
            // runs.
            try {
                context.contentResolver.update(uri, values, null, null)
            } catch (e: Exception) { }
            val file = File(intent.getStringExtra("file_path"))
            file.delete()
            // The id passed to markSent is the uri's last segment. That is the app provider id
            // when sendMms found the row, and the system id otherwise.
            App.from(context).secretChat.markSent(intent.getLongExtra("threadId", 0),
                    uri.lastPathSegment!!.toLong())
        }
    }
}
