/*
 * Toggles a contact's membership in the activity's selectedContactIds when its row is clicked,
 * then redraws the list and refreshes the selection count.
 */
package app.premium

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.core.ViewIds
import app.profile.ContactViewHolder
import com.soltetix.messenger.premium.InviteFriendsActivity

class InviteContactClickListener(private val owner: InviteFriendsActivity.ContactsAdapter, private val holder: ContactViewHolder) : View.OnClickListener {
   override fun onClick(v: View?) {
      holder.itemView.apply {
         val recyclerView = owner.activity.findViewById<RecyclerView>(ViewIds.recyclerView)
         // The ID is the adapter's item ID at the holder's current position; with no adapter it
         // falls back to 0, which is then toggled like any other ID.
         val id = recyclerView.adapter?.getItemId(owner.activity.findViewById<RecyclerView>(ViewIds.recyclerView).getChildAdapterPosition(holder.itemView)) ?: 0L
         // Update selected contact ID set
         if (owner.activity.selectedContactIds.contains(id)) {
            owner.activity.selectedContactIds.remove(id)
         }
         else {
            owner.activity.selectedContactIds.add(id)
         }
         // Update the UI
         val recyclerView2 = owner.activity.findViewById<RecyclerView>(ViewIds.recyclerView)
         // A full notifyDataSetChanged rebinds every visible row, so each one shows its new
         // selection state.
         recyclerView2.adapter?.notifyDataSetChanged()
         owner.activity.updateSelectionCount()
      }
   }
}
