/*
 * Shows one page of an emoji picker as a grid, with the page chosen by the integer argument
 * ARG_EMOJI_TYPE. Page 0 reads the recently used list, page 1 reads the helper's emoji list and
 * adds a download prompt, and pages 2 to 9 show fixed categories. Tapping a cell sends a local
 * broadcast carrying the emoji and a flag that says whether the recent list changed. A tap on any
 * page except 0 moves the emoji to the front of that stored list. The prompt is registered only
 * between onResume and onPause, and when it completes it reloads the adapter.
 */
package app.emoji

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.core.PrefsStore
import app.core.ViewIds
import app.ads.ui.ResourceDownloadView
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import com.sms.mes.hands.R
import com.soltetix.messenger.App
import com.soltetix.messenger.emoji.EmojiTextView

class EmojiPageFragment : Fragment() {

    var adapter: EmojiAdapter? = null
    /**
     * Created only on page 1, and only when the Lottie asset loads; on every other page the
     * register and unregister calls are skipped.
     */
    var downloadPrompt: ResourceDownloadView? = null

    override fun onResume() {
        super.onResume()
        downloadPrompt?.register()
    }

    override fun onPause() {
        super.onPause()
        downloadPrompt?.unregister()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_emoji_page, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Null when the fragment has no arguments; the adapter then has no items and the grid
        // stays empty.
        val emojiType = arguments?.getInt("ARG_EMOJI_TYPE")
        adapter = EmojiAdapter(context!!, emojiType)
        val gridView = requireView().findViewById<GridView>(ViewIds.gridView)
        // Cells are 60 dp wide on the animated page and 45 dp elsewhere. At density 2.0 that gives
        // 120 or 90 px, which matches the cell size set in getView.
        gridView.columnWidth = (gridView.context.resources.displayMetrics.density * (if (emojiType == 1) 60 else 45))
            .toInt()
        gridView.adapter = adapter

        if (emojiType != null && emojiType == 1) { // animated emoji
            // Loads on the calling thread; if loading fails, value is null and no prompt is
            // created.
            LottieCompositionFactory.fromAssetSync(context, "emoji.json")
                .value?.let { composition ->
                    val drawable = LottieDrawable()
                    drawable.setComposition(composition)
                    drawable.repeatCount = ValueAnimator.INFINITE
                    drawable.playAnimation()

                    downloadPrompt = ResourceDownloadView(
                        requireView().findViewById<View>(ViewIds.view_download),
                        "animated.zip", drawable,
                        getString(com.sms.mes.hands.R.string.emoji_animated),
                        com.sms.mes.hands.R.string.download_emojisTeaser
                    ).also {
                        // Reloading the adapter re-reads the helper's emoji list for page 1.
                        it.onComplete = {
                            adapter?.notifyDataSetChanged()
                        }
                    }
                }
        }
    }

    /**
     * Serves the emoji strings for one page and re-reads them from their source on construction
     * and on every notifyDataSetChanged call.
     */
    class EmojiAdapter(private val context: Context, private val emojiType: Int?) : BaseAdapter() {
        private val recentStore: PrefsStore = App.from(context).prefs
        private val inflater = LayoutInflater.from(context)
        private var items: List<String>? = null

        override fun getCount() = items?.size ?: 0

        override fun getItem(position: Int): String? = items?.get(position)

        override fun getItemId(position: Int) = position.toLong()

        override fun hasStableIds() = true

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView
                ?: inflater.inflate(R.layout.list_item_emoji, parent, false)
            // The cast requires the root of list_item_emoji to be an EmojiTextView; otherwise it
            // throws ClassCastException.
            return (view as EmojiTextView).apply {
                typeface = App.from(this@EmojiAdapter.context).emojiHelper.typeface
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, if (emojiType == 1) 40f else 30f)
                layoutParams.apply {
                    width = (view.context.resources.displayMetrics.density *
                            (if (emojiType == 1) 60 else 45)).toInt()
                    height = (view.context.resources.displayMetrics.density *
                            (if (emojiType == 1) 60 else 45)).toInt()
                }
                // The recent and animated pages draw emoji animated; categories 2 to 9 do not.
                animated = emojiType == 0 || emojiType == 1
                text = getItem(position)
                setOnClickListener {
                    // The item is read again at click time, so it reflects any reload that
                    // happened after the view was bound.
                    getItem(position)?.let { item ->
                        LocalBroadcastManager.getInstance(it.context)
                            .sendBroadcast(
                                Intent("com.soltetix.messenger.emoji.ACTION_EMOJI")
                                    .putExtra(
                                        "com.soltetix.messenger.emoji.EXTRA_RECENT_CHANGED",
                                        if (emojiType == null || emojiType != 0) { // not recent
                                            // This branch runs only for taps outside page 0; a tap
                                            // on page 0 leaves the stored list unchanged and
                                            // reports false.
                                            recentStore.getRecentlyUsedEmoji().toMutableList().let { emoji ->
                                                when {
                                                    // When the item is already first, nothing is written
                                                    // and false is reported.
                                                    emoji.indexOf(item) == 0 -> false
                                                    else -> {
                                                        // Moves the item to the front, or inserts it there,
                                                        // and keeps at most 32 entries. For example, tapping
                                                        // c in [a, b, c] gives [c, a, b], and a new item
                                                        // pushes out the 32nd entry.
                                                        emoji.remove(item)
                                                        emoji.add(0, item)
                                                        while (emoji.size > 32)
                                                            emoji.removeAt(32)
                                                        // Saves the list comma-joined under
                                                        // recentlyUsedEmoji; apply writes it asynchronously.
                                                        recentStore.getPrefs().edit()
                                                            .putString(
                                                                "recentlyUsedEmoji",
                                                                emoji.joinToString(",")
                                                            ).apply()
                                                        true
                                                    }
                                                }
                                            }
                                        } else false
                                    ).putExtra("com.soltetix.messenger.emoji.EXTRA_EMOJI", item)
                            )
                    }
                }
            }
        }

        init {
            reloadItems()
        }

        /**
         * Reloads first, so the base class's observers see the fresh list.
         */
        override fun notifyDataSetChanged() {
            reloadItems()
            super.notifyDataSetChanged()
        }

        private fun reloadItems() {
            // Any other value, including null, leaves items null and the page empty.
            items = when (emojiType) {
                0 -> recentStore.getRecentlyUsedEmoji()
                1 -> App.from(context).emojiHelper.emojis
                2 -> EmojiHelper.category2
                3 -> EmojiHelper.category3
                4 -> EmojiHelper.category4
                5 -> EmojiHelper.category5
                6 -> EmojiHelper.category6
                7 -> EmojiHelper.category7
                8 -> EmojiHelper.category8
                9 -> EmojiHelper.category9
                else -> null
            }
        }
    }
}
