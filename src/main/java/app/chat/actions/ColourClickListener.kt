/*
 * Passes a click on one grid cell to the colour picker, along with that cell's fixed index.
 */
package app.chat.actions

import android.view.View

class ColourClickListener(val picker: ColourPickerDialog, val colourIndex:Int) : View.OnClickListener {
    override fun onClick(v: View) {
        picker.select(colourIndex)
    }
 }
