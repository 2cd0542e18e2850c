/*
 * A RecyclerView view holder that wraps an item view and keeps a public reference to a container
 * ViewGroup.
 */
package app.chat.actions

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class ContactViewHolder(binder: RecyclerView.Adapter<*>, val container: ViewGroup, itemView: View) : RecyclerView.ViewHolder(itemView)
