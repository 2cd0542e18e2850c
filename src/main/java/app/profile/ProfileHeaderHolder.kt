/*
 * Plain view holder for the profile header view, with no binding logic of its own.
 */
package app.profile

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.soltetix.messenger.main.ProfileActivity

class ProfileHeaderHolder(adapter: ProfileActivity.HeaderAdapter, val container: ViewGroup, view: View) :
   RecyclerView.ViewHolder(view) {

}
