/*
 * Asks PermissionUtil for the CAMERA permission with request code 4 and the camera rationale text,
 * handing over a CameraPermissionCallback that opens the camera.
 */
package app.profile

import android.Manifest
import app.util.PermissionUtil
import com.soltetix.messenger.main.ProfileActivity
import com.sms.mes.hands.R

class CameraPermissionRequest(val activity: ProfileActivity) : () -> Unit {
   override fun invoke() {
      PermissionUtil.requestPermissions(
         activity,
         Manifest.permission.CAMERA,
         4,
         "${activity.getString(R.string.app_permissionRationale_camera_mms)} \ud83d\udcf7",
         CameraPermissionCallback(this))
   }
}
