/*
 * The application class. At startup it builds a map of the listed launcher apps that are
 * installed, and it answers whether each one is enabled.
 */
package app.launcher

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.sms.mes.hands.R
import com.soltetix.messenger.App

class LauncherApp : App() {

    companion object {

        @JvmStatic
        fun from(context: Context): LauncherApp {
            // This cast throws if the application object is not a LauncherApp.
            return context.applicationContext as LauncherApp
        }
    }

    val appInfos = LinkedHashMap<String, ApplicationInfo>()

    override fun onCreate() {
        super.onCreate()
        // Packages in the array that are not installed are skipped silently. The map therefore
        // holds only installed packages, in array order.
        resources.getStringArray(R.array.launcher_apps).forEach {
            try {
                appInfos[it] = packageManager.getApplicationInfo(it, 0)
            } catch (e: PackageManager.NameNotFoundException) {
            }
        }
        chatActivityClass = ShareChatActivity::class.java
        val preferences = getSharedPreferences("launcher", Context.MODE_PRIVATE)
        // The timestamp is written only when the key is missing, so later starts never overwrite
        // it.
        if (!preferences.contains("LastClearStats")) {
            preferences.edit().putLong("LastClearStats", System.currentTimeMillis()).apply()
        }
    }

    fun isAppActive(packageName: String): Boolean {
        // A missing key counts as active, which matches AppSwitchListener removing the key when an
        // app is enabled.
        return prefs.getPrefs().getBoolean("launcherAppActive_$packageName", true)
    }
}
