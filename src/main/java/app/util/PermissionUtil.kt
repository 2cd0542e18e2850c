/*
 * Passes each call straight to requestPermission, which runs onGranted at once or after the user
 * grants it.
 */
package app.util

import app.core.WallpaperActivity
import app.utils.requestPermission

object PermissionUtil {
    fun requestPermissions(activity: WallpaperActivity, permission: String, requestCode: Int, rationale: String, onGranted: () -> Unit) {
        requestPermission(activity, permission, requestCode, rationale, onGranted)
    }
}
