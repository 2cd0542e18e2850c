/*
 * Turns app broadcasts into achievement progress, queues rewards whose thresholds are reached, and
 * mirrors progress to Google Play Games leaderboards. onReceive routes each action to
 * unlockAchievements, which raises one shared counter per call and queues every listed type whose
 * limit equals it. showPendingReward then takes one queued name per call and opens an unlock or
 * level screen. Signing in triggers restoreAchievements, which walks the leaderboard codes one
 * request at a time and keeps the higher of local and cloud progress on both sides. The
 * isDisplaying flag stops showPendingReward from launching further screens while it is true.
 */
package app.achievement

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.games.Games
import com.soltetix.messenger.App
import com.sms.mes.hands.R
import java.util.Calendar
import java.util.Date

class AchievementReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Set when a reward screen is launched; while it is true, showPendingReward does nothing
         * and pending entries stay queued.
         */
        @JvmField
        var isDisplaying = false

        @JvmStatic
        fun showPendingReward(context: Context) {
            val prefs = App.from(context).gamification.prefs
            val pendingAchievements = prefs.getPendingAchievements()
            if (pendingAchievements.isNotEmpty() && !isDisplaying) {
                val firstAchievement = pendingAchievements.first()
                val achievements = prefs.getPendingAchievements().toMutableList()
                if (achievements.contains(firstAchievement)) {
                    achievements.remove(firstAchievement)
                    prefs.setPendingAchievements(achievements)
                }
                try {
                    // valueOf throws IllegalArgumentException for a non-matching name, which sends
                    // control to the Level check.
                    Achievement.AchievementType.valueOf(firstAchievement)
                    isDisplaying = true
                    context.startActivity(
                            Intent(context, AchievementUnlockedActivity::class.java)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .putExtra("com.soltetix.messenger.EXTRA_ACHIEVEMENT", firstAchievement))
                } catch (e: IllegalArgumentException) {
                    try {
                        Level.valueOf(firstAchievement)
                        isDisplaying = true
                        context.startActivity(Intent(context, LevelActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra("com.soltetix.messenger.EXTRA_LEVEL", firstAchievement))
                    } catch (e: IllegalArgumentException) {
                        showPendingReward(context)
                    }
                }
            }
        }
    }

    override fun onReceive(c: Context, intent: Intent) {
        val prefs = App.from(c).gamification.prefs

        when (intent.action) {
            "com.soltetix.messenger.ACTION_MAINACTIVITY_STARTED" -> {
                showPendingReward(c)
            }
            "com.soltetix.messenger.ACTION_APP_OPENED" -> {
                // Skipped when an account is already signed in. Otherwise silent sign-in is tried
                // on each app open until one succeeds, because the flag defaults to true and is
                // cleared only on success.
                if (GoogleSignIn.getLastSignedInAccount(c) == null && prefs.prefs.getBoolean("autoSignInToGoogle", true)) {
                    // silent sign-in to Google, reusing the saved sign-in while it is still valid
                    GoogleSignIn.getClient(c, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).silentSignIn().addOnCompleteListener { completedTask ->
                        if (completedTask.isSuccessful && completedTask.result != null) {
                            prefs.prefs.edit().putBoolean("autoSignInToGoogle", false).apply()
                            // Now restore scores
                            restoreAchievements(c, completedTask.result!!)
                        }
                    }
                }
                // Compares the formatted current date with the one stored at the last open, so the
                // medal chain advances at most once per formatted date.
                val appOpenedLastDay = App.DATE_FORMAT.format(Date())
                val lastDay = prefs.prefs.getString("appOpenedLastDay", "")
                if (lastDay != appOpenedLastDay) {
                    prefs.prefs.edit()
                            .putString("appOpenedLastDay", appOpenedLastDay)
                            .apply()

                    // BRONZE_MEDAL's counter is the one incremented, so all six medals and
                    // trophies share one count of days the app was opened.
                    unlockAchievements(c,
                            Achievement.AchievementType.BRONZE_MEDAL,
                            Achievement.AchievementType.SILVER_MEDAL,
                            Achievement.AchievementType.GOLDEN_MEDAL,
                            Achievement.AchievementType.BRONZE_TROPHY,
                            Achievement.AchievementType.SILVER_TROPHY,
                            Achievement.AchievementType.GOLDEN_TROPHY)
                }
            }
            "com.soltetix.messenger.ACTION_SIGNED_IN" -> {
                val account = GoogleSignIn.getLastSignedInAccount(c)
                if (account != null) {
                    restoreAchievements(c, account)
                }
            }
            "com.soltetix.messenger.ACTION_SMS_RECEIVED", "com.soltetix.messenger.ACTION_MMS_RECEIVED" -> {
                // All six share the POPULAR counter, so it counts received SMS and MMS messages
                // together.
                unlockAchievements(c,
                        Achievement.AchievementType.POPULAR,
                        Achievement.AchievementType.SUPERSTAR,
                        Achievement.AchievementType.LOVER,
                        Achievement.AchievementType.KING,
                        Achievement.AchievementType.LEGEND,
                        Achievement.AchievementType.ALIEN)
            }
            "com.soltetix.messenger.ACTION_SMS_SENT", "com.soltetix.messenger.ACTION_MMS_SENT" -> {
                // Hours 5–7, 8–10, 11–13, 14–19 and 20–23 map to their own types, and 0–4 falls to
                // ZOMBIE; e.g. a message sent at 21:30 advances VAMPIRE.
                val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) // hour of the day, 24-hour
                unlockAchievements(c,
                        when (hour) {
                            in 5..7 -> Achievement.AchievementType.EARLY_BIRD
                            in 8..10 -> Achievement.AchievementType.BEST_EMPLOYEE
                            in 11..13 -> Achievement.AchievementType.GOURMET
                            in 14..19 -> Achievement.AchievementType.SOCIAL
                            in 20..23 -> Achievement.AchievementType.VAMPIRE
                            else -> Achievement.AchievementType.ZOMBIE
                        })

                // COWBOY progress is raised directly, without limit checks, until it reaches
                // getSentCountMax(). From then on, each sent message goes through
                // unlockAchievements with COWBOY first, which raises the count further and checks
                // all six types' limits against it.
                val progress = prefs.getProgress(Achievement.AchievementType.COWBOY)
                if (progress < prefs.getSentCountMax()) {
                    prefs.setProgress(Achievement.AchievementType.COWBOY, progress + 1)
                } else {
                    unlockAchievements(c,
                            Achievement.AchievementType.COWBOY,
                            Achievement.AchievementType.PIRATE,
                            Achievement.AchievementType.FLASH,
                            Achievement.AchievementType.NINJA,
                            Achievement.AchievementType.BOSS,
                            Achievement.AchievementType.SUPERHERO)
                }

                // count every sent message towards the overall progress
                unlockAchievements(c, Achievement.AchievementType.OVERALL)
                // Read after the OVERALL increment above, so the very first sent message yields 1
                // and queues BABY; later counts of 50, 150, 300 and 600 queue the higher levels.
                val achievementCount = prefs.getProgress(Achievement.AchievementType.OVERALL)

                for (type in Level.values()) {
                    // Exact equality queues a level only on the message that lands on its limit; a
                    // count that moves past a limit some other way, such as a cloud restore, does
                    // not queue it.
                    if (achievementCount == type.limit) {
                        prefs.addPendingAchievement(type.name)
                        // The reward is shown at once only while foregroundCount is positive;
                        // otherwise it waits in the queue for the next ACTION_MAINACTIVITY_STARTED
                        // broadcast.
                        if (App.from(c).foregroundCount > 0) {
                            showPendingReward(c)
                        }
                    }
                }

                // check if invitation message was sent
                if (intent.action == "com.soltetix.messenger.ACTION_SMS_SENT" && intent.getStringExtra(Intent.EXTRA_TEXT) ==
                        c.getString(R.string.chat_invitation_message, c.getString(R.string.app_url))) {
                    // This goes through the same LocalBroadcastManager that AchievementManager registers
                    // this receiver with, so it is handled by the ACTION_INVITATION_SENT branch below.
                    LocalBroadcastManager.getInstance(c).sendBroadcast(Intent("com.soltetix.messenger.ACTION_INVITATION_SENT"))
                }
            }
            "com.soltetix.messenger.ACTION_INVITATION_SENT" -> {
                unlockAchievements(c,
                        Achievement.AchievementType.FIRST_FRIEND,
                        Achievement.AchievementType.FRIENDSHIP,
                        Achievement.AchievementType.MY_GANG)
            }
        }
    }

    /**
     * Only the first type's counter is read and raised, once per call, and every listed type is
     * compared with that single new value. The list therefore forms a chain of thresholds over one
     * count: e.g. a stored 9 becomes 10, and any listed type whose limit is 10 is queued. When an
     * account is signed in, each listed type that has a leaderboard code gets that same value
     * submitted.
     */
    fun unlockAchievements(context: Context, vararg achievements: Achievement.AchievementType) {
        if (achievements.isEmpty()) {
            return
        }
        val prefs = App.from(context).gamification.prefs
        val progress = prefs.getProgress(achievements.first()) + 1
        prefs.setProgress(achievements.first(), progress)
        val account = GoogleSignIn.getLastSignedInAccount(context)
        for (achievement in achievements) {
            if (progress == achievement.limit) {
                prefs.addPendingAchievement(achievement.name)
                if (App.from(context).foregroundCount > 0) {
                    showPendingReward(context)
                }
            }
            // sync the progress with Play Games
            Achievement.codesByType[achievement]?.also { id ->
                if (account != null) {
                    Games.getLeaderboardsClient(context, account).submitScore(id, progress.toLong())
                }
            }
        }
    }

    fun restoreAchievements(context: Context, account: GoogleSignInAccount) {
        // Copies the code map so restoreScores can remove entries as it goes without altering
        // Achievement.codesByType.
        val achievements = LinkedHashMap(Achievement.codesByType)
        restoreScores(context, account, achievements)
    }

    /**
     * Handles one entry per call: it removes the entry, starts an asynchronous load of the
     * player's score, and recurses from the completion listener. Requests therefore run strictly
     * one after another until the map is empty. A failed load is logged and the walk continues.
     */
    fun restoreScores(context: Context, account: GoogleSignInAccount, achievements: MutableMap<Achievement.AchievementType, String>) {
        if (achievements.isEmpty()) {
            return
        }
        val prefs = App.from(context).gamification.prefs
        val iterator = achievements.iterator()
        if (iterator.hasNext()) {
            val entry = iterator.next()
            val achievement = entry.key
            val id = entry.value
            achievements.remove(achievement)
            App.logDebug("G10nReceiver.onSignedIn", "Restoring score for " + achievement)
            // Load cloud values
            Games.getLeaderboardsClient(context, account).loadCurrentPlayerLeaderboardScore(id, 2, 0)
                    .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // A missing score counts as 0, so any positive local progress is pushed to the
                    // leaderboard. E.g. cloud 40 and local 25 set local to 40, cloud 0 and local
                    // 12 submit 12, and equal values change nothing.
                    val cloudProgress = task.result?.get()?.rawScore ?: 0L
                    // Restore scores and sync back
                    val localProgress = prefs.getProgress(achievement)
                    if (cloudProgress > localProgress) {
                        App.logDebug("G10nReceiver.onSignedIn", "Restoring local score from Play Games: $achievement $localProgress -> $cloudProgress")
                        prefs.setProgress(achievement, cloudProgress.toInt())
                    } else if (localProgress > cloudProgress) {
                        App.logDebug("G10nReceiver.onSignedIn", "Restoring Play Games score from local: $achievement $cloudProgress -> $localProgress")
                        Games.getLeaderboardsClient(context, account).submitScore(id, localProgress.toLong())
                    }
                } else {
                    App.logError("G10nReceiver.onSignedIn", task.exception ?: Exception("Unknown failure"))
                }
                // Continue to next achievement
                restoreScores(context, account, achievements)
            }
        }
    }
}
