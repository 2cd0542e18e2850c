/*
 * Holds the views of one level progress row, with shared level-limit figures. limitStep spreads
 * the span above 64 evenly over the levels other than two, truncating.
 */
package app.achievement

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sms.mes.hands.R

class LevelViewHolder
(val rootView: View) : RecyclerView.ViewHolder(rootView) {
    val statusText: TextView = rootView.findViewById(R.id.textView_levelStatus)
    val progressBar: ProgressBar = rootView.findViewById(R.id.progressBar)
    val countToReachText: TextView = rootView.findViewById(R.id.textView_levelCountToReach)

    companion object {
        val maxLimit = Level.values()[Level.values().size - 1].limit
        // Needs at least three levels, or the division by zero throws. For example, a last limit
        // of 1024 with five levels gives (1024-64)/3 = 320.
        val limitStep = (maxLimit - 64) / (Level.values().size - 2)
    }
}
