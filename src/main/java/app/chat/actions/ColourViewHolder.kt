package app.chat.actions

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.soltetix.messenger.chat.WallpaperColourActivity

/**
 * Holds one colour cell view for the wallpaper colour adapter.
 */
class ColourViewHolder(adapter:WallpaperColourActivity.ColourAdapter, itemView: View) : RecyclerView.ViewHolder(itemView)
