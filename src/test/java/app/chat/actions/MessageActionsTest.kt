/*
 * Drives a chat's long-press menu end to end, checking its copy, like and delete rows against the
 * clipboard and the message provider. The test makes the app the SMS role holder and runs
 * AsyncTasks inline. It inserts one received message and opens its chat, then picks menu rows by
 * index through menuRow. favourite reads the stored flag back and returns -1 once the row is gone,
 * so one helper checks both liking and deletion.
 */
package app.chat.actions

import device.Phone
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.ContentValues
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.ads.ui.TitledDialog
import com.sms.mes.hands.R
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.db.MessagingStores
import com.soltetix.messenger.db.Provider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask

@RunWith(RobolectricTestRunner::class)
class MessageActionsTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * The message is looked up by its own id, so an empty cursor (-1) can only mean it was
     * deleted.
     */
    private fun favourite(id: Long) = context.contentResolver.query(ContentUris.withAppendedId(Provider.contentUri, id), null, null, null, null)!!
            .use { if (it.moveToFirst()) it.getInt(it.getColumnIndex("favourite")) else -1 }

    /** Long-press menu rows: 0 title, 1 subtitle, 2 like, 3 copy, 4 forward, 5 share, 6 delete. */
    private fun menuRow(list: RecyclerView, row: Int) {
        // The thread holds only the inserted message, so adapter position 0 is that message.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        (ShadowDialog.getLatestDialog() as TitledDialog).layout.getChildAt(row).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun copyFavouriteAndDeleteChangeClipboardAndProvider() {
        Phone.install()
        // Holding ROLE_SMS lets the app pass default-SMS-app checks, which the delete action may
        // need to write to the provider.
        shadowOf(context.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        // AsyncTasks now run on the calling thread at once, so provider writes from the menu
        // finish before idle() returns.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        context.getSharedPreferences("", Context.MODE_PRIVATE).edit().putBoolean("inappSounds", false).commit()
        val threadId = Provider.getThreadIdForNumber(context, "5557777")
        val uri = context.contentResolver.insert(ContentUris.withAppendedId(Provider.threadUri, threadId), ContentValues().apply {
            put("transport_type", 0); put("type", 1); put("address", "5557777"); put("body", "see you at 8"); put("read", 1)
        })!!
        val id = ContentUris.parseId(uri)
        val chat = Robolectric.buildActivity(ChatActivity::class.java,
                Intent(context, ChatActivity::class.java).setData(Uri.parse("smsto:5557777"))).setup().get()
        val list = chat.findViewById<RecyclerView>(R.id.recyclerView)
        // The chat loads its messages asynchronously, so the menu cannot be opened until row 0
        // exists.
        MessagingStores.waitFor { list.findViewHolderForAdapterPosition(0) != null }

        menuRow(list, 3)
        assertEquals("see you at 8", (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)

        // Liking sets the stored favourite column to 1.
        menuRow(list, 2)
        assertEquals(1, favourite(id))

        // Delete does not act at once: it opens an AlertDialog, and only its positive button
        // removes the row.
        menuRow(list, 6)
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<View>(R.id.button_positive)!!.performClick()
        // The deletion is not awaited by idle(), so the test polls until the row disappears.
        MessagingStores.waitFor { favourite(id) == -1 }
        assertEquals(-1, favourite(id))
    }
}
