/*
 * Plain holder for a category row; the adapter does all the binding.
 */
package app.syvaza

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class CategoryViewHolder(adapter: RecyclerView.Adapter<*>, view: View) : RecyclerView.ViewHolder(view) {

}
