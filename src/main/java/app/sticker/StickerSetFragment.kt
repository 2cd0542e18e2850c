/*
 * Shows one sticker set as a grid, chosen by the "setIndex" argument, and sends a tapped sticker's
 * large URI to the hosting ChatActivity. The set at index 0 is locked: positions past
 * StickerManager.lastStickerIndex are greyed out, and tapping one opens DailyGiftDialog instead of
 * sending. For any other set, until the "stickers.{packageName}.zip" resource counts as
 * downloaded, a ResourceDownloadView is built from the first sticker's large image; finishing the
 * download repopulates the grid. onViewCreated runs before onActivityCreated, so downloadView
 * already exists at the first populateStickers call. onResume and onPause register and unregister
 * it in pairs.
 */
package app.sticker

import android.content.Intent
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import androidx.fragment.app.Fragment
import app.core.ViewIds
import app.ads.ui.ResourceDownloadView
import com.soltetix.messenger.App
import com.soltetix.messenger.ResourceDownloadService
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.sticker.DailyGiftDialog
import com.sms.mes.hands.R

class StickerSetFragment : Fragment() {

    var downloadView: ResourceDownloadView? = null

    /**
     * Each getView reads lastStickerIndex again, so the greying follows the latest stored value
     * whenever rows are redrawn.
     */
    class StickerAdapter(val set: StickerSet,
                         val clickable: Boolean,
                         val setIndex: Int,
                         val locked: Boolean,
                         val stickerManager: StickerManager) : BaseAdapter() {

        override fun getCount(): Int {
            return set.size
        }

        override fun getItem(position: Int): Any {
            return set[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // The item layout's root must be an ImageView, or the cast below throws.
            val v = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.sticker_select_item, parent, false)
            val imageView = v as ImageView
            val sticker = set[position]
            imageView.setImageURI(sticker.mdResUri)

            // For example, with lastStickerIndex 2, positions 3 and up are disabled; with -1,
            // every position is.
            val disabled = locked && stickerManager.lastStickerIndex < position

            if (disabled) {
                val colorMatrix = ColorMatrix()
                colorMatrix.setSaturation(0f)
                val filter = ColorMatrixColorFilter(colorMatrix)
                imageView.colorFilter = filter
                imageView.imageAlpha = 0x7f // 50%
            }
            else {
                // Recycled views may carry the grey filter from a disabled row, so both values are
                // reset here.
                imageView.colorFilter = null
                imageView.imageAlpha = 0xff
            }

            if (clickable) {
                imageView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(clicked: View?) {
                        // Uses the disabled value captured when the row was bound, not one re-read
                        // at click time.
                        if (disabled) {
                            val context = parent.context ?: return
                            context.startActivity(Intent(context, DailyGiftDialog::class.java)
                                    .putExtra("com.soltetix.messenger.sticker.EXTRA_ITEM_DISABLED", true)
                                    .putExtra("com.soltetix.messenger.sticker.EXTRA_RESOURCE_URI", sticker.lgResUri))
                        }
                        else {
                            // The sticker is sent and logged only when the hosting context is a
                            // ChatActivity; otherwise the tap does nothing.
                            val activity = parent.context as? ChatActivity ?: return
                            activity.sendSticker(sticker.lgResUri)
                            App.logAnalyticsEvent(activity, App.AnalyticsEvent.StickerSent, "setIndex", setIndex.toString(), "stickerIndex", position.toString())
                        }
                    }
                })
            }
            return v
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_sticker_set, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        populateStickers()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val context = view.context!!
        val stickerManager = App.from(context).stickerManager
        // getInt returns 0 for a missing key, so this throws only when the arguments Bundle itself
        // is null.
        val setIndex = arguments?.getInt("setIndex") ?: throw RuntimeException("setIndex argument not supplied to StickerSetFragment")
        val stickerSet = stickerManager[setIndex]

        // Set index 0 never gets a download view.
        if (setIndex != 0 && !ResourceDownloadService.isResourceDownloaded(context, "stickers.{packageName}.zip")) {
            // If the preview image cannot be opened, no download view is created and the set shows
            // only its grid state.
            context.contentResolver.openInputStream(stickerSet[0].lgResUri)?.use { inputStream ->
                downloadView = ResourceDownloadView(requireView().findViewById(ViewIds.view_download),
                    "stickers.{packageName}.zip",
                    Drawable.createFromResourceStream(context.resources, null, inputStream, null),
                    stickerSet.title,
                    R.string.sticker_freeSet)

                downloadView!!.onComplete = { populateStickers() }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        populateStickers()
    }

    /**
     * Called from onActivityCreated, from onStart and after a download completes. Each call builds
     * a new adapter.
     */
    fun populateStickers() {
        val context = context!!
        val stickerManager = App.from(context).stickerManager
        val setIndex = arguments?.getInt("setIndex") ?: throw RuntimeException("setIndex argument not supplied to StickerSetFragment")
        val stickerSet = stickerManager[setIndex]
        // A set with a single sticker hides the grid and gets no adapter. One with two or more
        // shows every sticker.
        val isZipDownload = stickerSet.size > 1

        requireView().findViewById<GridView>(ViewIds.gridView).apply {
            visibility = if (isZipDownload) View.VISIBLE else View.GONE
            if (isZipDownload) {
                // Passes the set's own position, so only index 0, the Daily Gift set when present,
                // is locked.
                adapter = StickerAdapter(stickerSet, true, setIndex, setIndex == 0, stickerManager)
            }
        }
        // Refreshes the download view on every call, including after onComplete.
        downloadView?.refresh()
    }

    override fun onResume() {
        super.onResume()
        downloadView?.register()
    }

    override fun onPause() {
        super.onPause()
        downloadView?.unregister()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
