/*
 * Loads an image from a content URI off the main thread, scales it down to fit the screen and
 * turns it upright, then hands the result to a callback on the main thread. The constructor holds
 * the context weakly and starts the task at once on the shared thread pool, so building the object
 * is the only call needed. doInBackground first reads the image bounds, then decodes again using a
 * sample size and density scaling, and asks getRotation for the angle before rotating. Any failure
 * passes null to the callback.
 */
package app.chat.actions

import android.content.Context
import android.content.res.Resources
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.util.DisplayMetrics
import androidx.exifinterface.media.ExifInterface
import com.soltetix.messenger.App
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference

/**
 * The callback gets null when the context has been collected, the decode fails or an exception is
 * thrown.
 */
class BitmapLoadTask(context: Context, val uri: Uri, val onImageResult: (Bitmap?) -> Unit) : AsyncTask<Void?, Void?, Bitmap?>() {
    val contextRef: WeakReference<Context?>?

    fun getRotation(context: Context, uri: Uri): Float {
        var cursor: Cursor? = null
        try {
            cursor = context.getContentResolver()?.query(uri, arrayOf<String?>("orientation"), null, null, null)
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                return cursor.getInt(0).toFloat()
            }
        } catch (e: Exception) {
            App.logError(javaClass.getSimpleName() + "." + javaClass.enclosingMethod?.name, e)
        } finally {
            cursor?.close()
        }

        var orientation = 0

        var inputStream: InputStream? = null

        try {
            inputStream = context.getContentResolver().openInputStream(uri)
            if (inputStream != null) {
                if (Build.VERSION.SDK_INT >= 24) {
                    orientation = ExifInterface(inputStream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                }
            }
        } catch (e: IOException) {
            App.logError(javaClass.getSimpleName() + "." + javaClass.enclosingMethod?.name, e)
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (e: IOException) {
                    App.logError(javaClass.getSimpleName() + "." + javaClass.enclosingMethod?.name, e)
                }
            }
        }
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> return 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> return 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> return 270f
        }

        return 0f
    }

    override fun doInBackground(vararg params: Void?): Bitmap? {
        val context: Context = contextRef?.get() ?: return null

        try {
            var output: Bitmap? = null
            val opts: BitmapFactory.Options = BitmapFactory.Options()

            // With inJustDecodeBounds set, this pass fills only outWidth and outHeight and
            // allocates no pixels. The stream is used up, so a second one is opened below.
            context.contentResolver.openInputStream(uri).use {
                opts.inJustDecodeBounds = true
                BitmapFactory.decodeStream(it, null, opts)
            }

            context.contentResolver.openInputStream(uri).use { input ->
                val resources: Resources = context.resources
                val metrics: DisplayMetrics = resources.displayMetrics
                val maxWidth: Float = metrics.widthPixels.toFloat()
                val maxHeight: Float = metrics.heightPixels.toFloat()

                // Example: a 4000x3000 image on a 1080x1920 screen gives widthRatio 3.70 and
                // heightRatio 1.56, so ratio is 3.70. No ratio drops below 1, so images smaller
                // than the screen are not enlarged.
                val widthRatio: Float = Math.max(1f, opts.outWidth.toFloat() / maxWidth)
                val heightRatio: Float = Math.max(1f, opts.outHeight.toFloat() / maxHeight)
                val ratio = Math.max(widthRatio, heightRatio)

                val s: Int

                // Picks the largest power of two not above the truncated ratio. For ratio 3.70, s
                // is 3: i takes 1, then 2, then stops at 4, so inSampleSize ends at 2.
                run {
                    s = Math.max(1f, ratio).toInt()
                    var i = 1
                    while (i <= s) {
                        opts.inSampleSize = i;
                        i *= 2
                    }
                }
                opts.inJustDecodeBounds = false
                opts.inScaled = true
                opts.inTargetDensity = metrics.densityDpi
                // Density scaling covers what sampling left over. With inDensity = round(dpi *
                // 3.70 / 2), the decoder scales the 2000x1500 sample by about 2/3.70, which gives
                // roughly 1081x811 and fits the screen width.
                opts.inDensity = Math.round(metrics.densityDpi * ratio / opts.inSampleSize)

                val decoded = BitmapFactory.decodeStream(input, null, opts)
                output = decoded

                if(decoded==null) {
                    App.logDebug(javaClass.simpleName + "." + javaClass.enclosingMethod?.name, "Error while decoding InputStream to Bitmap");
                    return@use;
                }

                val rotation= getRotation(context, uri)
                if(rotation == 0f) {
                    return@use;
                }

                val matrix = Matrix()
                matrix.postRotate(rotation);

                // Rotating creates a new bitmap, so the unrotated one is recycled straight after
                // and must not be used again.
                val rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
                decoded.recycle()
                output = rotated

            }
            return output;
        } catch (e: Exception) {

            App.logError(javaClass.simpleName + "." + javaClass.enclosingMethod?.name, e)
            return null


        }

    }

    /**
     * Runs on the main thread, so the callback may touch views.
     */
    override fun onPostExecute(result: Bitmap?) {
        onImageResult(result)
    }

    /**
     * Runs after the property initialisers. The task starts as soon as it is built and can run in
     * parallel with other pooled tasks.
     */
    init {
        this.contextRef = WeakReference<Context?>(context);
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }
 }
