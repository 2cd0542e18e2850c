/*
 * The three image URIs of one sticker; only the small one may be null.
 */
package app.sticker

import android.net.Uri

data class Sticker(
        val smResUri: Uri?,
        val mdResUri: Uri,
        val lgResUri: Uri
)
