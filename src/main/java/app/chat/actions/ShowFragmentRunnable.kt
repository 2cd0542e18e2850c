/*
 * Switches the sticker pager to the page stored in the callback when fragment index 3 is a
 * StickerPagerFragment. Otherwise it does nothing.
 */
package app.chat.actions

import app.sticker.StickerPagerFragment
import com.soltetix.messenger.chat.ChatActivity

class ShowFragmentRunnable(val source: ChatActivity.PageSelectCallback) : Runnable {
    override fun run() {
        (ChatActivity.getFragment(this.source.chatActivity, 3) as? StickerPagerFragment)?.selectPage(source.page)
    }
}
