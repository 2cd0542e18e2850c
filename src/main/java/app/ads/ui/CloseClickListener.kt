/*
 * Forwards a click to the panel's onClose callback, if one is set.
 */
package app.ads.ui

import android.view.View

class CloseClickListener(val panel: StickerPickerView) : View.OnClickListener {
    override fun onClick(v: View?) {
        panel.onClose?.invoke()
    }
}
