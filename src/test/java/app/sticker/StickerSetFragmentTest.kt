/*
 * Opens a chat's sticker pager and taps stickers in set 0. Tapping the locked sticker at position
 * 1 must start the DailyGiftDialog activity. Tapping the unlocked one at position 0 must send an
 * MMS.
 */
package app.sticker

import device.Phone
import com.soltetix.messenger.App
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telephony.SmsManager
import android.view.View
import android.widget.GridView
import com.sms.mes.hands.R
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.db.MessagingStores
import com.soltetix.messenger.sticker.DailyGiftDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelephony
import java.util.concurrent.Executors
import org.robolectric.shadows.ShadowPausedAsyncTask

@RunWith(RobolectricTestRunner::class)
class StickerSetFragmentTest {
    @Test
    fun unlockedStickerTapSendsItAndALockedOneOpensTheDailyGift() {
        val app = Phone.install() as App
        // The app is made the default SMS package, so it is allowed to send.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)
        val executor = Executors.newSingleThreadExecutor()
        // AsyncTasks run on one background thread, so the MMS is sent off the main thread and must
        // be awaited.
        ShadowPausedAsyncTask.overrideExecutor(executor)
        app.stickerManager.lastStickerIndex = 0
        val chat = Robolectric.buildActivity(ChatActivity::class.java,
                Intent(app, ChatActivity::class.java).setData(Uri.parse("smsto:5551234"))).setup().get()
        chat.findViewById<View>(R.id.button_sticker).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val pager = chat.supportFragmentManager.fragments.filterIsInstance<StickerPagerFragment>().single()
        // Pages are found by their setIndex argument, not by position in the child fragment list.
        val dailyGift = pager.childFragmentManager.fragments.filterIsInstance<StickerSetFragment>()
                .single { it.arguments?.getInt("setIndex") == 0 }
        val grid = dailyGift.requireView().findViewById<GridView>(R.id.gridView)

        grid.adapter.getView(1, null, grid).performClick()
        // A locked sticker starts an activity instead of sending.
        val locked = shadowOf(chat).nextStartedActivity
        assertEquals(DailyGiftDialog::class.java.name, locked.component?.className)
        grid.adapter.getView(0, null, grid).performClick()

        // The send runs on the executor, so the test polls until the shadow SmsManager records MMS
        // parameters.
        MessagingStores.waitFor { shadowOf(SmsManager.getDefault()).lastSentMultimediaMessageParams != null }
        assertNotNull(shadowOf(SmsManager.getDefault()).lastSentMultimediaMessageParams)
        // The executor thread is shut down so it does not outlive the test.
        executor.shutdown()
    }
}
