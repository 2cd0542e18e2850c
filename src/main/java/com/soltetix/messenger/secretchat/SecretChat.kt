package com.soltetix.messenger.secretchat

import android.content.ContentUris
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.soltetix.messenger.App
import com.soltetix.messenger.db.Provider

/**
 * Secret threads: each message of a secret thread lives 30 seconds from the moment it is sent or
 * read, then it is deleted. messageTimes keeps those start moments (message id to epoch ms), which
 * MessageViewHolder counts down from.
 */
class SecretChat(val app: App) {
    private val prefs = app.getSharedPreferences("secretChat", Context.MODE_PRIVATE)
    private val handler = Handler(Looper.getMainLooper())

    var messageTimes: MutableMap<Long, Long>? = prefs.getString("messageTimes", "")!!.split(",").filter { it.isNotEmpty() }
        .associate { it.substringBefore(':').toLong() to it.substringAfter(':').toLong() }.toMutableMap()

    init {
        // Messages whose time ran out while the app was not running are deleted now.
        messageTimes?.forEach { (id, start) -> scheduleDelete(id, start) }
    }

    fun isSecretThread(threadId: Long) = prefs.getStringSet("threads", emptySet())!!.contains(threadId.toString())

    fun setSecretThread(threadId: Long, secret: Boolean) {
        val threads = prefs.getStringSet("threads", emptySet())!!.toMutableSet()
        if (secret) threads.add(threadId.toString()) else threads.remove(threadId.toString())
        prefs.edit().putStringSet("threads", threads).apply()
    }

    fun markSent(threadId: Long, messageId: Long) = start(threadId, messageId)

    fun markRead(threadId: Long, messageId: Long) = start(threadId, messageId)

    @Synchronized
    private fun start(threadId: Long, messageId: Long) {
        val times = messageTimes ?: return
        if (!isSecretThread(threadId) || times.containsKey(messageId)) return
        val now = System.currentTimeMillis()
        times[messageId] = now
        save()
        scheduleDelete(messageId, now)
    }

    private fun scheduleDelete(messageId: Long, start: Long) {
        handler.postDelayed({
            app.contentResolver.delete(ContentUris.withAppendedId(Provider.contentUri, messageId), null, null)
            synchronized(this) {
                messageTimes?.remove(messageId)
                save()
            }
        }, Math.max(0L, start + LIFETIME - System.currentTimeMillis()))
    }

    private fun save() {
        prefs.edit().putString("messageTimes", messageTimes?.entries?.joinToString(",") { "${it.key}:${it.value}" }).apply()
    }

    companion object {
        /** How long a secret message lives after it is sent or read, in ms (the viewer's countdown). */
        const val LIFETIME = 30000L
    }
}
