package app.emoji

/**
 * emoji-java's parser, with its scan for the emojis in a text (protected there) opened to the
 * emoji views: each candidate gives the emoji and where it starts and ends.
 */
object EmojiParser : com.vdurmont.emoji.EmojiParser() {
    fun candidates(text: String): List<UnicodeCandidate> = getUnicodeCandidates(text)
}
