/*
 * Loads the chosen image through Glide on a background thread, scaled and center-cropped to the
 * avatarSize dimension, and writes it as a PNG to profile.png in app-private storage. Back on the
 * main thread it scrolls the avatar list to position 0 and refreshes it.
 */
package app.profile

import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import androidx.recyclerview.widget.RecyclerView
import app.core.ViewIds
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.soltetix.messenger.App
import com.soltetix.messenger.main.ProfileActivity
import com.sms.mes.hands.R
import java.io.File
import java.io.FileOutputStream

class AvatarSaveTask(val activity: ProfileActivity, val uri: Uri) : AsyncTask<Unit, Unit, Unit>() {
   override fun doInBackground(vararg params: Unit) {
      try {
         val requestBuilder = Glide.with(activity).asBitmap()
         requestBuilder.load(uri)
         // Skipping the memory and disk caches makes each run decode the URI afresh instead of
         // reusing an earlier result.
         val options = RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
         val size = activity.resources.getDimension(R.dimen.avatarSize).toInt()
         val target = requestBuilder.apply(options.override(size, size).centerCrop()).submit()
         // get() blocks until decoding finishes, which is why this work runs in doInBackground.
         val avatar = target.get()
         FileOutputStream(File(activity.filesDir, "profile.png")).use { out ->
            avatar.compress(Bitmap.CompressFormat.PNG, 100, out)
         }
      }
      catch (e: Exception) {
         App.logError("ProfileActivity.setCustomAvatar", e)
      }
   }

   override fun onPostExecute(result: Unit?) {
      activity.scrollToAvatar(0)
      // Update the UI
      val recyclerView = activity.findViewById<RecyclerView>(ViewIds.recyclerView_avatars)
      recyclerView.adapter?.notifyDataSetChanged()
   }
}
