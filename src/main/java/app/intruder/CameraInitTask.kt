/*
 * Opens a front-facing camera off the main thread, stores it on the password activity and starts
 * its preview on the activity's surface view. Cameras are tried in index order. If a front camera
 * throws while it is being set up, the error is logged and the search moves on to the next front
 * camera.
 */
package app.intruder

import android.hardware.Camera
import android.os.AsyncTask
import android.view.SurfaceView
import app.core.ViewIds
import com.soltetix.messenger.App
import com.soltetix.messenger.lock.PasswordActivity

class CameraInitTask(val activity: PasswordActivity) : AsyncTask<Unit, Unit, Unit>() {

    override fun doInBackground(vararg params: Unit?) {
        val info = Camera.CameraInfo()
        // The loop stops at the first front camera that opens, so activity.camera holds that one.
        for (i in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(i, info)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    activity.camera = Camera.open(i)
                    // The preview is turned 90 degrees. Captured pictures are rotated by the
                    // sensor's own orientation taken from CameraInfo.
                    activity.camera?.setDisplayOrientation(90)
                    val params = activity.camera?.parameters
                    params?.setRotation(info.orientation)
                    activity.camera?.parameters = params
                    activity.camera?.setPreviewDisplay(activity.findViewById<SurfaceView>(ViewIds.surfaceView).holder)
                    activity.camera?.startPreview()
                    break
                } catch (e: Exception) {
                    App.logError("PasswordActivity.initCamera", e)
                }
            }
        }
    }
}
