package app.achievement

import android.content.SharedPreferences
import com.soltetix.messenger.App
import java.util.Date

class AchievementPrefs(val prefs: SharedPreferences) {
  /**
   * Several types share one counter, so their progress is always equal. Other types are stored
   * under their enum name, so renaming a type loses its stored progress.
   */
  fun getProgress(type: Achievement.AchievementType): Int {
    return when (type) {
      Achievement.AchievementType.FIRST, Achievement.AchievementType
        .MESSENGER, Achievement.AchievementType.IMPRESSED,
      Achievement.AchievementType.HIGH_SPEED,
      Achievement.AchievementType.COWBOY,
      Achievement.AchievementType.SUPERHERO -> {
        val today = App.DATE_FORMAT.format(Date())
        // Reading also writes: the first read on a new day stores the date and resets the daily
        // count to 0.
        if (prefs.getString("todayForSentCount", "") != today) {
          prefs.edit().putString("todayForSentCount", today)
            .putInt("sentCountToday", 0)
            .apply()
        }
        prefs.getInt("sentCountToday", 0)
      }
      Achievement.AchievementType.SOCIAL_BUTTERFLY,
      Achievement.AchievementType.CHAT_MIRACLE1,
      Achievement.AchievementType.CHAT_MIRACLE2,
      Achievement.AchievementType.CHAT_MIRACLE3,
      Achievement.AchievementType.CHAT_MIRACLE4,
      Achievement.AchievementType.CHAT_MIRACLE5 -> prefs.getInt("received", 0)
      Achievement.AchievementType.REGULAR,
      Achievement.AchievementType.DEDICATED,
      Achievement.AchievementType.PASSIONATE1,
      Achievement.AchievementType.PASSIONATE2,
      Achievement.AchievementType.PASSIONATE3,
      Achievement.AchievementType.PASSIONATE4 -> prefs.getInt("appOpened", 0)
      Achievement.AchievementType.BROADCASTER,
      Achievement.AchievementType.PROMOTERS,
      Achievement.AchievementType.EVANGELIST -> prefs.getInt("invites", 0)
      else -> prefs.getInt(type.name, 0)
    }
  }

  fun getSentCountMax(): Int {
    return prefs.getInt("sentCountMax", 0)
  }

  fun setProgress(type: Achievement.AchievementType, progress: Int) {
    when (type) {
      in
      listOf(Achievement.AchievementType
        .FIRST, Achievement.AchievementType.MESSENGER,
        Achievement.AchievementType.IMPRESSED,
        Achievement.AchievementType.HIGH_SPEED,
        Achievement.AchievementType.COWBOY,
        Achievement.AchievementType.SUPERHERO) -> {
        val edit = prefs.edit().putInt("sentCountToday", progress)
        // Keeps the best daily count ever seen, which marks COWBOY through SUPERHERO complete even
        // after the daily count resets.
        if (progress > prefs.getInt("sentCountMax", 0)) {
          edit.putInt("sentCountMax", progress)
        }
        edit.apply()
      }
      Achievement.AchievementType.SOCIAL_BUTTERFLY,
      Achievement.AchievementType.CHAT_MIRACLE1,
      Achievement.AchievementType.CHAT_MIRACLE2,
      Achievement.AchievementType.CHAT_MIRACLE3,
      Achievement.AchievementType.CHAT_MIRACLE4,
      Achievement.AchievementType.CHAT_MIRACLE5 ->
        prefs.edit()
          .putInt("received", progress)
          .apply()
      Achievement.AchievementType.REGULAR,
      Achievement.AchievementType.DEDICATED,
      Achievement.AchievementType.PASSIONATE1,
      Achievement.AchievementType.PASSIONATE2,
      Achievement.AchievementType.PASSIONATE3,
      Achievement.AchievementType.PASSIONATE4 ->
        prefs.edit()
          .putInt("appOpened", progress)
          .apply()
      Achievement.AchievementType.BROADCASTER,
      Achievement.AchievementType.PROMOTERS,
      Achievement.AchievementType.EVANGELIST ->
        prefs.edit()
          .putInt("invites", progress)
          .apply()
      else -> prefs.edit()
        .putInt(type.name, progress)
        .apply()
    }
  }

  /**
   * Entries are stored as one comma-joined string, so an entry must not contain a comma. An empty
   * string gives an empty list.
   */
  fun getPendingAchievements(): MutableList<String> {
    var achievements = prefs.getString(
      "achievementsOrLevelUpsPending", "")
    if (achievements!!.isNotEmpty()) {
      return ArrayList(
        achievements.split(","))
    } else {
      return ArrayList()
    }
  }

  fun setPendingAchievements(pending: List<String>) {
    val achievements = pending.joinToString(",")
    prefs.edit()
      .putString("achievementsOrLevelUpsPending", achievements)
      .apply()
  }

  fun addPendingAchievement(achievementOrLevel: String)  {
    val pendingList = getPendingAchievements()
    // Duplicates are ignored, so each achievement or level is pending at most once.
    if (!pendingList.contains(achievementOrLevel)) {
      pendingList.add(achievementOrLevel)
      setPendingAchievements(pendingList)
    }

  }
}
