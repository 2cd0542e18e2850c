/*
 * Keeps the search row's buttons in step with the typed text and reports new queries to the
 * adapter. It writes currentQuery instead of using the query setter, so typing never rebinds the
 * row it is typing in.
 */
package app.ads.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.View

class SearchTextWatcher(val holder: SearchAdapter<*>.SearchViewHolder) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        holder.clearButton.visibility = if (!s.isNullOrBlank()) View.VISIBLE else View.INVISIBLE
        holder.microphoneButton.visibility = if (!s.isNullOrBlank()) View.GONE else View.VISIBLE
        // Skips reporting when the text already matches the stored query, as happens when a bind
        // sets the field's text.
        if (s.toString() != holder.adapter.currentQuery) {
            holder.adapter.currentQuery = s.toString()
            holder.adapter.onSearchChanged(holder.adapter.currentQuery)
        }
    }
}
