/*
 * Adapts a Cursor to a RecyclerView: the item count, the stable ids from the _id column and row
 * binding all read the current cursor. Subclasses implement bindView for the row the cursor has
 * already been moved to. A DataSetObserver on the current cursor sets dataValid and refreshes the
 * whole list when the cursor changes or is invalidated. swapCursor moves the observer to the new
 * cursor and returns the old one without closing it, so closing it is left to the caller.
 */
package app.ads.ui

import android.content.Context
import android.database.Cursor
import android.database.DataSetObserver
import android.provider.BaseColumns
import androidx.recyclerview.widget.RecyclerView

abstract class CursorRecyclerAdapter<VH : RecyclerView.ViewHolder>(
        context: Context,
        cursor: Cursor?) : RecyclerView.Adapter<VH>() {

    var cursor: Cursor? = cursor
        private set

    val changeObserver = CursorChangeObserver()

    private var dataValid = cursor != null
    private var rowIdColumn = cursor?.getColumnIndex(BaseColumns._ID) ?: -1

    init {
        cursor?.registerDataSetObserver(changeObserver)
        setHasStableIds(true)
    }

    override fun getItemCount(): Int {
        return if (dataValid) cursor?.count ?: 0 else 0
    }

    /**
     * Returns 0 when the data is invalid, there is no _id column, or the position cannot be
     * reached, so all such rows share id 0.
     */
    override fun getItemId(i: Int): Long {
        if (dataValid && cursor != null && rowIdColumn != -1) {
            if (cursor!!.moveToPosition(i)) {
                return cursor?.getLong(rowIdColumn) ?: 0
            }
        }
        return 0
    }

    abstract fun bindView(holder: VH, cursor: Cursor)

    override fun onBindViewHolder(holder: VH, i: Int) {
        if (!dataValid) {
            throw IllegalStateException("this should only be called when the cursor is valid")
        }

        // The cursor is moved to row i before bindView, so subclasses read the current row and
        // must not move the cursor themselves.
        if (!cursor!!.moveToPosition(i)) {
            throw IllegalStateException("couldn't move cursor to position $i")
        }

        bindView(holder, cursor!!)
    }

    fun swapCursor(newCursor: Cursor?): Cursor? {
        // Passing the current cursor again returns null, which means there is nothing for the
        // caller to close.
        if (newCursor === cursor) {
            return null
        }

        val oldCursor = cursor
        // The observer is removed before the switch, so the old cursor can no longer change
        // dataValid.
        oldCursor?.unregisterDataSetObserver(changeObserver)

        cursor = newCursor
        if (newCursor != null) {
            newCursor.registerDataSetObserver(changeObserver)
            rowIdColumn = newCursor.getColumnIndex("_id")
            dataValid = true
            notifyDataSetChanged()
        }
        else {
            rowIdColumn = -1
            dataValid = false
            notifyDataSetChanged()
        }
        return oldCursor
    }

    inner class CursorChangeObserver : DataSetObserver() {
        override fun onChanged() {
            super.onChanged()
            dataValid = true
            notifyDataSetChanged()
        }

        override fun onInvalidated() {
            super.onInvalidated()
            dataValid = false
            notifyDataSetChanged()
        }
    }
}
