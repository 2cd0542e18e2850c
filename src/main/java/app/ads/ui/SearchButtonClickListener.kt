package app.ads.ui

import android.view.View

/**
 * Shared by the search row's buttons: action 0 clears the query, 1 starts the voice search.
 */
class SearchButtonClickListener(private val action: Int, private val holder: SearchAdapter<*>.SearchViewHolder) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (action) {
            0 -> holder.adapter.query = ""
            1 -> holder.adapter.onVoiceSearch?.invoke()
        }
    }
}
