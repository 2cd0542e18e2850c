/*
 * Keeps an in-memory map from conversation thread id to a contact (number, display name, photo
 * URI). The map is loaded from a JSON file in the app cache directory when the instance is
 * created, and starts empty if the file is missing, empty or unreadable. getContact answers from
 * memory and, on a miss, resolves that thread at once and writes a copy of the map to disk in the
 * background. ContactLoadTask re-resolves a batch of thread ids against a private copy, then puts
 * the result into the shared map on the main thread and sends a local broadcast. To resolve a
 * thread, the code takes a number from the thread or else from the conversation's first message,
 * then looks that number up in the phone contacts.
 */
package app.ads.ui

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.provider.BaseColumns
import android.provider.ContactsContract
import android.provider.Telephony.Mms
import android.provider.Telephony.MmsSms
import android.provider.Telephony.Sms
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.core.PrefsStore
import app.mms.db.Message2
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.soltetix.messenger.App
import com.soltetix.messenger.db.Provider
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

class ConversationContactCache(
        private val context: Context,
        private val preferences: PrefsStore) {

    private val CACHE_FILE_NAME = "conversationContactCache181031.json"
    /**
     * Expiry window in milliseconds: 60 * 60 * 1000 = 3,600,000, compared against the reload time
     * stored in preferences.
     */
    private val CACHE_EXPIRATION = 60 * 60 * 1000        // 60 mins

    /**
     * The short JSON keys are what the cache file holds, so renaming a SerializedName means files
     * already on disk no longer fill that field.
     */
    data class Contact(
            @SerializedName("num") var number: String = "",
            @SerializedName("nm") var name: String = "",
            @SerializedName("ph") var photoUri: String? = null)

    /**
     * Loaded once, at construction. A parse failure resets the stored reload time to 0. Any null
     * result, including a missing file, falls back to the empty LinkedHashMap below.
     */
    private val contacts: MutableMap<Long, Contact> = kotlin.run {
        val cacheFile = File(context.cacheDir, CACHE_FILE_NAME)
        if (cacheFile.exists()) {
            FileInputStream(cacheFile).use { inputStream ->
                try {
                    val gson = Gson()
                    val type = ContactMapTypeToken().type
                    // Gson returns null for an empty file, which also ends in the empty map.
                    return@run gson.fromJson<MutableMap<Long, Contact>?>(InputStreamReader(inputStream), type)
                }
                catch (e: Exception) {
                    preferences.setConversationContactCacheReloaded(0)
                    return@run null
                }
            }
        }
        else {
            return@run null
        }
    } ?: LinkedHashMap()

    /**
     * True when more than CACHE_EXPIRATION ms have passed since the stored reload time. With no
     * stored time, the default 0 makes this true.
     */
    val isCacheExpired: Boolean
        get() = System.currentTimeMillis() - preferences.getPrefs().getLong("conversationContactCacheReloaded181031", 0L) > CACHE_EXPIRATION

    /**
     * This is the map's live key set, not a copy, so it reflects later changes, including the
     * clear-and-replace done by ContactLoadTask.
     */
    val cachedThreadIds: Set<Long>
        get() = contacts.keys

    fun getContact(threadId: Long): Contact? {
        // Thread id 0 is treated as having no contact, and no lookup is made.
        if (threadId == 0L) {
            return null
        }

        var contact = contacts[threadId]

        // A miss is resolved while holding the map's lock. A copy is written to disk on the thread
        // pool only when resolveContact stored an entry, so repeated misses for unresolvable
        // threads cause no disk writes.
        if (contact == null && synchronized(contacts) { resolveContact(threadId, contacts) }) {
            CacheWriteTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contacts.toMap())
            contact = contacts[threadId]
        }

        return contact
    }

    /**
     * Resolves one thread into map, starting from the number already stored for it or else finding
     * one. Returns true only when a new or changed entry was stored, which tells callers whether
     * the map needs saving. A photo lookup that returns null never counts as a change by itself.
     * When the number or name does change, the new entry carries whatever photo URI this lookup
     * found, even null.
     */
    fun resolveContact(threadId: Long, map: MutableMap<Long, Contact>): Boolean {
        val contact = map[threadId]

        val number = contact?.number ?: getNumberForThreadId(threadId)
        if (number == null || number == "") {
            return false
        }

        // The internationally formatted number is used as the PhoneLookup key, and it stays as the
        // name when no contact matches.
        val inter = PhoneFormatter.toInternational(context, number)
        var name = inter

        var photoUri: String? = null

        // An empty formatted number skips the lookup, which leaves the name empty.
        if (inter != "") {
            try {
                val uri = Uri.withAppendedPath(
                        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(inter))

                context.contentResolver.query(
                        uri,
                        null, null, null, null)
                        .use { phoneNumberCP ->
                            if (phoneNumberCP != null && phoneNumberCP.moveToNext()) {
                                // Only the first matching contact row is used.
                                name = ContactAvatars.getDisplayName(phoneNumberCP)
                                photoUri = ContactAvatars.getPhotoUri(phoneNumberCP)
                            }
                        }
            }
            catch (e: Exception) {
                // a failed lookup keeps the formatted number as the name
            }
        }

        if (contact == null ||
                contact.number != number ||
                contact.name != name ||
                photoUri != null && contact.photoUri != photoUri) {

            map[threadId] = Contact(number, name, photoUri)
            return true
        }
        else {
            return false
        }
    }

    /**
     * Id -1 is rejected before any query. Otherwise the newest address in the thread is tried
     * first, then the first message of the conversation.
     */
    private fun getNumberForThreadId(threadId: Long): String? {
        if (threadId == -1L) {
            App.logDebug("ConversationContactCache.getNumberForThreadId", "Invalid threadId=$threadId")
            return null
        }

        getNumberForThreadId_thread(threadId)?.let {
            return it
        }

        getNumberForThreadId_conversation(threadId)?.let {
            return it
        }

        App.logDebug("ConversationContactCache.getNumberForThreadId", "Not found for ID $threadId")
        return null
    }

    /**
     * Reads the address of the newest message in the thread through Message2. A null cursor, no
     * row or a null address all return null.
     */
    private fun getNumberForThreadId_thread(threadId: Long): String? {
        context.contentResolver.query(
                ContentUris.withAppendedId(Provider.threadUri, threadId),
                arrayOf("address"), null, null,
                "date DESC LIMIT 1")
                ?.use { c ->
                    if (c.moveToNext()) {
                        val m = Message2(c)
                        m.address?.let {
                            return it
                        }
                    }
                }
        return null
    }

    private fun getNumberForThreadId_conversation(threadId: Long): String? {
        try {
            // Takes the earliest message of the conversation by normalized_date. For SMS the
            // address column is used directly. For MMS, that message's addr rows are queried, with
            // the wanted type chosen by the message box. Either result is converted to E.164, and
            // any exception is logged and gives null.
            context.contentResolver.query(ContentUris.withAppendedId(MmsSms.CONTENT_CONVERSATIONS_URI, threadId),
                        arrayOf(MmsSms.TYPE_DISCRIMINATOR_COLUMN, BaseColumns._ID, Sms.ADDRESS, Mms.MESSAGE_BOX), "thread_id=" + threadId,
                        null, "normalized_date LIMIT 1")
                    ?.use { c ->
                        if (c.moveToNext()) {
                            if (c.getString(c.getColumnIndex(MmsSms.TYPE_DISCRIMINATOR_COLUMN)) == "mms") {
                                val mmsId = c.getLong(c.getColumnIndex(BaseColumns._ID))
                                val msgBox = c.getInt(c.getColumnIndex(Mms.MESSAGE_BOX))

                                // PDU address type: 137 = sender (inbox), 151 = recipient
                                context.contentResolver.query(
                                            Uri.withAppendedPath(ContentUris.withAppendedId(Mms.CONTENT_URI, mmsId), "addr"),
                                            arrayOf(Mms.Addr.ADDRESS), "type=?", arrayOf((if (msgBox == 1) 137 else 151).toString()), null)
                                        ?.use { c ->
                                            if (c.moveToNext()) {
                                                // A null address becomes an empty string before it
                                                // is formatted.
                                                val address = c.getString(c.getColumnIndex(Mms.Addr.ADDRESS)) ?: ""
                                                App.logDebug("ConversationContactCache.getNumberForThreadId", "From MMS $address")

                                                return PhoneFormatter.toE164(context, address)
                                            }
                                        }
                            } else {
                                val address = c.getString(c.getColumnIndex(Sms.ADDRESS)) ?: ""
                                App.logDebug("ConversationContactCache.getNumberForThreadId", "From SMS $address")

                                return PhoneFormatter.toE164(context, address)
                            }
                        }
                    }
        }
        catch (e: Exception) {
            App.logError("ConversationContactCache.getNumberForThreadId", e)
        }
        return null
    }

    /**
     * Re-resolves the given thread ids on a background thread against a copy of the map, so
     * getContact keeps using the old map in the meantime. The stored reload time is updated in
     * every case. The map is written to disk and returned only if at least one entry changed.
     * Otherwise null is returned and onPostExecute leaves the map alone.
     */
    class ContactLoadTask(private val cache: ConversationContactCache) : AsyncTask<Long?, Map<Long, Contact>, Map<Long, Contact>?>() {
        /**
         * Set when the early progress broadcast goes out, so that onPostExecute does not send a
         * second one.
         */
        var broadcastSent = false

        override fun doInBackground(vararg params: Long?): Map<Long, Contact>? {
            // The copy is taken under the lock, so resolution on this thread never changes the
            // shared map.
            val tmp = synchronized(cache.contacts) { HashMap(cache.contacts) }
            var updated = 0

            params.forEachIndexed { i, threadId ->
                if (threadId != null) {
                    // A null id is skipped, but it still counts toward the index that triggers the
                    // early publish.
                    if (cache.resolveContact(threadId, tmp)) {
                        updated++
                    }
                }
                // After the 20th id (index 19) a copy of the partial map is shown early. With fewer
                // than 20 ids no progress is published.
                if (i == 19) {
                    publishProgress(HashMap(tmp))
                }
            }

            cache.preferences.setConversationContactCacheReloaded(System.currentTimeMillis())
            if (updated > 0) {
                // Written directly here because this code already runs on a background thread.
                CacheWriteTask(cache).writeCache(tmp)
                return tmp
            }

            return null
        }

        /**
         * Replaces the shared map's contents with the partial copy under the lock, then broadcasts
         * so listeners can refresh before the batch finishes.
         */
        override fun onProgressUpdate(vararg values: Map<Long, Contact>?) {
            var data: Map<Long, Contact>? = null
            if (values.isNotEmpty()) {
                data = values[0]
            }

            data?.let {
                synchronized(cache.contacts) {
                    cache.contacts.clear()
                    cache.contacts.putAll(it)
                }
            }

            LocalBroadcastManager.getInstance(cache.context).sendBroadcast(Intent("com.soltetix.messenger.utils.ConversationContactCache.ACTION_FINISHED"))
            broadcastSent = true
        }

        /**
         * Null means no entry changed. The broadcast is still sent unless onProgressUpdate already
         * sent it.
         */
        override fun onPostExecute(data: Map<Long, Contact>?) {
            data?.let {
                synchronized(cache.contacts) {
                    cache.contacts.clear()
                    cache.contacts.putAll(it)
                }
            }

            if (!broadcastSent) {
                LocalBroadcastManager.getInstance(cache.context).sendBroadcast(Intent("com.soltetix.messenger.utils.ConversationContactCache.ACTION_FINISHED"))
            }
        }
    }

    /**
     * Serializes the first map given and overwrites the cache file. getContact runs it on the
     * thread pool, while ContactLoadTask calls writeCache directly.
     */
    class CacheWriteTask(private val cache: ConversationContactCache) : AsyncTask<Map<Long, Contact>, Unit, Unit>() {

        override fun doInBackground(vararg params: Map<Long, Contact>) {
            writeCache(*params)
        }

        fun writeCache(vararg params: Map<Long, Contact>) {
            File(cache.context.cacheDir, cache.CACHE_FILE_NAME)
                    .outputStream()
                    .use {
                        val jsonStr = Gson().toJson(params[0])
                        val bytes = jsonStr.toByteArray()
                        it.write(bytes)
                    }
        }
    }
}
