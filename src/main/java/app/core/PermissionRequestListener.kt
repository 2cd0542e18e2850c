package app.core

import android.app.Activity
import android.content.DialogInterface
import h.i.e.a_2

/**
 * Ignores which button was clicked. Every click requests the single permission with requestCode.
 */
class PermissionRequestListener(val activity: Activity, val permission: String, val requestCode: Int): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        a_2.a(activity, arrayOf(permission), requestCode)
    }
}
