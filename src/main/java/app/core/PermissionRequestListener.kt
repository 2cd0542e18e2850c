/*
 * Dialog click handler that asks the system for one permission under the given request code,
 * whichever button was pressed.
 */
package app.core

import android.app.Activity
import android.content.DialogInterface
import androidx.core.app.ActivityCompat

class PermissionRequestListener(val activity: Activity, val permission: String, val requestCode: Int): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
    }
}
