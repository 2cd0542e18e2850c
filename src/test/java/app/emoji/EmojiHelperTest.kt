/*
 * Checks that emoji in text get spans once their resources sit in the files directory. The first
 * test copies the font file in, reloads the helper and checks the span ranges in a mixed string.
 * The second unpacks the animated set and posts to the helper's handler. It then waits until a
 * view shows the emoji as an ImageSpan.
 */
package app.emoji

import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import com.soltetix.messenger.App
import com.soltetix.messenger.emoji.EmojiTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class EmojiHelperTest {
    @Test
    fun replaceEmojisSpansEachEmojiWithTheDownloadedFont() {
        val app = RuntimeEnvironment.getApplication() as App
        // copyTo throws if the target exists, and Robolectric gives each test a fresh files
        // directory.
        File("stubs/resources/files/emojione_android.ttf").copyTo(File(app.filesDir, "emojione_android.ttf"))
        app.emojiHelper.reload()
        val text = SpannableString("hi \uD83D\uDE00 and \uD83D\uDC4D\uD83C\uDFFD!")

        app.emojiHelper.replaceEmojis(text)

        val spans = text.getSpans(0, text.length, EmojiHelper.EmojiTypefaceSpan::class.java)
        // "hi " is 3 chars and the emoji a 2-char surrogate pair, giving 3..5. " and " ends at 10,
        // and the thumbs-up plus its skin-tone modifier (2 + 2 chars) form one span, 10..14.
        assertEquals(listOf(3 to 5, 10 to 14), spans.map { text.getSpanStart(it) to text.getSpanEnd(it) })
        assertNotNull(app.emojiHelper.typeface)
    }

    @Test
    fun animatedEmojiPlaysItsLottieOnceTheAnimatedSetIsDownloaded() {
        val app = RuntimeEnvironment.getApplication() as App
        // Each zip entry is written under filesDir by its own name, with parent folders made for
        // nested entries.
        ZipInputStream(File("stubs/resources/files/animated.zip").inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { File(app.filesDir, it.name).apply { parentFile!!.mkdirs() }.outputStream().use { out -> zip.copyTo(out) } }
        }
        app.emojiHelper.handler!!.sendEmptyMessage(1)
        val view = EmojiTextView(app)
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            // The text is set only once, after the helper holds six emojis, so it is rendered
            // after the animated set is loaded.
            if (app.emojiHelper.emojis.size == 6 && view.text.isEmpty()) view.text = "hi \uD83D\uDE00"
            if ((view.text as? Spanned)?.getSpans(0, view.text.length, ImageSpan::class.java)?.size == 1) break
            Thread.sleep(20)
        }
        // The ImageSpan must cover 3..5, the emoji after "hi ".
        assertEquals(1, (view.text as Spanned).getSpans(3, 5, ImageSpan::class.java).size)
    }
}
