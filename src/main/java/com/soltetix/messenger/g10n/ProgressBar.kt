/*
 * Draws a circular progress ring: a full background circle plus an arc that starts at the top and
 * sweeps progress/max of 360 degrees. Styled attributes set the limits, stroke width, starting
 * progress, animation duration and colors, and both paints are stroked. setProgress either applies
 * a value at once or animates the "currentProgress" property, which ObjectAnimator reaches through
 * setCurrentProgress. onMeasure makes the view square and insets the drawing bounds by half the
 * stroke.
 */
package com.soltetix.messenger.g10n

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.annotation.Keep
import app.core.Styleable
import com.sms.mes.hands.R

class ProgressBar : View {

  private var progress = 0f
  private var bounds = RectF()
  private var progressPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private var backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  var duration: Long = 1500

  /**
   * Keeps both paints in step. Calls requestLayout because onMeasure derives the bounds inset from
   * this width.
   */
  var strokeWidth = 10f
    set(value) {
      field = value
      progressPaint.strokeWidth = value
      backgroundPaint.strokeWidth = value
      invalidate()
      requestLayout()
    }

  var min: Int = 0
  var max: Int = 0

  constructor(context: Context) : this(context, null)

  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    context.theme.obtainStyledAttributes(attrs, Styleable.ProgressBar, 0, 0)
        .apply {
          try {
            min = getInt(R.styleable.ProgressBar_progressBar_min, min)
            max = getInt(R.styleable.ProgressBar_progressBar_max, max)
            strokeWidth = getDimensionPixelSize(R.styleable.ProgressBar_progressBar_strokeWidth, strokeWidth.toInt()).toFloat()
            // Goes through the setter so the view is invalidated.
            setCurrentProgress(getFloat(R.styleable.ProgressBar_progressBar_progress, progress))
            duration = getInt(R.styleable.ProgressBar_progressBar_duration, duration.toInt()).toLong()
            // Both colors default to transparent, so a ring with no color attributes draws nothing
            // visible.
            setProgressColor(getInt(R.styleable.ProgressBar_progressBar_progressColor, Color.TRANSPARENT))
            setBgColor(getInt(R.styleable.ProgressBar_progressBar_backgroundColor, Color.TRANSPARENT))
          } finally {
            recycle()
          }
        }
    progressPaint.style = Paint.Style.STROKE
    backgroundPaint.style = Paint.Style.STROKE
  }

  @Keep
  fun setCurrentProgress(progress: Float) {
    this.progress = progress
    invalidate()
  }

  fun setProgress(progress: Float, withAnimation: Boolean) {
    if (withAnimation) {
      // Animates over the view's duration with deceleration.
      ObjectAnimator.ofFloat(this, "currentProgress", progress).apply {
        duration = this@ProgressBar.duration
        interpolator = DecelerateInterpolator()
        start()
      }
    } else {
      setCurrentProgress(progress)
      invalidate()
    }
  }

  override fun onDraw(canvas: Canvas?) {
    super.onDraw(canvas)
    canvas?.drawOval(bounds, backgroundPaint)
    // For example, progress 25 with max 100 gives a 90° sweep, drawn clockwise from -90° (top) to
    // the right side.
    val angle = 360 * progress / max
    canvas?.drawArc(bounds, -90f, angle, false, progressPaint)
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    val width = getDefaultSize(suggestedMinimumWidth, widthMeasureSpec).toFloat()
    val height = getDefaultSize(suggestedMinimumHeight, heightMeasureSpec).toFloat()
    // Uses the smaller side, for example 300×200 gives a 200 square. With a stroke of 10 the
    // bounds run from 5 to 195, so the stroke stays inside the view.
    val viewBox = Math.min(width, height).toInt()
    setMeasuredDimension(viewBox, viewBox)
    bounds.set(strokeWidth / 2, strokeWidth / 2, viewBox - strokeWidth / 2, viewBox - strokeWidth / 2)
  }

  fun setBgColor(color: Int) = backgroundPaint.setColor(color)

  fun setProgressColor(color: Int) = progressPaint.setColor(color)
}
