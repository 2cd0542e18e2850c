/*
 * Holds one achievement grid tile, looking up its avatar, progress bar, check icon and title once
 * at construction so binding can set them directly.
 */
package app.achievement

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltetix.messenger.g10n.ProgressBar
import com.sms.mes.hands.R

class AchievementViewHolder(val view: View) :
  RecyclerView.ViewHolder(view) {
  val avatar: ImageView
  val progressBar: ProgressBar
  val checkIcon: View
  val title: TextView

  init {
    avatar = view
      .findViewById(R.id.imageView_avatar)
    progressBar = view
      .findViewById(R.id.progressBar_achievement)
    checkIcon = view.findViewById(R.id.imageView_check)
    title = view.findViewById(R.id.textView_title)
  }
}
