package com.soltetix.messenger.secretchat

import device.Phone
import com.soltetix.messenger.App
import android.os.Looper
import com.soltetix.messenger.chat.SendSmsTask
import com.soltetix.messenger.db.Provider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SecretChatTest {
    @Test
    fun messagesOfASecretThreadLiveThirtySecondsAfterSending() {
        val app = Phone.install() as App
        val secret = Provider.getThreadIdForNumber(app, "+15550007777")
        val plain = Provider.getThreadIdForNumber(app, "+15550008888")
        app.secretChat.setSecretThread(secret, true)
        val gone = SendSmsTask(app, secret, "+15550007777", "burn after reading", -1).doInBackground()!!
        val kept = SendSmsTask(app, plain, "+15550008888", "keep me", -1).doInBackground()!!
        assertNull(app.secretChat.messageTimes!![kept.lastPathSegment!!.toLong()])

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertEquals(1, app.contentResolver.query(gone, null, null, null, null)!!.use { it.count })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(0, app.contentResolver.query(gone, null, null, null, null)!!.use { it.count })
        assertEquals(1, app.contentResolver.query(kept, null, null, null, null)!!.use { it.count })
    }
}
