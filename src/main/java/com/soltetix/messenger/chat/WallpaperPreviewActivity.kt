/*
 * Lets the user pick an image, preview it and save it as the wallpaper for one phone number, and
 * applies a saved wallpaper to any WallpaperActivity window. onCreate launches the image picker
 * with request code 1. onActivityResult stores the picked URI and loads it into the preview
 * through BitmapLoadTask. The OK button passes the preview bitmap to SaveWallpaperTask, which
 * writes a JPEG in the background and then returns RESULT_OK. imageUri survives recreation through
 * the saved state and is replayed into onActivityResult. Cancel and up are refused while
 * handleExit returns true.
 */
package com.soltetix.messenger.chat

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import app.chat.actions.BitmapLoadTask
import app.core.ViewIds
import app.core.WallpaperActivity
import com.sms.mes.hands.R
import java.lang.ref.WeakReference

/**
 * Puts the wallpaper saved for the number behind the window: a name "#aarrggbb" is a plain colour,
 * any other name an image under filesDir/wallpapers; with none the theme's background comes back.
 */
fun WallpaperActivity.applyWallpaper(number: String = intent.data?.schemeSpecificPart ?: "") {
    // A null name means no wallpaper is stored for this number.
    val name = app.prefs.getWallpaperFileName(number)
    when {
        // Resolves the theme's windowBackground attribute to a resource id and puts that back on
        // the window.
        name == null -> TypedValue().also { theme.resolveAttribute(android.R.attr.windowBackground, it, true) }
            .let { window.setBackgroundDrawableResource(it.resourceId) }
        // Color.parseColor takes "#rrggbb" or "#aarrggbb"; for example, "#80ff0000" gives
        // half-transparent red.
        name.startsWith("#") -> window.setBackgroundDrawable(ColorDrawable(Color.parseColor(name)))
        else -> window.setBackgroundDrawable(BitmapDrawable(resources, BitmapFactory.decodeFile(getWallpaperFile(name).path)))
    }
}

/** Activity to allow user to preview image selected as wallpaper and save it */
class WallpaperPreviewActivity : WallpaperActivity() {

    companion object {
        @JvmStatic
        fun isBusy(activity: WallpaperPreviewActivity) = activity.handleExit()
        @JvmStatic
        fun saveWallpaper(activity: WallpaperPreviewActivity) {
            // as? yields null when the preview holds no drawable or a drawable that isn't a
            // bitmap, for instance before loading finishes.
            val bitmap = (activity.findViewById<ImageView>(ViewIds.imageView_preview).drawable as? BitmapDrawable)?.bitmap
            if (bitmap == null) {
                // With nothing to save, OK closes without calling setResult, so the caller
                // receives RESULT_CANCELED.
                activity.finish()
            }
            else {
                // The phone number is the task's only parameter; a null number throws before the
                // task starts.
                SaveWallpaperTask(activity, bitmap).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity.phoneNumber ?: throw NullPointerException())
            }
        }
    }

    /**
     * Filled from the required intent extra in onCreate and read by saveWallpaper.
     */
    private var phoneNumber: String? = null
    // The picked image, kept in the saved state so a recreated screen shows it again.
    private var imageUri: Uri? = null

    override fun onSupportNavigateUp(): Boolean {
        // Returning false while busy swallows the up action.
        return if (isBusy(this)) false else { onBackPressed(); true }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 matches the picker launched in onCreate and the replay from the saved
        // state.
        if (requestCode == 1) {
            val imageUri = data?.data
            when (resultCode) {
                // Cancelling the picker closes the preview as well.
                RESULT_CANCELED -> finish()
                // RESULT_OK with no URI, and any other result code, leave the screen open with an
                // empty preview.
                RESULT_OK -> if (imageUri != null) {
                    this.imageUri = imageUri
                    // When the load yields null, the preview is left unchanged.
                    BitmapLoadTask(this, imageUri) {
                        it?.let { bitmap -> findViewById<ImageView>(ViewIds.imageView_preview).setImageBitmap(bitmap) }
                    }
                }
            }
        }
        // super runs for every request code, including ones this method ignores.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Pick an image to use as wallpaper; a recreated screen loads the one already picked instead
        if (savedInstanceState == null) startActivityForResult(Intent(Intent.ACTION_PICK).setType("image/*"), 1)
        else savedInstanceState.getParcelable<Uri>("imageUri")?.let { onActivityResult(1, RESULT_OK, Intent().setData(it)) }

        // Set up the layout, action bar, and phone number
        setContentView(R.layout.activity_wallpaper_preview)
        setSupportActionBar(findViewById(ViewIds.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Only the extra's presence is checked; its value can still be null, which saveWallpaper
        // later turns into an exception.
        if (!intent.hasExtra("com.soltetix.messenger.chat.EXTRA_PHONE_NUMBER")) throw IllegalArgumentException("Missing extra com.soltetix.messenger.chat.EXTRA_PHONE_NUMBER")
        phoneNumber = intent.getStringExtra("com.soltetix.messenger.chat.EXTRA_PHONE_NUMBER")

        findViewById<ImageButton>(ViewIds.imageButton_cancel).setOnClickListener(ActionClickListener(0, this))
        findViewById<ImageButton>(ViewIds.imageButton_ok).setOnClickListener(ActionClickListener(1, this))

        loadBannerAd(findViewById(ViewIds.adViewContainer))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored even when null, in which case the restore in onCreate launches nothing.
        outState.putParcelable("imageUri", imageUri)
    }

    private class ActionClickListener(private val action: Int, val target: WallpaperPreviewActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            when(action) {
                // Cancel finishes without a result unless the screen is busy.
                0 -> if (!WallpaperPreviewActivity.isBusy(target)) target.finish()
                1 -> WallpaperPreviewActivity.saveWallpaper(target)
            }
        }
    }

    /**
     * The weak reference keeps the task from holding the activity. If the activity has been
     * collected, the task neither writes the file nor finishes the screen.
     */
    private class SaveWallpaperTask(activity: WallpaperActivity, val bitmap: Bitmap) : AsyncTask<String, Unit, Unit>() {

        private val activityRef = WeakReference(activity)

        override fun doInBackground(vararg params: String) {
            activityRef.get()?.let { activity ->
                activity.app.prefs.setWallpaperFileName(params[0], params[0])
                // The name is read back right after being set to the number itself, so number
                // "+100" is saved to getWallpaperFile("+100").
                val file = activity.getWallpaperFile(activity.app.prefs.getWallpaperFileName(params[0]) ?: throw NullPointerException())
                // use() closes the stream even if compress throws; 100 is JPEG's highest quality.
                file.outputStream().use { outputStream ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                }
            }
        }

        override fun onPostExecute(result: Unit) {
            activityRef.get()?.let { activity ->
                if (activity.resumed) {
                    activity.setResult(RESULT_OK)
                    activity.finish()
                }
            }
        }
    }
}
