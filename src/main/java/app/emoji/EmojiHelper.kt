package app.emoji

import android.graphics.Typeface
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.text.Spannable
import android.text.Spanned
import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.model.LottieCompositionCache
import com.soltetix.messenger.App
import java.io.File
import java.io.FileInputStream
import java.io.Serializable

/**
 * The downloaded emoji font (filesDir/emojione_android.ttf) and animated set
 * (filesDir/animated/<CODE>.json, e.g. 1F600.json for U+1F600), and the fixed emoji categories.
 * Its handler thread does the slow work: what 1 re-reads the animated set, what 2 loads the
 * compositions of the PendingEmoji list in data "emojis" and hands them to the callback in obj.
 */
class EmojiHelper(private val app: App) {

    var typeface: Typeface? = null
        private set
    /** The animated emojis, in code order. */
    var emojis: List<String> = emptyList()
        private set
    val animatedEmojis: Collection<String>
        get() = emojis
    val handler: Handler? = HandlerThread("EmojiHelper").run {
        start()
        Handler(looper) { handleMessage(it) }
    }

    init {
        reload()
        loadAnimated()
    }

    /** Reads the font again; null while it is not downloaded. */
    fun reload() {
        val file = File(app.filesDir, "emojione_android.ttf")
        typeface = if (file.exists()) Typeface.createFromFile(file) else null
    }

    private fun loadAnimated() {
        emojis = File(app.filesDir, "animated").list()
            ?.mapNotNull { if (it.endsWith(".json")) it.removeSuffix(".json").toIntOrNull(16) else null }
            ?.sorted()?.map { String(Character.toChars(it)) } ?: emptyList()
    }

    private fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            1 -> loadAnimated()
            2 -> {
                @Suppress("UNCHECKED_CAST")
                val callback = msg.obj as (Boolean) -> Boolean
                @Suppress("UNCHECKED_CAST")
                val pending = msg.data.getSerializable("emojis") as ArrayList<PendingEmoji>
                for (emoji in pending) {
                    emoji.composition = LottieCompositionCache.getInstance().get(emoji.code) ?: try {
                        LottieCompositionFactory.fromJsonInputStreamSync(
                            FileInputStream(File(app.filesDir, "animated/${emoji.code}.json")), emoji.code).value
                    } catch (e: Exception) {
                        App.logError("EmojiHelper.handleMessage", e)
                        null
                    }
                }
                // Applied on the main thread, and only while the view still shows that text.
                if (callback(true)) Handler(Looper.getMainLooper()).post(CallbackRunnable { callback(it) })
            }
        }
        return true
    }

    /** Sets the emoji font on every emoji in the text. */
    fun replaceEmojis(text: Spannable) {
        for (candidate in EmojiParser.candidates(text.toString())) {
            text.setSpan(EmojiTypefaceSpan(typeface), candidate.emojiStartIndex, candidate.fitzpatrickEndIndex,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /** An emoji of a text waiting for its animation; the handler fills in composition. */
    class PendingEmoji(val code: String, val start: Int, val end: Int) : Serializable {
        @Transient
        var composition: LottieComposition? = null
    }

    /** Draws and measures its text in the emoji font; a null font leaves the text as it is. */
    class EmojiTypefaceSpan(private val typeface: Typeface?) : MetricAffectingSpan() {
        override fun updateDrawState(paint: TextPaint) = updateMeasureState(paint)

        override fun updateMeasureState(paint: TextPaint) {
            if (typeface != null) paint.typeface = typeface
        }
    }

    companion object {
        val category2 = listOf(
            "😀", "😁", "😂", "😃", "😄", "😅", "😆", "😇", "😈", "😉", "😊", "😋", "😌", "😍", "😎", "😏", "😐", "😑",
            "😒", "😓", "😔", "😕", "😖", "😗", "😘", "😙", "😚", "😛", "😜", "😝", "😞", "😟", "😠", "😡", "😢", "😣",
            "😤", "😥", "😦", "😧", "😨", "😩", "😪", "😫", "😬", "😭", "😮", "😯", "😰", "😱", "😲", "😳", "😴", "😵",
            "😶", "😷", "🙁", "🙂", "🙃", "🙄", "🤐", "🤑", "🤒", "🤓", "🤔", "🤕", "👍", "👎", "👌", "✌", "👋", "🙏",
            "👏", "💪")
        val category3 = listOf(
            "🐀", "🐁", "🐂", "🐃", "🐄", "🐅", "🐆", "🐇", "🐈", "🐉", "🐊", "🐋", "🐌", "🐍", "🐎", "🐏", "🐐", "🐑",
            "🐒", "🐓", "🐔", "🐕", "🐖", "🐗", "🐘", "🐙", "🐚", "🐛", "🐜", "🐝", "🐞", "🐟", "🐠", "🐡", "🐢", "🐣",
            "🐤", "🐥", "🐦", "🐧", "🐨", "🐩", "🐪", "🐫", "🐬", "🐭", "🐮", "🐯", "🐰", "🐱", "🐲", "🐳", "🐴", "🐵",
            "🐶", "🐷", "🐸", "🐹", "🐺", "🐻", "🐼", "🌵", "🌲", "🌳", "🌴", "🌱", "🌿", "🍀", "🍁", "🍂", "🍃", "🌷",
            "🌸", "🌹", "🌺", "🌻", "🌼")
        val category4 = listOf(
            "🍅", "🍆", "🍇", "🍈", "🍉", "🍊", "🍋", "🍌", "🍍", "🍎", "🍏", "🍐", "🍑", "🍒", "🍓", "🍔", "🍕", "🍖",
            "🍗", "🍘", "🍙", "🍚", "🍛", "🍜", "🍝", "🍞", "🍟", "🍠", "🍡", "🍢", "🍣", "🍤", "🍥", "🍦", "🍧", "🍨",
            "🍩", "🍪", "🍫", "🍬", "🍭", "🍮", "🍯", "🍰", "🍱", "🍲", "🍳", "🍴", "🍵", "🍶", "🍷", "🍸", "🍹", "🍺",
            "🍻")
        val category5 = listOf(
            "⚽", "⚾", "🏀", "🏈", "🏉", "🎾", "🎱", "🎳", "⛳", "🎣", "🎿", "🏂", "🏄", "🏊", "🚴", "🏆", "🏅", "🎯",
            "🎮", "🎲", "🎭", "🎨", "🎤", "🎧", "🎸", "🎹", "🎺", "🎻", "🎷", "🎬")
        val category6 = listOf(
            "🚀", "🚂", "🚃", "🚄", "🚅", "🚆", "🚇", "🚈", "🚉", "🚊", "🚋", "🚌", "🚍", "🚎", "🚏", "🚐", "🚑", "🚒",
            "🚓", "🚔", "🚕", "🚖", "🚗", "🚘", "🚙", "🚚", "🚛", "🚜", "🚝", "🚞", "🚟", "🚠", "🚡", "🚢", "🚣", "🚤",
            "🏠", "🏡", "🏢", "🏣", "🏥", "🏦", "🏨", "🏩", "🏪", "🏫", "🏭", "🏯", "🏰", "🗻", "🗼", "🗽", "🌋", "🌍")
        val category7 = listOf(
            "💡", "🔦", "📱", "💻", "⌚", "📷", "📹", "📺", "📻", "☎", "⏰", "🔋", "🔌", "💰", "💳", "💎", "🔧", "🔨",
            "🔑", "🔒", "🚪", "📦", "📫", "✏", "📝", "📚", "📖", "🔔", "🎁", "🎈", "✂", "📌")
        val category8 = listOf(
            "❤", "💛", "💚", "💙", "💜", "💔", "💕", "💖", "💗", "💘", "💝", "💞", "💟", "♈", "♉", "♊", "♋", "♌",
            "♍", "♎", "♏", "♐", "♑", "♒", "♓", "✅", "❌", "❓", "❗", "➕", "➖", "💯", "🔴", "🔵")
        val category9 = listOf(
            "🏁", "🚩", "🇦🇹", "🇧🇪", "🇧🇷", "🇨🇦", "🇨🇭", "🇨🇳", "🇩🇪", "🇪🇸", "🇫🇷", "🇬🇧", "🇮🇹", "🇯🇵", "🇰🇷",
            "🇲🇽", "🇳🇱", "🇵🇱", "🇷🇺", "🇸🇪", "🇹🇷", "🇺🇦", "🇺🇸")
    }
}
