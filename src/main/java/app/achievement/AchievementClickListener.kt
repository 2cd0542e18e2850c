/*
 * Opens a detail dialog when an achievement tile is tapped. onClick reads the type's model and
 * stored progress through App.from(context).gamification, picks a colour from the type's ordinal
 * and decides whether the type is complete. It then passes the colour, progress fraction, image,
 * texts and completion flag to AchievementDialog and shows that dialog's view in an AlertDialog.
 */
package app.achievement

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.soltetix.messenger.App
import com.sms.mes.hands.R

class AchievementClickListener(val holder: AchievementViewHolder,
                               val achievement: Achievement) :
    View.OnClickListener {
  override fun onClick(v: View?) {
    val context = holder.view.context
    val achievementType = achievement.type
    val gamification = App.from(context).gamification
    // Throws if the gamification map has no entry for this type.
    val achievementModel = gamification.achievements[achievementType]!!
    // Ordinals wrap every 15 types, so ordinal 17 uses colour index 2.
    val colorIndex = achievementType.ordinal % 15
    // The 15 achievement colours are consecutive colour resources
    val color = ContextCompat.getColor(context,
      R.color.g10n_achievement_color0 + colorIndex)
    var progress = gamification.prefs.getProgress(achievementType)
    // Daily sent-count achievements are done once the best day reached the limit
    if (achievementType >= Achievement.AchievementType.COWBOY
      && achievementType <= Achievement.AchievementType.SUPERHERO
      && gamification.prefs.getSentCountMax() >= achievementType.limit) {
      progress = achievementType.limit
    }
    val isComplete = progress >= achievementType.limit
    val currentProgress: Float
    val imageSrc: Int
    val infoText: String
    if (isComplete) {
      currentProgress = 1f
      imageSrc = achievementModel.imageResId
      infoText = context.getString(R.string.g10n_achievement_complete)
    } else {
      // Fraction of the limit, so 3 of 10 gives 0.3. Completed types always show 1.
      currentProgress = progress / achievementType.limit.toFloat()
      imageSrc = achievementModel.disableImageResId
      infoText = context.getString(R.string.g10n_achievement_countToComplete,
        progress, achievementType.limit)
    }
    val dialog = AchievementDialog(context, color, currentProgress,
      imageSrc, isComplete, achievementModel.name,
      achievementModel.description, infoText)
    val builder = AlertDialog.Builder(dialog.view.context, 0)
    builder.setView(dialog.view)
    val alertDialog = builder.show()
    // The AlertDialog exists only after show(), so it is handed back to AchievementDialog
    // afterwards.
    dialog.dialog = alertDialog
    // A transparent window background means only the custom view's own drawing shows.
    alertDialog?.window?.setBackgroundDrawable(
      ColorDrawable(Color.TRANSPARENT))
  }
}
