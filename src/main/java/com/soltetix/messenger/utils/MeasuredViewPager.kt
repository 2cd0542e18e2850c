/*
 * Makes a ViewPager as tall as the tallest child it has measured so far.
 */
package com.soltetix.messenger.utils

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.viewpager.widget.ViewPager

class MeasuredViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null): ViewPager(context, attrs) {

    var maxChildHeight = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Each child is measured with unlimited height to get its natural height.
            child.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            val h = child.measuredHeight
            if (h > maxChildHeight) maxChildHeight = h
        }

        // maxChildHeight only grows, so the pager does not shrink for a shorter page; until some
        // child has height, the parent's spec is used.
        val height = if(maxChildHeight != 0) View.MeasureSpec.makeMeasureSpec(maxChildHeight, View.MeasureSpec.EXACTLY) else heightMeasureSpec
        super.onMeasure(widthMeasureSpec, height)
    }
}
