/*
 * Dismisses the MessageDialog's shown dialog, if any, then runs the optional listener.
 */
package app.core

import android.view.View

class DialogButtonListener(val dialogBuilder: MessageDialog, val listener: (()->Unit)?): View.OnClickListener {
    override fun onClick(v: View?) {
        dialogBuilder.dialog?.dismiss()
        listener?.invoke()
    }
}
