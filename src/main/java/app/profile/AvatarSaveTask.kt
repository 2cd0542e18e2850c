package app.profile

import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import androidx.recyclerview.widget.RecyclerView
import app.core.ViewIds
import com.soltetix.messenger.App
import com.soltetix.messenger.main.ProfileActivity
import com.sms.mes.hands.R
import java.io.File
import java.io.FileOutputStream

/**
 * Scales the picked image to avatarSize off the main thread and writes it to profile.png in the
 * app's files directory.
 */
class AvatarSaveTask(val activity: ProfileActivity, val uri: Uri) : AsyncTask<Unit, Unit, Unit>() {
   override fun doInBackground(vararg params: Unit) {
      try {
         val requestBuilder = a.e.a.c.a(activity).b()
         requestBuilder.a(uri)
         val options = a.e.a.r.g_2().a(true).a(a.e.a.n.n.k_2.a_5)
         val size = activity.resources.getDimension(R.dimen.avatarSize).toInt()
         val target = requestBuilder.a(options.a(size, size).b(a.e.a.n.p.b.k_2.c, a.e.a.n.p.b.i_2())).d()
         // get() blocks until the image is ready, which is acceptable only because this runs in
         // the background.
         val avatar = target.get()
         FileOutputStream(File(activity.filesDir, "profile.png")).use { out ->
            avatar.compress(Bitmap.CompressFormat.PNG, 100, out)
         }
      }
      catch (e: Exception) {
         // Failures are only logged, and onPostExecute still runs afterwards.
         App.logError("ProfileActivity.setCustomAvatar", e)
      }
   }

   override fun onPostExecute(result: Unit?) {
      ProfileActivity.scrollToAvatar(activity, 0)
      // Update the UI
      val recyclerView = activity.findViewById<RecyclerView>(ViewIds.recyclerView_avatars)
      recyclerView.adapter?.notifyDataSetChanged()
   }
}
