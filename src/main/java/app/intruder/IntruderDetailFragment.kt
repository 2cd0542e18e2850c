/*
 * Shows one intruder record: its photo with rounded top corners, its time and date, an optional
 * map button and a delete button. The record arrives as a JSON string under the "intruder"
 * argument and is parsed with Gson. Records are matched by their time field. Deleting removes the
 * matching entry from the hosting IntruderActivity's list, deletes its photo file and saves the
 * list, then either closes the activity or refreshes its pager and list adapters. The nested
 * transformation crops the photo to fill the target and masks its top corners round.
 */
package app.intruder

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.core.ViewIds
import app.core.WallpaperActivity
import app.utils.setIconResource
import app.utils.setTintColor
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import com.google.gson.Gson
import com.sms.mes.hands.R
import com.soltetix.messenger.lock.IntruderActivity
import com.soltetix.messenger.utils.MeasuredViewPager
import java.io.File
import java.security.MessageDigest
import java.text.DateFormat

class IntruderDetailFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_intruder_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A missing argument is parsed as "{}" rather than passing null to Gson.
        val intruder = Gson().fromJson(arguments?.getString("intruder", "{}")
                ?: "{}", IntruderRecord::class.java)

        view.findViewById<ImageButton>(ViewIds.button_close).setIconResource(R.drawable.ic_delete)
        view.findViewById<ImageButton>(ViewIds.button_close).setOnClickListener {
            val activity = activity as? IntruderActivity
            if (activity != null) {

                // An explicit iterator lets the matching record be removed while the loop runs.
                val iterator = activity.records.iterator()

                while (iterator.hasNext()) {
                    val record = iterator.next()

                    // Only the first record with this time is removed, because the listener
                    // returns straight after.
                    if (record.time == intruder.time) {
                        iterator.remove()

                        // Photos are stored in the app files directory under names built from the
                        // record time, so the time also serves as the file key.
                        File(activity.filesDir, "intruder${intruder.time}.jpeg").delete()

                        // The shortened list is saved before the UI is updated.
                        activity.app.prefs.setIntruderRecords(activity.records)

                        // With no records left there is nothing to show, so the activity closes;
                        // otherwise its pager and recycler view are told their data changed.
                        if (activity.records.isEmpty()) {
                            activity.finish()
                        } else {
                            activity.findViewById<MeasuredViewPager>(ViewIds.viewPager).adapter?.notifyDataSetChanged()
                            activity.findViewById<RecyclerView>(ViewIds.recyclerView).adapter?.notifyDataSetChanged()

                        }
                        return@setOnClickListener
                    }
                }
            }
        }

        // The photo is loaded from the same file name that the delete button removes.
        Glide.with(view.findViewById<ImageView>(ViewIds.imageView)).asBitmap()
                .load(File(view.context.filesDir, "intruder${intruder.time}.jpeg"))
                .transform(RoundTopCornersTransform(view))
                .into(view.findViewById<ImageView>(ViewIds.imageView))

        // Time and date use the default locale's short formats, and intruder.time is read as epoch
        // milliseconds.
        view.findViewById<TextView>(ViewIds.textView_time).text = DateFormat.getTimeInstance(DateFormat.SHORT).format(intruder.time)
        view.findViewById<TextView>(ViewIds.textView_date).text = DateFormat.getDateInstance(DateFormat.SHORT).format(intruder.time)

        view.findViewById<Button>(ViewIds.button_showOnMap).setTintColor(0xFFFF2D55.toInt())
        // A position of exactly 0,0 counts as no location, so the button is hidden but keeps its
        // layout space.
        view.findViewById<Button>(ViewIds.button_showOnMap).visibility = if (intruder.latitude == 0.0 && intruder.longitude == 0.0) View.INVISIBLE else View.VISIBLE
        view.findViewById<Button>(ViewIds.button_showOnMap).setOnClickListener {
            // A geo URI with a q query lets a map app place a pin at the recorded coordinates.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${intruder.latitude},${intruder.longitude}")))
        }

        WallpaperActivity.animateScale(view.findViewById<ImageView>(ViewIds.imageView_warning), 1.3f, 500L)
    }

    /**
     * A Glide transformation that centre-crops the bitmap to the requested size and rounds only
     * its top corners; an extra rectangle squares the bottom corners.
     */
    internal class RoundTopCornersTransform(private val view: View) : Transformation<Bitmap> {

        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            // The key is constant, so every use of this transform shares cache entries, and any
            // change to the drawing must also change this string.
            messageDigest.update("roundTopCorners".toByteArray())
        }

        override fun transform(context: Context, resource: Resource<Bitmap>, outWidth: Int, outHeight: Int): Resource<Bitmap> {

            val roundPx = context.resources.getDimension(R.dimen.intruder_cornerRadius)

            val bitmap = resource.get()

            val glide = Glide.get(view.context)

            // The output bitmap comes from Glide's pool and is handed back to that pool through
            // BitmapResource.
            val output = glide.bitmapPool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888)

            val canvas = Canvas(output)
            canvas.drawARGB(0, 0, 0, 0)

            val paint = Paint()
            paint.isAntiAlias = true
            paint.color = 0xFF424242.toInt()

            // The mask is a rounded rectangle over the whole area plus a plain strip roundPx high
            // along the bottom, which fills in the lower rounded corners.
            canvas.drawRoundRect(RectF(0f, 0f, outWidth.toFloat(), outHeight.toFloat()), roundPx, roundPx, paint)
            canvas.drawRect(RectF(0f, outHeight - roundPx, outWidth.toFloat(), outHeight.toFloat()), paint)

            // SRC_IN keeps the photo only where the mask was painted, so the mask colour itself
            // never shows.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

            val bitmapRatio = bitmap.width / bitmap.height.toFloat()
            val canvasRatio = outWidth / outHeight.toFloat()

            // The crop offsets trim the longer side. Example: a 400x200 bitmap (ratio 2) into a
            // 100x100 output (ratio 1) gives dx = (400 - 200*1)/2 = 100 and dy = 0, so the source
            // rect is 100..300 by 0..200.
            val dx = if (bitmapRatio <= canvasRatio) 0 else ((bitmap.width - (bitmap.height * canvasRatio)) / 2).toInt()
            val dy = if (bitmapRatio >= canvasRatio) 0 else ((bitmap.height - (bitmap.width / canvasRatio)) / 2).toInt()

            // The cropped source rect is scaled to fill the whole output.
            canvas.drawBitmap(bitmap, Rect(dx, dy, bitmap.width - dx, bitmap.height - dy), Rect(0, 0, outWidth, outHeight), paint)

            return BitmapResource.obtain(output, Glide.get(view.context).bitmapPool)!!
        }
    }
}
