/*
 * Saves one app's on/off switch to the shared preferences, under a key built from that app's
 * package name.
 */
package app.launcher

import android.content.pm.ApplicationInfo
import android.widget.CompoundButton

class AppSwitchListener(private val owner: AppListActivity, private val appInfo: ApplicationInfo) :
    CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val app = LauncherApp.from(owner)
        val packageName = appInfo.packageName
        val edit = app.prefs.getPrefs().edit()
        // Turning an app on removes the key rather than storing true, because isAppActive defaults
        // to true when the key is missing. Only disabled apps leave an entry.
        if (isChecked) {
            edit.remove("launcherAppActive_$packageName")
        } else {
            edit.putBoolean("launcherAppActive_$packageName", false)
        }
        edit.apply()
    }
}
