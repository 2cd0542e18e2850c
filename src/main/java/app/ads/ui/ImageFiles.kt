/*
 * Creates uniquely named files in an images folder under app-private storage and writes raw bytes
 * into them. It returns a content URI through FileProvider so that other apps can be granted
 * access.
 */
package app.ads.ui

import android.content.Context
import android.net.Uri

import androidx.core.content.FileProvider

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

class ImageFiles(private val context: Context) {

    fun newImageFile(): File {
        return createImageFile(".jpg")
    }

    fun createImageFile(ext: String): File {
        val imagesDir = File(context.filesDir, "images")
        if (!imagesDir.exists()) {
            imagesDir.mkdirs()
        }
        // A random UUID name keeps each call from overwriting an earlier file.
        return File(imagesDir, UUID.randomUUID().toString() + ext)
    }

    companion object {

        fun writeImage(context: Context, data: ByteArray, file: File): Uri {
            // use closes the stream even if write throws, and an existing file is truncated.
            BufferedOutputStream(FileOutputStream(file)).use { originalFileOutputStream ->
                originalFileOutputStream.write(data)
                originalFileOutputStream.flush()
            }

            return FileProvider.getUriForFile(context,
                    "com.sms.messenger.fileprovider",
                    file)
        }
    }
}
