package app.achievement

import androidx.core.content.ContextCompat
import com.sms.mes.hands.R
import com.soltetix.messenger.g10n.ProgressBar

/**
 * Shows an achievement's progress on its ring: the type's accent colour (one of the 15 consecutive
 * achievement colours), a range of 0 to the type's limit, animated to progress.
 */
object AchievementProgress {
    fun bind(bar: ProgressBar, type: Achievement.AchievementType, progress: Int) {
        bar.setProgressColor(ContextCompat.getColor(bar.context, R.color.g10n_achievement_color0 + type.ordinal % 15))
        bar.min = 0
        bar.max = type.limit
        bar.setProgress(progress.toFloat(), true)
    }
}
