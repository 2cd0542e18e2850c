// Stand-in for TouchImageView (com.ortiz.touch, served only from JitPack): a plain ImageView with
// the zoom setter the app calls; it keeps the zoom as a scale of the view, without pinch gestures.
package com.ortiz.touch

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class TouchImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {

    fun setZoom(scale: Float) {
        scaleX = scale
        scaleY = scale
    }
}
