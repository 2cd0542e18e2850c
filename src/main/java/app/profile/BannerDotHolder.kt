/*
 * View holder for a banner paging dot whose ImageView is resized to an 8dp square in pixels and
 * shows the paging dot drawable.
 */
package app.profile

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.soltetix.messenger.main.ProfileActivity
import com.sms.mes.hands.R

class BannerDotHolder(adapter: ProfileActivity.BannerAdapter, val container: ViewGroup, view: View) :
   RecyclerView.ViewHolder(view) {
   init {
      itemView.let {
         // Make the dot an 8dp square
         val lp = it.layoutParams
         // For example, density 2.0 gives 16px; fractional results are truncated by toInt.
         val size = (8 * adapter.activity.resources.displayMetrics.density).toInt()
         lp.height = size
         lp.width = size
         it.layoutParams = lp
         (itemView as ImageView).setImageResource(R.drawable.paging_dot_banners)
      }
   }
}
