/*
 * Callback passed with the camera permission request; invoking it calls launchCamera on the
 * activity.
 */
package app.profile

import com.soltetix.messenger.main.ProfileActivity

class CameraPermissionCallback(val owner: CameraPermissionRequest) : () -> Unit {
   override fun invoke() {
      owner.activity.launchCamera()
   }
}
