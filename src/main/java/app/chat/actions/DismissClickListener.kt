/*
 * Closes the attach dialog, if one exists, and then runs the given callback.
 */
package app.chat.actions

import android.view.View

class DismissClickListener(val dialogHolder:AttachDialog, val callback:()->Unit):View.OnClickListener {
    override fun onClick(v: View) {
        dialogHolder.dialog?.dismiss()
        callback()
    }

}
