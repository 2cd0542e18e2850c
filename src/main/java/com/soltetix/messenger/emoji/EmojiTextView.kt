/*
 * Marks emoji in the text it is given: emoji in the helper's animated set become ImageSpans
 * holding looping Lottie drawables, and the rest get the helper's emoji typeface span. setText
 * stops animations on the old spans, scans the text for emoji candidates and loads each animated
 * emoji's composition from the Lottie cache. Off the main thread it can also read the composition
 * from a file. Emoji still without a composition go to the helper's handler with a callback that
 * swaps in animated spans once they load, provided the view still shows the same text. Attach and
 * detach start and stop the span animations, and the drawable overrides let span drawables redraw
 * this view.
 */
package com.soltetix.messenger.emoji

import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.model.LottieCompositionCache
import app.emoji.EmojiParser
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.AttributeSet
import android.widget.TextView
import app.emoji.EmojiHelper
import com.soltetix.messenger.App
import com.soltetix.messenger.chat.ChatActivity
import androidx.appcompat.widget.AppCompatTextView
import java.io.File
import java.util.Locale

class EmojiTextView : AppCompatTextView {

  /**
   * When false, setText gives every emoji the typeface span. Callers of the constructor get true
   * unless they pass otherwise.
   */
  var animated = false
  /**
   * Set on attach and detach. The load callback reads it to drop results for a view that has left
   * the window.
   */
  var attached = true

  @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, animated: Boolean = true)
    : super(context, attrs, defStyleAttr) {
    this.animated = animated
  }

  companion object {

    /**
     * Size is 1.55 times the text size. For example, a 40px text size gives 62px square bounds,
     * and a composition 100 wide is drawn at scale 0.62. The view is the drawable's callback, so
     * every frame goes through invalidateDrawable.
     */
    fun createEmojiDrawable(view: EmojiTextView, composition: LottieComposition): LottieDrawable {
      val drawable = LottieDrawable()
      val size = view.textSize * 1.55
      drawable.setComposition(composition)
      drawable.setBounds(0, 0, size.toInt(), size.toInt())
      drawable.scale = (size / composition.bounds.width()).toFloat()
      drawable.repeatCount = ValueAnimator.INFINITE
      drawable.setCallback(view)
      return drawable
    }
  }

  /**
   * Does nothing when the text is not Spanned. Only ImageSpan drawables that are Animatable are
   * started.
   */
  fun startAnimations() {
    val sp = text as? Spanned ?: return
    val spans = sp.getSpans(0, text.length, ImageSpan::class.java)
    for (span in spans) {
      val drawable = span.drawable
      if (drawable is Animatable) {
        drawable.start()
      }
    }
  }

  fun stopAnimations() {
    val sp = text as? Spanned ?: return
    val spans = sp.getSpans(0, text.length, ImageSpan::class.java)
    for (span in spans) {
      val drawable = span.drawable
      if (drawable is Animatable) {
        drawable.stop()
      }
    }
  }

  /**
   * TextView does not track span drawables, so their frame updates redraw the whole view instead.
   */
  override fun invalidateDrawable(drawable: Drawable) {
    if (isEmojiDrawable(drawable))
      invalidate()
    else
      super.invalidateDrawable(drawable)
  }

  override fun onAttachedToWindow() {
    attached = true
    super.onAttachedToWindow()
    startAnimations()
  }

  override fun onDetachedFromWindow() {
    attached = false
    stopAnimations()
    super.onDetachedFromWindow()
  }

  override fun setText(text: CharSequence?, type: TextView.BufferType?) {
    // Stops the animations on the previous text's spans before that text is replaced.
    stopAnimations()

    // Spannable input receives the new spans in place. Any other text is wrapped in a
    // SpannableString first so spans can be attached.
    val spanned = when {
      text == null -> null
      text is Spannable -> text
      else -> SpannableString(text)
    }

    val composableEmoji = ArrayList<EmojiHelper.PendingEmoji>()

    val inputStr = spanned?.toString() ?: ""

    var lastEnd = 0
    EmojiParser.candidates(inputStr).forEach {
      inputStr.substring(lastEnd, it.emojiStartIndex)
      if (animated && App.from(context).emojiHelper.animatedEmojis.contains(it.emoji.unicode)) {
        // The key is the first code point in uppercase hex, for example U+1F600 gives "1F600". It
        // serves as both the cache key and the file name.
        val code = it.emoji.unicode.codePointAt(0).toString(16).uppercase(Locale.ROOT)
        var composition = LottieCompositionCache.getInstance().get(code)
        // The synchronous file read runs only off the main thread. On the main thread, a cache
        // miss leaves the emoji for the handler.
        if (composition == null && Looper.myLooper() != Looper.getMainLooper()) {
          try {
            composition = LottieCompositionFactory.fromJsonInputStreamSync(
                context.contentResolver.openInputStream(Uri.fromFile(File(context.filesDir, "animated/$code.json"))),
                code
            )
                .value
          } catch (e: Exception) {
            // On failure the composition stays null, so the emoji is queued as pending below.
            App.logError("EmojiTextView.setText", e)
          }
        }
        // The span runs to fitzpatrickEndIndex, so a skin-tone modifier falls under the same
        // image.
        if (composition != null) {
          /// setup animation stuff
          spanned?.setSpan(ImageSpan(createEmojiDrawable(this, composition), ImageSpan.ALIGN_BOTTOM),
              it.emojiStartIndex, it.fitzpatrickEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
          lastEnd = it.fitzpatrickEndIndex
          return@forEach
        }
        // The pending emoji also falls through to the typeface span, so it shows as a glyph until
        // its animation arrives.
        composableEmoji.add(EmojiHelper.PendingEmoji(code, it.emojiStartIndex, it.fitzpatrickEndIndex))
      }

      spanned?.setSpan(EmojiHelper.EmojiTypefaceSpan(App.from(context).emojiHelper.typeface),
          it.emojiStartIndex, it.fitzpatrickEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)


      lastEnd = it.fitzpatrickEndIndex
    }
    inputStr.substring(lastEnd)

    super.setText(spanned, type)
    startAnimations()
    if (composableEmoji.isNotEmpty()) {
      val helper = App.from(context).emojiHelper
      // With true: reports whether the view still shows this text.
      // With false: the compositions are loaded and get applied as animated spans.
      val onEmojisLoaded: (Boolean) -> Boolean = { query ->
        var result = false
        if (query) {
          // Query mode only reports whether the result is still wanted, and changes nothing.
          result = attached && this.text == spanned
        } else if (attached && this.text == spanned) {
          // Only entries whose composition the loader filled in are replaced.
          composableEmoji.forEach { emo ->
            val composition = emo.composition
            if (composition != null) {
              spanned?.removeRange(emo.start, emo.end)
              spanned?.setSpan(ImageSpan(createEmojiDrawable(this, composition), ImageSpan.ALIGN_BOTTOM), emo.start, emo.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
          }
          // The text is set again so the view lays out and draws the new spans.
          super.setText(spanned, type)
          startAnimations()
          (context as? ChatActivity)?.animFrameUpdater?.run()
        }
        result
      }
      // Hands the missing emojis to the helper's handler to load their compositions
      val handler = helper.handler
      if (handler != null) {
        // The message carries the callback as its obj and the pending list under "emojis".
        val message = handler.obtainMessage(2, onEmojisLoaded)
        message.data.putSerializable("emojis", composableEmoji)
        handler.sendMessage(message)
      }
    }
  }

  /**
   * Span drawables must pass this check to schedule and invalidate on this view.
   */
  override fun verifyDrawable(who: Drawable): Boolean {
    return isEmojiDrawable(who) || super.verifyDrawable(who)
  }

  /**
   * Matches by equality against every ImageSpan drawable in the current text. Returns false when
   * the text is not Spanned.
   */
  fun isEmojiDrawable(drawable: Drawable): Boolean {
    val sp = text as? Spanned ?: return false
    val spans = sp.getSpans(0, text.length, ImageSpan::class.java)
    for (span in spans) {
      if (span.getDrawable() == drawable) {
        return true
      }
    }
    return false
  }
}
