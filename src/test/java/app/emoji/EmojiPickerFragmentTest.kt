/*
 * Opens a chat, focuses its message input and opens the emoji picker. It then switches to page 2,
 * the page whose fragment has type 2, and taps the second emoji in its grid. The emoji must then
 * be typed into the input and become the only recent emoji.
 */
package app.emoji

import device.Phone
import com.soltetix.messenger.App
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.GridView
import androidx.viewpager.widget.ViewPager
import com.sms.mes.hands.R
import com.soltetix.messenger.chat.ChatActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EmojiPickerFragmentTest {
    @Test
    fun tappedEmojiIsTypedIntoTheChatInputAndRecordedInRecents() {
        val app = Phone.install() as App
        // windowFocusChanged(true) gives the window focus, without which requestFocus on the input
        // has no effect.
        val chat = Robolectric.buildActivity(ChatActivity::class.java,
                Intent(app, ChatActivity::class.java).setData(Uri.parse("smsto:5551234"))).setup().windowFocusChanged(true).get()
        val input = chat.findViewById<EditText>(R.id.editText_message)
        // A tap on the input focuses it. Robolectric's activity reports as current focus only what it is told: tell it the window's.
        input.requestFocus()
        shadowOf(chat).setCurrentFocus(chat.window.decorView.findFocus())
        chat.findViewById<View>(R.id.button_emoji).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val picker = chat.supportFragmentManager.fragments.filterIsInstance<EmojiPickerFragment>().single()
        // The pager creates its page fragments lazily, so the looper is idled before the type-2
        // page is looked up.
        picker.requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        shadowOf(Looper.getMainLooper()).idle()
        val smileys = picker.childFragmentManager.fragments.filterIsInstance<EmojiPageFragment>()
                .single { it.arguments?.getInt("ARG_EMOJI_TYPE") == 2 }
        val grid = smileys.requireView().findViewById<GridView>(R.id.gridView)

        // The adapter's view for position 1 carries the click handling, so a fresh view can be
        // tapped without being in the grid.
        grid.adapter.getView(1, null, grid).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The input was empty, so its whole text is the tapped emoji, category2[1].
        assertEquals(EmojiHelper.category2[1], input.text.toString())
        // Prefs start empty in each test, so the recents list holds just this emoji.
        assertEquals(listOf(EmojiHelper.category2[1]), app.prefs.getRecentlyUsedEmoji())
    }
}
