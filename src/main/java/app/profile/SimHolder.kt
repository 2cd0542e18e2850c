/*
 * View holder for one SIM row that only wraps the inflated switch item view.
 */
package app.profile

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class SimHolder(adapter: SimListAdapter, val container: ViewGroup, itemView: View) : RecyclerView.ViewHolder(itemView)
