/*
 * Builds the content view of an achievement dialog from its constructor values. It fills a
 * progress bar, avatar, title, description and coloured info text, and shows a check mark only
 * when completed is true. The caller must wrap view in an AlertDialog and store that dialog in the
 * dialog field, or the OK button cannot close it.
 */
package app.achievement

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.soltetix.messenger.g10n.ProgressBar

class AchievementDialog(
    context: Context, color: Int,
    progress: Float, avatar: Int, completed: Boolean,
    title: String, text: String, info: String
) {
    /**
     * Stays null here; while it is null, the OK button's cancel call does nothing.
     */
    var dialog: AlertDialog? = null
    val view: View = LayoutInflater.from(context)
        .inflate(com.sms.mes.hands.R.layout.dialog_achievement, null)

    init {
        view.findViewById<ProgressBar>(com.sms.mes.hands.R.id.progressBar_achievement).let {
            it.min = 0
            // The range is fixed to 0..1 before progress is applied, so callers must pass progress
            // on that scale.
            it.max = 1
            it.setProgressColor(color)
            it.setProgress(progress, true)
        }
        view.findViewById<ImageView>(com.sms.mes.hands.R.id.imageView_avatar).setImageResource(avatar)
        view.findViewById<TextView>(com.sms.mes.hands.R.id.textView_title).text = title
        view.findViewById<TextView>(com.sms.mes.hands.R.id.textView_desc).text = text
        view.findViewById<TextView>(com.sms.mes.hands.R.id.textView_info).setTextColor(color)
        view.findViewById<TextView>(com.sms.mes.hands.R.id.textView_info).text = info
        view.findViewById<Button>(com.sms.mes.hands.R.id.button_ok).setOnClickListener {
            dialog?.cancel()
        }
        view.findViewById<View>(com.sms.mes.hands.R.id.imageView_check).visibility =
            if (completed) View.VISIBLE else View.GONE
    }
}
