/*
 * Wraps another RecyclerView adapter and adds a search row at position 0, shifting every inner
 * position by one. The text lives in currentQuery. Setting query from code reports the change
 * through onSearchChanged and rebinds row 0, which pushes the text into the field. Typing goes the
 * other way: SearchTextWatcher writes currentQuery directly and calls onSearchChanged without a
 * rebind. Only one search holder is normally kept in searchHolder; it is reused and swapped for
 * whichever holder was bound last.
 */
package app.ads.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.sms.mes.hands.R

/**
 * VH is the inner adapter's holder type. This adapter itself works with plain ViewHolder, so it
 * can return both search holders and inner holders.
 */
class SearchAdapter<VH : RecyclerView.ViewHolder>(val innerAdapter: RecyclerView.Adapter<VH>, val onSearchChanged: (query: String) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var onVoiceSearch: (() -> Unit)? = null
    /**
     * The search holder in use, replaced every time row 0 is bound.
     */
    var searchHolder: SearchViewHolder? = null

    // Written directly by the search field, which must not rebind itself
    var currentQuery: String = ""
    var query: String
        get() = currentQuery
        set(value) {
            currentQuery = value
            onSearchChanged(value)
            // Rebinding only row 0 leaves the inner rows untouched.
            notifyItemRangeChanged(0, 1)
        }

    inner class SearchViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val searchEditText: EditText = itemView.findViewById(R.id.editText_search)
        val clearButton: ImageButton = itemView.findViewById(R.id.button_clearSearch)
        val microphoneButton: ImageButton = itemView.findViewById(R.id.button_microphone)
        var hasFocus = false

        val adapter: SearchAdapter<VH>
            get() = this@SearchAdapter
    }

    // One extra row on top for the search field
    override fun getItemCount(): Int {
        return innerAdapter.itemCount + 1
    }

    override fun getItemViewType(position: Int): Int {
        // View type 3 is reserved for the search row. Inner view types pass through unchanged, so
        // an inner type of 3 would also get a search holder.
        return if (position == 0) 3 else innerAdapter.getItemViewType(position - 1)
    }

    /**
     * The search row always has id 0. Any other position asks the inner adapter for the id at
     * index - 1.
     */
    override fun getItemId(index: Int): Long {
        return when (getItemViewType(index)) {
            3 -> 0L
            else -> innerAdapter.getItemId(index - 1)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 3) {
            // A single holder is reused, since only one search row exists; a new one is made while
            // it is still attached (a change animation asks for a second holder).
            if (searchHolder == null || searchHolder!!.itemView.parent != null) {
                val searchView = LayoutInflater.from(parent.context).inflate(R.layout.list_item_search, parent, false)
                searchHolder = SearchViewHolder(searchView)
                // One watcher per field.
                searchHolder!!.searchEditText.addTextChangedListener(SearchTextWatcher(searchHolder!!))
            }
            searchHolder!!
        } else {
            innerAdapter.onCreateViewHolder(parent, viewType)
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == 3) {
            // The holder being bound is the one shown from now on.
            searchHolder = viewHolder as SearchAdapter<VH>.SearchViewHolder
            // Text is set only when it differs, because setText resets the cursor. After setText
            // the watcher finds the text equal to currentQuery and reports nothing.
            if (searchHolder!!.searchEditText.text.toString() != searchHolder!!.adapter.query) searchHolder!!.searchEditText.setText(searchHolder!!.adapter.query)
            // hasFocus was saved in onViewRecycled, so focus returns to the field after the row is
            // recycled.
            if (searchHolder!!.hasFocus) searchHolder!!.searchEditText.requestFocus()

            // For example, with text "ab" the clear button shows and the microphone is gone. With
            // empty text the clear button is invisible but keeps its space, and the microphone
            // shows.
            searchHolder!!.clearButton.visibility = when {
                searchHolder!!.searchEditText.text?.isNotEmpty() == true -> View.VISIBLE
                else -> View.INVISIBLE
            }
            // Button listeners are recreated on each bind, so they point at the holder just bound.
            searchHolder!!.clearButton.setOnClickListener(SearchButtonClickListener(0, searchHolder!!))

            searchHolder!!.microphoneButton.visibility = when {
                searchHolder!!.searchEditText.text?.isNotEmpty() == true -> View.GONE
                else -> View.VISIBLE
            }
            searchHolder!!.microphoneButton.setOnClickListener(SearchButtonClickListener(1, searchHolder!!))
        } else {
            // Inner positions are shifted down by one to skip the search row.
            innerAdapter.onBindViewHolder(viewHolder as VH, position - 1)
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Saves whether the current search field had focus so the next bind can restore it.
        if (holder is SearchAdapter<*>.SearchViewHolder) holder.hasFocus = searchHolder?.searchEditText?.hasFocus() ?: false
    }
}
