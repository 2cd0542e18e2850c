/*
 * Wallpaper-source bottom sheet that inflates its own layout and reports the user's choice as a
 * number through one callback.
 */
package app.chat.actions

import android.app.Activity
import android.view.View
import android.widget.Button
import app.core.KeyboardActivity
import com.sms.mes.hands.R

class WallpaperPickerDialog (activity: Activity, private val resultCallback: (result: Int) -> Unit) : BottomSheetHelper(activity as? KeyboardActivity) {
    val view: View = activity.layoutInflater
        .inflate(R.layout.dialog_wallpaper_picker, null)
    private val galleryButton: Button = view.findViewById(R.id.button_gallery)
    private val walkingModeButton: Button = view.findViewById(R.id.button_walkingMode)
    private val colourButton: Button = view.findViewById(R.id.button_colour)
    private val defaultButton: Button = view.findViewById(R.id.button_default)

    init {
        // Each button dismisses the dialog, if any, then reports a fixed code: gallery 1, walking
        // mode 2, colour 3 and default 4. The callback's owner decides what each code means.
        galleryButton.setOnClickListener { dialog?.dismiss();resultCallback(1) }
        walkingModeButton.setOnClickListener { dialog?.dismiss();resultCallback(2) }
        colourButton.setOnClickListener { dialog?.dismiss();resultCallback(3) }
        defaultButton.setOnClickListener { dialog?.dismiss();resultCallback(4) }
    }
}
