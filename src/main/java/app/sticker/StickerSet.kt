package app.sticker

/**
 * Generated equals and hashCode compare only the title, not the stickers.
 */
data class StickerSet(
        val title: String
) : ArrayList<Sticker>()
