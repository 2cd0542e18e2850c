/*
 * Shows a view in a bottom sheet dialog and, when asked, sizes it to take the place of the soft
 * keyboard. show saves the host's keyboard mode in mode and switches mode 1 to 0 while the sheet
 * is open. The dismiss listener puts mode 1 back afterwards.
 */
package app.chat.actions

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.DisplayMetrics
import android.view.View
import app.core.KeyboardActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

open class BottomSheetHelper(val host: KeyboardActivity?) {

    var dialog: Dialog? = null
    var mode:Int = 0

    fun show(view: View, isInputView: Boolean) {

        dialog = BottomSheetDialog(view.context)
        dialog?.setContentView(view)

        dialog?.setOnDismissListener(DialogInterface.OnDismissListener {
            host?.let {
                if (mode == 1) {
                    it.setKeyboardMode(mode)

                }
            }
        })

        if (isInputView) {
            val params = view.layoutParams
            // A stored height of 0, or no host, falls back to 200dp converted to pixels.
            var keyboardHeight = host?.app?.prefs?.keyboardHeight?: 0

            if(keyboardHeight == 0){
                keyboardHeight = ( 200 * view.context.resources.displayMetrics.density).toInt()
            }

            // Example: on a 2400x1080 landscape screen the cap is 540 px, so a stored height of
            // 700 becomes 540.
            if (view.context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                //in landscape, use at most half of the shorter screen side
                val displaymetrics = DisplayMetrics()
                ((view.context) as Activity).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics)
                keyboardHeight = Math.min(Math.min(displaymetrics.widthPixels,displaymetrics.heightPixels)/2,keyboardHeight)
            }
            params.height = keyboardHeight
            view.layoutParams = params

            (BottomSheetBehavior.from(view.parent as View)).setPeekHeight(keyboardHeight)
        }

        // The dismiss listener reads this field when it fires, so it sees the mode saved here
        // rather than the 0 set just below.
        mode = (host?.keyboardMode ?: 0)
        if (mode == 1) {
            host?.setKeyboardMode(0)
            host?.setKeyboardVisible(true)
        }
        dialog?.show()

        (view.parent as View).background = ColorDrawable(Color.TRANSPARENT)
    }
}
