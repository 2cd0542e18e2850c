/*
 * Drives ChatActivity for smsto:5551234 with the SMS role held and AsyncTask bodies run inline.
 * Sends are checked against the SmsManager shadow's last recorded parameters and against rows
 * stored through Provider. The MMS tests play the carrier by replaying one M-Send.conf through
 * each send's sentIntent. They then read each row's type and status back from the provider.
 */
package com.soltetix.messenger.chat

import device.Phone
import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.telephony.SmsManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.chat.actions.MessageViewHolder
import app.mms.db.Message2
import com.sms.mes.hands.R
import com.soltetix.messenger.db.MessagingStores
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.utils.QuickReplyView
import ezvcard.VCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    /**
     * A getter, so each use reads the application that Robolectric holds at that moment.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Phone.install()
        shadowOf(context.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        // The two-MMS test reads the first send's parameters right after execute() returns, which
        // relies on task bodies running on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    private fun open(): ChatActivity = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(context, ChatActivity::class.java).setData(Uri.parse("smsto:5551234"))).setup().get()

    private fun rows(chat: ChatActivity) = chat.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount

    /**
     * Stays null until a multipart text send is recorded, and the scheduling test relies on that.
     */
    private fun lastSms() = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams

    @Test
    fun typedTextIsSentAsSmsAndShownInTheList() {
        val chat = open()
        chat.findViewById<EditText>(R.id.editText_message).setText("hello there")
        chat.findViewById<View>(R.id.button_send).performClick()

        // The text goes out as one part to the chat's number and the input is cleared. The list
        // then shows the message as its only row.
        assertEquals("5551234", lastSms().destinationAddress)
        assertEquals(listOf("hello there"), lastSms().parts)
        assertEquals("", chat.findViewById<EditText>(R.id.editText_message).text.toString())
        val list = chat.findViewById<RecyclerView>(R.id.recyclerView)
        MessagingStores.waitFor { list.findViewHolderForAdapterPosition(0) != null }
        assertEquals(1, rows(chat))
        assertEquals("hello there", (list.findViewHolderForAdapterPosition(0) as MessageViewHolder).messageView.text.toString())
    }

    @Test
    fun quickReplyTapSendsItsText() {
        val chat = open()
        // The first quick reply's own text is what must be sent.
        val reply = chat.findViewById<QuickReplyView>(R.id.quickReply).getChildAt(0) as android.widget.TextView
        reply.performClick()

        assertEquals(listOf(reply.text.toString()), lastSms().parts)
    }

    @Test
    fun scheduledMessageIsStoredAsPending() {
        val chat = open()
        // Schedule mode is switched on directly, so sending opens a confirmation dialog whose
        // positive button stores the message.
        chat.scheduleMode = true
        chat.findViewById<EditText>(R.id.editText_message).setText("later")
        chat.findViewById<View>(R.id.button_send).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // Expects exactly one row with type 6 holding "later", a started service, and no SMS sent.
        context.contentResolver.query(Provider.contentUri, null, "type=?", arrayOf("6"), null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals("later", it.getString(it.getColumnIndex("body")))
        }
        assertNotNull(shadowOf(chat).nextStartedService)
        assertEquals(null, lastSms())
    }

    @Test
    fun backClosesTheOpenPanelAndKeepsTheChat() {
        val chat = open()
        val panel = chat.findViewById<View>(R.id.layout_keyboard)
        // Attach opens the panel. Back must then close it and drop the "keyboard" fragment without
        // finishing the chat.
        chat.findViewById<View>(R.id.button_attach).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, panel.visibility)

        chat.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, panel.visibility)
        assertEquals(null, chat.supportFragmentManager.findFragmentByTag("keyboard"))
        assertEquals(false, chat.isFinishing)
    }

    @Test
    fun twoMmsSentBeforeTheFirstIsConfirmedAreBothMarkedSent() {
        val threadId = Provider.getThreadIdForNumber(context, "5551234")
        val sms = shadowOf(SmsManager.getDefault())
        // The first send's parameters are kept now, since the second send replaces
        // lastSentMultimediaMessageParams.
        SendMmsTask(context, threadId, "5551234", VCard().apply { setFormattedName("Anna") }).execute()
        val first = sms.lastSentMultimediaMessageParams
        SendMmsTask(context, threadId, "5551234", VCard().apply { setFormattedName("Ben") }).execute()
        shadowOf(Looper.getMainLooper()).idle()
        // The carrier takes both (M-Send.conf, status Ok, message id "M1"), the first one last.
        val conf = byteArrayOf(0x8C.toByte(), 0x81.toByte(), 0x98.toByte(), 'T'.code.toByte(), 0, 0x8D.toByte(), 0x92.toByte(), 0x92.toByte(), 0x80.toByte(), 0x8B.toByte(), 'M'.code.toByte(), '1'.code.toByte(), 0)
        // The confirmation for the second send is delivered before the first, so both rows must
        // end up sent whatever the order.
        for (params in listOf(sms.lastSentMultimediaMessageParams, first)) params.sentIntent!!.send(context, Activity.RESULT_OK, Intent().putExtra(SmsManager.EXTRA_MMS_DATA, conf))
        shadowOf(Looper.getMainLooper()).idle()
        // Reads every row with transport_type 1 as (type, status) pairs.
        val sent = context.contentResolver.query(Provider.contentUri, null, "transport_type=1", null, null)!!.use { generateSequence { if (it.moveToNext()) Message2(it) else null }.map { m -> m.type to m.status }.toList() }
        assertEquals(listOf(2 to 0, 2 to 0), sent)
        // After its confirmation, the first send's PDU file, named by the "file_path" extra, must
        // be gone.
        assertEquals(false, File(shadowOf(first.sentIntent).savedIntent.getStringExtra("file_path")!!).exists())
    }

    @Test
    fun pickedImageIsSentAsMms() {
        val image = File(context.cacheDir, "pick.png")
        image.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val executor = Executors.newSingleThreadExecutor()
        // Swaps the inline executor for a real single thread. The send is therefore polled for,
        // and the executor is shut down at the end.
        ShadowPausedAsyncTask.overrideExecutor(executor)
        val chat = open()
        chat.findViewById<View>(R.id.button_attach).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Attach opens the panel that holds the gallery button, which starts an ACTION_PICK.
        chat.findViewById<Button>(R.id.button_gallery).performClick()
        val pick = shadowOf(chat).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))

        MessagingStores.waitFor { shadowOf(SmsManager.getDefault()).lastSentMultimediaMessageParams != null }
        // The carrier took it (an M-Send.conf, status Ok, message id "M1"): MmsSentReceiver marks the row sent.
        val conf = byteArrayOf(0x8C.toByte(), 0x81.toByte(), 0x98.toByte(), 'T'.code.toByte(), 0, 0x8D.toByte(), 0x92.toByte(), 0x92.toByte(), 0x80.toByte(), 0x8B.toByte(), 'M'.code.toByte(), '1'.code.toByte(), 0)
        shadowOf(SmsManager.getDefault()).lastSentMultimediaMessageParams.sentIntent!!.send(context, Activity.RESULT_OK, Intent().putExtra(SmsManager.EXTRA_MMS_DATA, conf))
        shadowOf(Looper.getMainLooper()).idle()
        val sent = context.contentResolver.query(Provider.contentUri, null, "transport_type=1", null, null)!!.use { it.moveToNext(); Message2(it) }
        // Expects type 2 and status 0, the same pair the two-MMS test expects.
        assertEquals(2 to 0, sent.type to sent.status)
        executor.shutdown()
    }
}
