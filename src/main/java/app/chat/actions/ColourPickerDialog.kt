package app.chat.actions

import android.view.LayoutInflater
import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import com.facebook.R
import com.soltetix.messenger.chat.ChatActivity

/**
 * selected is -1 when no cell is checked, otherwise a child index of grid.
 */
class ColourPickerDialog(chatActivity: ChatActivity, var selected:Int, val colorChangedListener:(Int)->Unit):BottomSheetHelper(chatActivity) {

    val view: View = LayoutInflater.from(chatActivity).inflate(R.style.Base_V21_Theme_AppCompat_Light, null)
    val grid = view.findViewById<GridLayout>(com.sms.mes.hands.R.id.gridLayout)

    /**
     * Moves the check mark from the old cell to index, then notifies the listener.
     */
    fun select(index: Int) {
        if(selected != -1) {
            (grid.getChildAt(selected) as ImageView).setImageResource(0)
        }

        selected = index
        (grid.getChildAt(selected) as ImageView).setImageResource(com.sms.mes.hands.R.drawable.ic_colorpicker_check)

        colorChangedListener(selected)
    }
}
