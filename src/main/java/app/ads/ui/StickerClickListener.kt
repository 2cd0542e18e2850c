/*
 * On click, writes 3 to the suggestDialogDaysShown preference, then passes the chosen pack and
 * sticker indices to the panel's onSticker callback.
 */
package app.ads.ui

import android.view.View
import com.soltetix.messenger.App

class StickerClickListener(val panel: StickerPickerView, val row: Int, val column: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        App.from(panel.context).stickerManager.prefs.edit().putInt("suggestDialogDaysShown", 3).apply()
        panel.onSticker?.invoke(row, column)
    }
}
