/*
 * Maps a click on an avatar button to a fixed string and hands it to the panel's onEmoji callback.
 */
package app.ads.ui

import android.view.View

class EmojiClickListener(val panel: StickerPickerView, val emojiIndex: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // emojiIndex picks from a table of 27 strings that is rebuilt on each click.
        // StickerPickerView only passes 0 to 19, but an index outside 0 to 26 would throw
        // ArrayIndexOutOfBoundsException.
        panel.onEmoji?.invoke(arrayOf("\uD83D\uDE0A", "\uD83D\uDE0B", "\uD83D\uDE0C", "\uD83D\uDE0D", "\uD83D\uDE0E", "\uD83D\uDE0F", "\uD83D\uDE1A", "\uD83D\uDE1B", "\uD83D\uDE1C", "\uD83D\uDE1E", "\uD83D\uDE1F", "\uD83D\uDE2A", "\uD83D\uDE2B", "\uD83D\uDE2C", "\uD83D\uDE2E", "\uD83D\uDE2F", "\uD83D\uDE00", "\uD83D\uDE01", "\uD83D\uDE02", "\uD83D\uDE03", "\uD83D\uDE04", "\uD83D\uDE05", "\uD83D\uDE07", "\uD83D\uDE20", "\uD83D\uDE28", "\uD83D\uDE33", "\uD83D\uDE35")[emojiIndex])
    }
}
