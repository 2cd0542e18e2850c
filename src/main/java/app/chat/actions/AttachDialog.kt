/*
 * Builds an attachment-source bottom sheet from its own layout. The gallery and camera buttons
 * each dismiss the sheet's dialog, if one exists, before calling the matching callback. The clear
 * button is left public for the caller to wire.
 */
package app.chat.actions

import android.app.Activity
import android.view.View
import android.widget.Button
import app.core.KeyboardActivity
import com.sms.mes.hands.R

class AttachDialog (activity: Activity, private val onPickGallery: () -> Unit,
                    private val onTakePhoto: () -> Unit) :
    BottomSheetHelper(activity as? KeyboardActivity)
{
    val view: View = activity.layoutInflater
        .inflate(R.layout.dialog_attach, null)

    private val galleryButton: Button = view.findViewById(R.id.button_gallery)
    private val cameraButton: Button = view.findViewById(R.id.button_camera)
    val clearButton : Button = view.findViewById(R.id.button_clear)

    init {
        galleryButton.setOnClickListener { dialog?.dismiss(); onPickGallery() }
        cameraButton.setOnClickListener { dialog?.dismiss(); onTakePhoto() }
    }
}
