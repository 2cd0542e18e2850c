/*
 * Builds an AlertDialog whose content is a vertical list: a bold title, a smaller subtitle line,
 * then one row for each added action. All spacing derives from one base padding of 10
 * density-independent pixels. Each add method appends a text row with an optional tinted start
 * icon, and a tap dismisses the dialog and then runs the callback. All three add methods lead into
 * addButtonWithIcon, where a zero resource id means no icon or no tint.
 */
package app.ads.ui

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.sms.mes.hands.R

import androidx.appcompat.widget.LinearLayoutCompat

class TitledDialog(context: Context, title: String, subtitle: String = "") : AlertDialog(context) {

    /**
     * Public, so callers can append their own views below the title block.
     */
    val layout: LinearLayoutCompat
    val padding: Int

    init {
        layout = LinearLayoutCompat(context)
        // This is 10dp in pixels: at density 2.0 it gives 20 px, and fractional results are
        // truncated toward zero.
        padding = (10 * context.resources.displayMetrics.density).toInt()
        layout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layout.setOrientation(LinearLayout.VERTICAL)
        layout.setPadding(padding, padding, padding, padding)

        run {
            val titleTextView = TextView(context)
            titleTextView.text = title
            titleTextView.setTextColor(ContextCompat.getColor(context, R.color.textDark))
            titleTextView.textSize = 20F
            titleTextView.typeface = Typeface.create(titleTextView.typeface, Typeface.BOLD)
            // The start padding is 4.2 times the base in integer math; for example, 20 px gives 84
            // px. The subtitle uses the same value, so both lines align.
            titleTextView.setPadding(padding * 42 / 10, padding, padding * 2, 0)
            layout.addView(titleTextView)
        }
        run {
            val subtitleTextView = TextView(context)
            // The subtitle row is added even when its text is empty, so it still adds its bottom
            // padding.
            subtitleTextView.text = subtitle
            subtitleTextView.setTextColor(ContextCompat.getColor(context, R.color.textLight))
            subtitleTextView.textSize = 12F
            subtitleTextView.setPadding(padding * 42 / 10, 0, padding * 2, padding)
            layout.addView(subtitleTextView)
        }

        setView(layout)
    }

    fun addButton(@DrawableRes icon: Int, text: String, callback: () -> Unit): TitledDialog {
        // A color of 0 means the icon keeps its own colors.
        return addButtonWithIconRes(icon, 0, text, callback)
    }

    fun addButtonWithIconRes(@DrawableRes icon: Int, @ColorRes color: Int, text: String, callback: () -> Unit): TitledDialog {
        // Zero for either resource id means absent, so getDrawable and getColor are never called
        // with id 0.
        return addButtonWithIcon(
                if (icon == 0) null else ResourcesCompat.getDrawable(context.resources, icon, null),
                if (color == 0) null else ResourcesCompat.getColor(context.resources, color, null),
                text,
                callback)
    }

    fun addButtonWithIcon(icon: Drawable?, @ColorInt color: Int?, text: String, callback: () -> Unit): TitledDialog {
        val buttonView = TextView(context)
        buttonView.text = text
        buttonView.setTextColor(ContextCompat.getColor(buttonView.context, R.color.textDark))
        buttonView.textSize = 17F
        buttonView.setPadding(padding, padding, padding, padding)
        buttonView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        // Relative placement puts the icon at the start edge, which is the right side in
        // right-to-left layouts.
        buttonView.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null)
        if (icon != null) {
            // Tints the drawable the view actually holds, mutated so that other uses of the icon
            // keep their look. A null color clears any filter.
            val tintedIcon = buttonView.compoundDrawablesRelative[0].mutate()
            tintedIcon.colorFilter = if (color != null)
                PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            else
                null
        }
        buttonView.compoundDrawablePadding = (8 * buttonView.context.resources.displayMetrics.density).toInt()
        val outValue = TypedValue()
        // Resolves the theme's selectable background so each row shows touch feedback.
        buttonView.context.theme.resolveAttribute(R.attr.selectableItemBackground, outValue, true)
        buttonView.setBackgroundResource(outValue.resourceId)
        buttonView.setOnClickListener {
            // The dialog is dismissed before the callback runs, so the callback runs with this
            // dialog already closed.
            this@TitledDialog.dismiss()
            callback()
        }
        layout.addView(buttonView)
        // Returns the dialog so calls can chain, and rows appear in the order they were added.
        return this
    }
}
