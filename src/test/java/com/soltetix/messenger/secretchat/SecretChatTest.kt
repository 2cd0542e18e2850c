/*
 * Checks under Robolectric that a thread marked secret loses its messages about thirty seconds
 * after they are sent, while other threads keep theirs. It also checks that a chat opened through
 * the secretChat deep link shows a countdown on the message it sends. Each test starts from the
 * freshly set-up phone that Phone.install returns, and drives time and background work by hand.
 */
package com.soltetix.messenger.secretchat

import device.Phone
import com.soltetix.messenger.App
import android.app.role.RoleManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telephony.SmsManager
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.chat.actions.MessageViewHolder
import com.sms.mes.hands.R
import com.soltetix.messenger.chat.SendSmsTask
import com.soltetix.messenger.db.MessagingStores
import com.soltetix.messenger.db.Provider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SecretChatTest {
    @Test
    fun messagesOfASecretThreadLiveThirtySecondsAfterSending() {
        val app = Phone.install() as App
        val secret = Provider.getThreadIdForNumber(app, "+15550007777")
        val plain = Provider.getThreadIdForNumber(app, "+15550008888")
        app.secretChat.setSecretThread(secret, true)
        // doInBackground is called directly, so each send is stored before the next line runs. It
        // returns the URI of the new SMS row, whose last segment is that row's id.
        val gone = SendSmsTask(app, secret, "+15550007777", "burn after reading", -1).doInBackground()!!
        val kept = SendSmsTask(app, plain, "+15550008888", "keep me", -1).doInBackground()!!
        // Only messages of secret threads get an entry in messageTimes, so the plain message's id
        // must map to null.
        assertNull(app.secretChat.messageTimes!![kept.lastPathSegment!!.toLong()])

        // The main looper's clock decides when the message is deleted. At 29 seconds the secret
        // message is still there, and by 31 seconds it is gone, so its lifetime ends between the
        // two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertEquals(1, app.contentResolver.query(gone, null, null, null, null)!!.use { it.count })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(0, app.contentResolver.query(gone, null, null, null, null)!!.use { it.count })
        // The plain message outlives the same 31 seconds.
        assertEquals(1, app.contentResolver.query(kept, null, null, null, null)!!.use { it.count })
    }

    @Test
    fun theSecretChatDeepLinksChatCountsDownItsSentMessage() {
        val app = Phone.install() as App
        // Granting ROLE_SMS makes the app the default SMS app for this chat.
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        // AsyncTasks run inline on the calling thread, so the send runs during performClick.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // The chat as the chat list opens it for the "secretChat" deep link.
        val chat = Robolectric.buildActivity(app.chatActivityClass, Intent(app, app.chatActivityClass).setData(Uri.parse("smsto:+15550007777"))
            .putExtra("com.soltetix.messenger.chat.EXTRA_DEEPLINK_ACTION", "secretChat")).setup().get()
        chat.findViewById<EditText>(R.id.editText_message).setText("burn after reading")
        chat.findViewById<View>(R.id.button_send).performClick()
        // Waits until the send reaches SmsManager, whose shadow records it.
        MessagingStores.waitFor { shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams != null }
        // The network reports it sent.
        shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams.sentIntents[0].send()
        val list = chat.findViewById<RecyclerView>(R.id.recyclerView)
        // Its row shows the seconds it has left.
        MessagingStores.waitFor { (list.findViewHolderForAdapterPosition(0) as? MessageViewHolder)?.countdownView?.visibility == View.VISIBLE }
    }
}
