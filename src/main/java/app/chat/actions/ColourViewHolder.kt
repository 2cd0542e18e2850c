/*
 * A holder that only wraps the item view for a RecyclerView list.
 */
package app.chat.actions

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ColourViewHolder(adapter:RecyclerView.Adapter<*>, itemView: View) : RecyclerView.ViewHolder(itemView)
