// Stand-in for the phone's cameras under Robolectric (whose Camera shadow hands over empty
// pictures): the phone has two cameras, 0 facing front and 1 facing back, and takePicture hands the
// JPEG callback a small picture. The run driver installs it (@Config shadows and Cameras.install()).
package device

import android.graphics.Bitmap
import android.hardware.Camera
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import java.io.ByteArrayOutputStream

@Implements(Camera::class)
class Cameras : ShadowCamera() {
    @RealObject
    private lateinit var camera: Camera

    @Implementation
    override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        val picture = ByteArrayOutputStream().also {
            Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFE0B090.toInt()) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        shutter?.onShutter()
        raw?.onPictureTaken(null, camera)
        jpeg?.onPictureTaken(picture, camera)
    }

    companion object {
        fun install() {
            addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
            addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        }
    }
}
