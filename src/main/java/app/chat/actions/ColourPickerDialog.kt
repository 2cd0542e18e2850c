/*
 * Builds a grid of colour cells for the chat screen and tracks which one is chosen, with -1
 * meaning none. Each cell's listener calls select, which moves the check mark and reports the new
 * index to the callback.
 */
package app.chat.actions

import android.view.LayoutInflater
import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import com.sms.mes.hands.R
import com.soltetix.messenger.chat.ChatActivity

class ColourPickerDialog(chatActivity: ChatActivity, var selected:Int, val colorChangedListener:(Int)->Unit):BottomSheetHelper(chatActivity) {

    val view: View = LayoutInflater.from(chatActivity).inflate(R.layout.dialog_colour_picker, null)
    val grid = view.findViewById<GridLayout>(R.id.gridLayout)

    init {
        // Each cell selects its own index, and the current choice shows the check mark.
        for (i in 0 until grid.childCount) grid.getChildAt(i).setOnClickListener(ColourClickListener(this, i))
        if (selected != -1) (grid.getChildAt(selected) as ImageView).setImageResource(R.drawable.ic_colorpicker_check)
    }

    /**
     * Clears the old mark before setting the new one, so only one cell shows it. The callback
     * fires even when the same index is chosen again.
     */
    fun select(index: Int) {
        if(selected != -1) {
            (grid.getChildAt(selected) as ImageView).setImageResource(0)
        }

        selected = index
        (grid.getChildAt(selected) as ImageView).setImageResource(R.drawable.ic_colorpicker_check)

        colorChangedListener(selected)
    }
}
