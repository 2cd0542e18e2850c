package app.core

import com.sms.mes.hands.R

/** Attribute sets of the app's own widgets (declared in res/values/core.xml). */
object Styleable {
    /** g10n.ProgressBar: backgroundColor, duration, max, min, progress, progressColor, strokeWidth. */
    val ProgressBar: IntArray = R.styleable.ProgressBar
}
