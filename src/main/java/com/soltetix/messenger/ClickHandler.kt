package com.soltetix.messenger

import android.view.View

// index 0 handles the OK button, index 1 the skip button.
class ClickHandler(val index: Int, val target: Any) : View.OnClickListener {
  override fun onClick(v: View) {
    // target must be a DefaultSmsAppActivity, or the cast throws. Any other index throws too.
    when (index) {
      0 -> DefaultSmsAppActivity.handleOk(target as DefaultSmsAppActivity)
      1 -> DefaultSmsAppActivity.handleSkip(target as DefaultSmsAppActivity)
      else -> throw NullPointerException()
    }
  }
}
