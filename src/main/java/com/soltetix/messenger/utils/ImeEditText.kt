/*
 * Lets a caller see each key event before the input method does, through one optional lambda.
 */
package com.soltetix.messenger.utils

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent

import androidx.appcompat.widget.AppCompatEditText

class ImeEditText : AppCompatEditText {
    var imeListener : ((keyCode: Int, event: KeyEvent) -> Boolean)? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // When a listener is set, its Boolean is returned and the default handling is skipped;
        // without one, the superclass decides.
        return imeListener?.invoke(keyCode, event) ?: super.onKeyPreIme(keyCode, event)
    }
}
