/*
 * Inserts up to two native ad rows into a cursor-backed RecyclerView list at fixed adapter
 * positions. The count, view type, item id and bind methods all translate between adapter
 * positions and cursor positions by skipping ad slots, and a position of -1 turns a slot off. Ad
 * rows are bound with zero height and register their holder with the app's native ad manager. When
 * an ad arrives, onAdLoaded fills the views, restores the height and destroys the ad it replaces.
 * Subclasses must create their own holders for cursor rows, because the base class only creates ad
 * holders.
 */
package app.ads.ui

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.soltetix.messenger.App
import com.sms.mes.hands.R

abstract class NativeAdAdapter<VH : RecyclerView.ViewHolder>(context: Context,
                                                             cursor: Cursor?,
                                                             var firstAdPosition: Int,
                                                             var secondAdPosition: Int)
    : CursorRecyclerAdapter<VH>(context, cursor) {

    // View types below 10 are ad rows, 10 is a regular cursor row
    companion object {
        /**
         * TYPE_AD marks the first slot; TYPE_AD_BOTTOM marks the second, the only one that shows
         * the media view.
         */
        private const val TYPE_AD = 0
        private const val TYPE_AD_BOTTOM = 1
    }

    /**
     * A slot adds a row only if it falls inside the count so far, and the second slot is checked
     * against a count that already includes the first; with 5 cursor rows, first 2 and second 8
     * the count is 6.
     */
    override fun getItemCount() = super.getItemCount()
        .let { if (firstAdPosition != -1 && firstAdPosition < it) it + 1 else it }
        .let { if (secondAdPosition != -1 && secondAdPosition < it) it + 1 else it }

    override fun getItemViewType(position: Int) = when {
        firstAdPosition != -1 && position == firstAdPosition -> TYPE_AD
        secondAdPosition != -1 && position == secondAdPosition -> TYPE_AD_BOTTOM
        else -> 10
    }

    /**
     * Ad rows get the negated position as id. Cursor rows are mapped back by subtracting the
     * second slot, then the first; with slots 2 and 6, adapter position 7 becomes 6 and then
     * cursor row 5.
     */
    override fun getItemId(position: Int) =
        if (getItemViewType(position) < 10) -position.toLong()
        else super.getItemId(position.let { if (secondAdPosition != -1 && it >= secondAdPosition) it - 1 else it }
            .let { if (firstAdPosition != -1 && it >= firstAdPosition) it - 1 else it })

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = when {
        viewType < 10 -> {
            // The media container is hidden for the first slot and shown for the bottom slot.
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_native_ad, parent, false)
                .let { NativeAdViewHolder(it) }
                .apply {
                    (mediaView.parent as View).visibility =
                        if (viewType == TYPE_AD_BOTTOM) View.VISIBLE else View.GONE
                }
                .let { @Suppress("UNCHECKED_CAST") it as VH }
        }
        else -> throw RuntimeException("Base implementation cannot create other than " +
            "viewType=TYPE_AD view holder")
    }

    override fun onBindViewHolder(viewHolder: VH, adjustedPosition: Int) {
        if (getItemViewType(adjustedPosition) < 10) {
            val nativeAdVH = viewHolder as NativeAdViewHolder
            // The row starts at zero height so the slot takes no space until onAdLoaded sets
            // WRAP_CONTENT.
            nativeAdVH.itemView.layoutParams.apply { height = 0 }.let { nativeAdVH.itemView.layoutParams = it }
            // Removing before adding makes a rebound or recycled holder register again instead of
            // being added a second time.
            App.from(nativeAdVH.itemView.context).nativeAdManager.removeAdLoadedListener(nativeAdVH)
            App.from(nativeAdVH.itemView.context).nativeAdManager.addAdLoadedListener(nativeAdVH)
            return
        }
        // Same position mapping as getItemId, so the cursor row bound matches the id reported for
        // it.
        adjustedPosition.let { if (secondAdPosition != -1 && it >= secondAdPosition) it - 1 else it }
            .let { if (firstAdPosition != -1 && it >= firstAdPosition) it - 1 else it }
            .let { super.onBindViewHolder(viewHolder, it) }
    }

    class NativeAdViewHolder(itemView: View): RecyclerView.ViewHolder(itemView),
            NativeAdManager.AdLoadedListener {

        val iconView = itemView.findViewById<ImageView>(R.id.imageView)
        val headlineView = itemView.findViewById<TextView>(R.id.textView_title)
        val bodyView = itemView.findViewById<TextView>(R.id.textView_content)
        val mediaView = itemView.findViewById<MediaView>(R.id.mediaView)
        val callToActionView = itemView.findViewById<TextView>(R.id.textView_callToAction)
        /**
         * Keeps the ad currently shown so it can be destroyed when a newer one replaces it.
         */
        var nativeAd: UnifiedNativeAd? = null

        init {
            mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
        }

        override fun onAdLoaded(ad: UnifiedNativeAd) {
            // Returns early when the host activity is already destroyed, since Glide refuses
            // requests for a destroyed activity.
            if (itemView.context is Activity && (itemView.context as Activity).isDestroyed) return

            itemView.layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }
                .let { itemView.layoutParams = it }

            ad.let {
                if (it.icon != null) {
                    Glide.with(iconView)
                        .load(it.icon.uri)
                        .apply(RequestOptions.circleCropTransform())
                        .into(iconView)
                } else {
                    Glide.with(iconView)
                        .clear(iconView)
                    // Without an icon, a generated avatar is used, with the headline as both name
                    // and address, so its colour also follows the headline.
                    ad.headline.let { iconView.setImageDrawable(
                        ContactAvatars.createAvatarDrawable(
                            itemView.context, it, it, null)) }
                }
            }
            headlineView.text = ad.headline
            // A RemoteException while reading the body or call to action is logged and leaves that
            // text empty rather than failing the whole bind.
            bodyView.text = try {
                ad.body
            } catch (e: RemoteException) {
                App.logError("NativeAdAdapter.onAdLoaded", e)
                null
            }

            callToActionView.text = try {
                ad.callToAction
            } catch (e: RemoteException) {
                App.logError("NativeAdAdapter.onAdLoaded", e)
                null
            }

            // The item layout's root must be a UnifiedNativeAdView; the asset views are registered
            // before setNativeAd attaches the ad to them.
            val adView = itemView as UnifiedNativeAdView
            adView.setIconView(iconView)
            adView.setHeadlineView(headlineView)
            adView.setBodyView(bodyView)
            adView.setMediaView(mediaView)
            adView.setCallToActionView(callToActionView)
            adView.setNativeAd(ad)

            // The previous ad is destroyed only after the new one is attached, and a failure there
            // is logged without stopping the update.
            nativeAd?.apply {
                try {
                    destroy()
                } catch (e: RemoteException) {
                    App.logError("NativeAdAdapter.onAdLoaded", e)
                }
            }
            nativeAd = ad
        }
    }
}
