/*
 * A picker panel with a close button and three buttons, each filled at random once, during
 * construction. With the sticker feature off and avatars.zip downloaded, the buttons show distinct
 * avatar images read from files. With the feature off and no download, the whole view hides.
 * Otherwise each button shows a distinct sticker. Listeners read the onEmoji, onSticker and
 * onClose callbacks at click time, so callers may assign them after construction.
 */
package app.ads.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.sms.mes.hands.R
import com.soltetix.messenger.App
import com.soltetix.messenger.ResourceDownloadService
import java.io.File
import java.io.FileInputStream
import java.util.Locale

class StickerPickerView(context: Context) : ConstraintLayout(context) {

    var onEmoji: ((emoji: String) -> Unit)? = null
    var onSticker: ((pack: Int, sticker: Int) -> Unit)? = null
    var onClose: (() -> Unit)? = null

    private fun populate() {
        inflate(context, R.layout.view_sticker_picker, this)

        val closeButton: View = findViewById(com.sms.mes.hands.R.id.button_close)
        closeButton.setOnClickListener(CloseClickListener(this))

        val buttonIds = listOf(com.sms.mes.hands.R.id.button_sticker1, com.sms.mes.hands.R.id.button_sticker2, com.sms.mes.hands.R.id.button_sticker3)

        // Sticker URIs and avatar indices already used, so that no two buttons repeat.
        val randomMdResUris: MutableSet<Uri> = mutableSetOf()
        val randomEmojis: MutableSet<Int> = mutableSetOf()

        val stickerManager = App.from(context).stickerManager

        for (buttonId in buttonIds) {
            val button: ImageButton = findViewById(buttonId)

            if (!stickerManager.isFeatureEnabled() && ResourceDownloadService.isResourceDownloaded(context, "avatars.zip")) {
                // Pick a random avatar that no other button shows yet
                var emojiIndex = -1
                // Draws from 0 to 19 until it finds an unused index. With three buttons, at most
                // two are taken, so the loop always ends.
                while (emojiIndex == -1 || emojiIndex in randomEmojis) {
                    emojiIndex = (Math.random() * 20).toInt()
                }
                randomEmojis.add(emojiIndex)

                // Index 7, for example, gives avatar07.png in the app's files directory.
                val emojiFile: File = File(context.filesDir, String.format(Locale.US, "avatar%02d.png", emojiIndex))
                // If the file is missing, the button keeps its layout image and gets no click
                // listener.
                if (emojiFile.exists()) {
                    FileInputStream(emojiFile).use {
                        button.setImageDrawable(Drawable.createFromResourceStream(context.resources, null, it, emojiFile.name))
                    }
                    button.setOnClickListener(EmojiClickListener(this, emojiIndex))
                }
            } else if (!stickerManager.isFeatureEnabled()) {
                // The view is hidden and populate returns, leaving any remaining buttons unfilled.
                visibility = View.GONE
                return
            } else {
                var pack: Int
                var sticker: Int
                var mdResUri: Uri

                // Pick a random sticker that no other button shows yet
                do {
                    // Pack and sticker are drawn uniformly. The loop repeats while the URI is
                    // already shown, so the manager needs at least three distinct sticker URIs for
                    // it to finish.
                    pack = (Math.random() * stickerManager.size).toInt()
                    sticker = (Math.random() * stickerManager[pack].size).toInt()
                    mdResUri = stickerManager[pack][sticker].mdResUri
                } while (randomMdResUris.contains(mdResUri))

                randomMdResUris.add(mdResUri)
                button.setImageURI(mdResUri)
                button.setOnClickListener(StickerClickListener(this, pack, sticker))
            }
        }
    }

    /**
     * populate runs inside the constructor, before any caller can assign the callbacks.
     */
    init {
        populate()
    }
}
