/*
 * Stores achievement progress in SharedPreferences, with several types sharing one counter. Six
 * daily sent-count types share a per-day count, six types share "received", six share "appOpened"
 * and three share "invites"; any other type uses its enum name as its key. getProgress and
 * setProgress map types to keys the same way, so writing one type of a group changes what every
 * member of that group reads. A separate comma-joined list records achievement or level-up entries
 * that are still pending.
 */
package app.achievement

import android.content.SharedPreferences
import com.soltetix.messenger.App
import java.util.Date

class AchievementPrefs(val prefs: SharedPreferences) {
  fun getProgress(type: Achievement.AchievementType): Int {
    return when (type) {
      Achievement.AchievementType.PIRATE, Achievement.AchievementType
        .FLASH, Achievement.AchievementType.NINJA,
      Achievement.AchievementType.BOSS,
      Achievement.AchievementType.COWBOY,
      Achievement.AchievementType.SUPERHERO -> {
        // The day marker is written only here. When the stored day differs from today's formatted
        // date, the daily count is reset to 0 before it is read, so a read can also write. A count
        // stored by setProgress under a stale marker is zeroed by the next read.
        val today = App.DATE_FORMAT.format(Date())
        if (prefs.getString("todayForSentCount", "") != today) {
          prefs.edit().putString("todayForSentCount", today)
            .putInt("sentCountToday", 0)
            .apply()
        }
        prefs.getInt("sentCountToday", 0)
      }
      Achievement.AchievementType.POPULAR,
      Achievement.AchievementType.SUPERSTAR,
      Achievement.AchievementType.LOVER,
      Achievement.AchievementType.KING,
      Achievement.AchievementType.LEGEND,
      Achievement.AchievementType.ALIEN -> prefs.getInt("received", 0)
      Achievement.AchievementType.BRONZE_MEDAL,
      Achievement.AchievementType.SILVER_MEDAL,
      Achievement.AchievementType.GOLDEN_MEDAL,
      Achievement.AchievementType.BRONZE_TROPHY,
      Achievement.AchievementType.SILVER_TROPHY,
      Achievement.AchievementType.GOLDEN_TROPHY -> prefs.getInt("appOpened", 0)
      Achievement.AchievementType.FIRST_FRIEND,
      Achievement.AchievementType.FRIENDSHIP,
      Achievement.AchievementType.MY_GANG -> prefs.getInt("invites", 0)
      else -> prefs.getInt(type.name, 0)
    }
  }

  /**
   * Best daily sent count ever stored. Only setProgress raises it, and the daily reset never
   * clears it.
   */
  fun getSentCountMax(): Int {
    return prefs.getInt("sentCountMax", 0)
  }

  fun setProgress(type: Achievement.AchievementType, progress: Int) {
    when (type) {
      in
      listOf(Achievement.AchievementType
        .PIRATE, Achievement.AchievementType.FLASH,
        Achievement.AchievementType.NINJA,
        Achievement.AchievementType.BOSS,
        Achievement.AchievementType.COWBOY,
        Achievement.AchievementType.SUPERHERO) -> {
        val edit = prefs.edit().putInt("sentCountToday", progress)
        // Keeps the maximum: a stored max of 40 with progress 55 becomes 55, while progress 30
        // leaves 40.
        if (progress > prefs.getInt("sentCountMax", 0)) {
          edit.putInt("sentCountMax", progress)
        }
        edit.apply()
      }
      Achievement.AchievementType.POPULAR,
      Achievement.AchievementType.SUPERSTAR,
      Achievement.AchievementType.LOVER,
      Achievement.AchievementType.KING,
      Achievement.AchievementType.LEGEND,
      Achievement.AchievementType.ALIEN ->
        prefs.edit()
          .putInt("received", progress)
          .apply()
      Achievement.AchievementType.BRONZE_MEDAL,
      Achievement.AchievementType.SILVER_MEDAL,
      Achievement.AchievementType.GOLDEN_MEDAL,
      Achievement.AchievementType.BRONZE_TROPHY,
      Achievement.AchievementType.SILVER_TROPHY,
      Achievement.AchievementType.GOLDEN_TROPHY ->
        prefs.edit()
          .putInt("appOpened", progress)
          .apply()
      Achievement.AchievementType.FIRST_FRIEND,
      Achievement.AchievementType.FRIENDSHIP,
      Achievement.AchievementType.MY_GANG ->
        prefs.edit()
          .putInt("invites", progress)
          .apply()
      else -> prefs.edit()
        .putInt(type.name, progress)
        .apply()
    }
  }

  fun getPendingAchievements(): MutableList<String> {
    var achievements = prefs.getString(
      "achievementsOrLevelUpsPending", "")
    // Splitting an empty string would yield one empty entry, so empty storage returns an empty
    // list. Entries must not contain commas, or they come back split.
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
    // Duplicates are ignored, and nothing is written when the entry is already pending.
    if (!pendingList.contains(achievementOrLevel)) {
      pendingList.add(achievementOrLevel)
      setPendingAchievements(pendingList)
    }

  }
}
