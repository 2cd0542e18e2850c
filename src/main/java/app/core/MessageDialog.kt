/*
 * Builds a dialog from the dialog_confirm layout. The constructor fills icon, title and text, the
 * add*Button methods set up buttons and return the same instance for chaining, and show wraps
 * contentView in an AlertDialog. Button and background handlers dismiss through the dialog field,
 * which stays null until show, so dismissing earlier does nothing.
 */
package app.core

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sms.mes.hands.R

class MessageDialog(context: Context, iconId: Int, title: String, text: String) {
    val contentView: View = LayoutInflater.from(context).inflate(R.layout.dialog_confirm, null)
    var dialog: AlertDialog? = null

    init {
        contentView.apply {
            findViewById<ImageView>(R.id.imageView).setImageResource(iconId)
            findViewById<TextView>(R.id.textView_title).text = title
            findViewById<TextView>(R.id.textView_text).text = text
            // Tapping anywhere on the root layout also closes the dialog.
            findViewById<View>(R.id.layout_root).setOnClickListener { dialog?.dismiss() }
        }
    }

    fun addNegativeButton(text: String, iconId: Int = 0, listener: (()->Unit)? = null): MessageDialog {
        contentView.findViewById<Button>(R.id.button_negative).apply {
            this.text = text
            // An iconId of 0 puts no drawable at the start of the button.
            setCompoundDrawablesRelativeWithIntrinsicBounds(iconId, 0, 0, 0)
            visibility = View.VISIBLE
            setOnClickListener(DialogButtonListener(this@MessageDialog, listener))
        }
        return this
    }

    /**
     * Unlike the negative and bottom buttons, this button's visibility is left as the layout
     * defines it.
     */
    fun addPositiveButton(text: String, iconId: Int = 0, listener: (()->Unit)? = null): MessageDialog {
        contentView.findViewById<Button>(R.id.button_positive).apply {
            this.text = text
            setCompoundDrawablesRelativeWithIntrinsicBounds(iconId, 0, 0, 0)
            setOnClickListener {
                dialog?.dismiss()
                listener?.invoke()
            }
        }
        return this
    }

    fun addBottomButton(text: String, iconId: Int, listener: (()->Unit)?): MessageDialog {
        contentView.findViewById<Button>(R.id.button_bottom).apply {
            this.text = text
            setCompoundDrawablesRelativeWithIntrinsicBounds(iconId, 0, 0, 0)
            setOnClickListener {
                dialog?.dismiss()
                listener?.invoke()
            }
            visibility = View.VISIBLE
        }
        return this
    }

    fun show(): MessageDialog {
        // Each call builds and shows a new AlertDialog and overwrites dialog with it.
        val builder = AlertDialog.Builder(contentView.context, R.style.AppTheme_Translucent)
        builder.setView(contentView)
        dialog = builder.show()
        return this
    }
}
