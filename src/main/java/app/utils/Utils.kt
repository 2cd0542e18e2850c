package app.utils

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.media.MediaPlayer
import android.view.View
import android.widget.ImageButton
import androidx.annotation.DrawableRes
import androidx.annotation.RawRes
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import app.core.PermissionRequestListener
import app.core.WallpaperActivity
import com.sms.mes.hands.R

fun ImageButton.setIconResource(@DrawableRes resId: Int) {
    setImageResource(resId)
}

fun View.setTintColor(color: Int) {
    ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color))
}

/** Plays the sound once and releases its player when it is done. */
fun Context.playSound(@RawRes resId: Int) {
    MediaPlayer.create(this, resId)?.apply { setOnCompletionListener { it.release() }; start() }
}

/**
 * Runs onGranted at once when the permission is held. Otherwise it is kept for requestCode and run
 * from the activity's onRequestPermissionsResult once the user grants it; the rationale is shown
 * first when the system asks for one.
 */
fun requestPermission(activity: WallpaperActivity, permission: String, requestCode: Int, rationale: String, onGranted: () -> Unit) {
    if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
        onGranted()
        return
    }
    activity.permissionCallbacks[requestCode] = onGranted
    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
        AlertDialog.Builder(activity)
            .setMessage(rationale)
            .setPositiveButton(R.string.app_ok, PermissionRequestListener(activity, permission, requestCode))
            .show()
    } else {
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
    }
}
