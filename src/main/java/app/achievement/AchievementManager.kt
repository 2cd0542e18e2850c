/*
 * Builds the set of achievements whose string and drawable resources all exist, and keeps it tied
 * to the current locale. Gamification is switched on only when that set is non-empty. Construction
 * opens the "gamification" preferences and loads the map. It then registers an AchievementReceiver
 * for the app's local broadcasts and swaps in the games activity and the achievements fragment.
 */
package app.achievement

import android.content.Context
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.soltetix.messenger.App
import java.util.LinkedHashMap
import java.util.Locale

class AchievementManager(context: Context) {

    /**
     * Locale that the loaded titles and descriptions were read in; loadAchievements compares it
     * with the current default to decide whether to reload.
     */
    @JvmField
    var locale: Locale = Locale.getDefault()
    @JvmField
    val prefs: AchievementPrefs
    /**
     * Keyed by type in AchievementType declaration order, holding only types whose four resources
     * were all found.
     */
    @JvmField
    val achievements = LinkedHashMap<Achievement.AchievementType, Achievement>()

    init {
        prefs = AchievementPrefs(context.getSharedPreferences("gamification", Context.MODE_PRIVATE))
        loadAchievements(context)
        // start listening events only when achievements is available
        if (achievements.size > 0) {
            // Registered with the local broadcast manager, so only intents sent through
            // LocalBroadcastManager reach this receiver.
            LocalBroadcastManager.getInstance(context).registerReceiver(AchievementReceiver(), IntentFilter().apply {
                addAction("com.soltetix.messenger.ACTION_SMS_SENT")
                addAction("com.soltetix.messenger.ACTION_SMS_RECEIVED")
                addAction("com.soltetix.messenger.ACTION_MMS_SENT")
                addAction("com.soltetix.messenger.ACTION_MMS_RECEIVED")
                addAction("com.soltetix.messenger.ACTION_APP_OPENED")
                addAction("com.soltetix.messenger.ACTION_INVITATION_SENT")
                addAction("com.soltetix.messenger.ACTION_SIGNED_IN")
                addAction("com.soltetix.messenger.ACTION_MAINACTIVITY_STARTED")
            })
            App.from(context).run {
                mainActivityClass = GamesActivity::class.java
                // Inserts at index 2, so the list must already hold at least two entries.
                fragments.add(2, AchievementsFragment())
            }
        }
    }

    fun loadAchievements(context: Context) {
        // Returns early only when the default locale is unchanged and something is already loaded;
        // after a language switch, all strings are read again.
        if (locale == Locale.getDefault() && achievements.size > 0) {
            // nothing to change
            return
        }
        locale = Locale.getDefault()
        achievements.clear()
        // Resource names come from the lowercased enum name, e.g. a type GOURMET looks up
        // g10n_achievement_gourmet_name, _desc, _active and _inactive.
        Achievement.AchievementType.values().forEach {
            // lookup for resources by names
            val titleId = context.resources.getIdentifier("g10n_achievement_${it.name.lowercase(Locale.ROOT)}_name", "string", context.packageName)
            val descId = context.resources.getIdentifier("g10n_achievement_${it.name.lowercase(Locale.ROOT)}_desc", "string", context.packageName)
            val iconDrawableId = context.resources.getIdentifier("g10n_achievement_${it.name.lowercase(Locale.ROOT)}_active", "drawable", context.packageName)
            val iconLockedDrawableId = context.resources.getIdentifier("g10n_achievement_${it.name.lowercase(Locale.ROOT)}_inactive", "drawable", context.packageName)
            // skip in case resources are missing
            if (titleId != 0 && descId != 0 && iconDrawableId != 0 && iconLockedDrawableId != 0) {
                achievements.put(it,
                        Achievement(it,
                                if (titleId != 0) context.getString(titleId) else "",
                                if (descId != 0) context.getString(descId) else "",
                                iconDrawableId,
                                iconLockedDrawableId))
            }
        }
    }
}
