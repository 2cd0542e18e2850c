/*
 * Shows an emoji picker: a ten-page ViewPager tied to a TabLayout, plus a download panel that
 * stays visible until the resource named by KEY_EMOJIONE is present. Picked emoji arrive as local
 * broadcasts, and the receiver is registered in onResume and removed in onPause. The receiver
 * turns each emoji into a key event sent through an input connection built around the activity's
 * focused view. The same receiver follows download progress broadcasts, updating the progress bar
 * and, at 100, detaching and re-attaching the fragment so its view is built again. Views are
 * fetched through findCachedViewById, whose cache onDestroyView clears so lookups after a rebuild
 * reach the new view.
 */
package app.emoji

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.BaseInputConnection
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.soltetix.messenger.App
import com.soltetix.messenger.ResourceDownloadService
import com.soltetix.messenger.emoji.EmojiTextView
import com.sms.mes.hands.R

import app.core.ViewIds

class EmojiPickerFragment : Fragment() {
  private var inputConnection: EmojiInputConnection? = null
  private var pagerAdapter: EmojiPagerAdapter? = null
  /**
   * Inner class so onReceive can reach pagerAdapter and the view cache; it is registered only
   * between onResume and onPause.
   */
  private val receiver = EmojiBroadcastReceiver()
  /**
   * Held so that a color set before the view exists is still applied by onViewCreated.
   */
  private var selectedTabColor: Int = 0
  // views looked up by id, kept until the view is destroyed
  private var viewCache: HashMap<Int, View?>? = null
  /**
   * Clearing drops references into the old hierarchy; without it a detach/attach rebuild would
   * keep returning views that are no longer shown.
   */
  override fun onDestroyView() {
    super.onDestroyView()
    viewCache?.clear()
  }

  override fun onResume() {
    super.onResume()
    val intentFilter = IntentFilter("com.soltetix.messenger.emoji.ACTION_EMOJI")
    intentFilter.addAction("com.soltetix.messenger.ResourceDownloadService.ACTION_DOWNLOAD_PROGRESS")
    // Both actions share one receiver, which tells them apart by action string.
    LocalBroadcastManager.getInstance(context!!).registerReceiver(receiver, intentFilter)
    // Refreshes the panel on every resume, since progress broadcasts sent while the receiver was
    // unregistered are not delivered.
    updateDownloadLayout()
  }

  override fun onPause() {
    LocalBroadcastManager.getInstance(context!!).unregisterReceiver(receiver)
    super.onPause()
  }

  /**
   * There are three states. Not downloaded and idle shows the teaser text and the button.
   * Downloading (pending or current) shows the wait text and the progress bar and hides the
   * button. Downloaded and idle hides the whole panel. The non-null casts require the view to
   * exist.
   */
  private fun updateDownloadLayout() {
    val hasEmojis = ResourceDownloadService.isResourceDownloaded(context!!, KEY_EMOJIONE)
    val isDownloading = (ResourceDownloadService.isPendingResource(KEY_EMOJIONE) || ResourceDownloadService.isCurrentResource(KEY_EMOJIONE))
    if (!hasEmojis || isDownloading) {
      val layoutDownload = findCachedViewById(ViewIds.layout_download) as ConstraintLayout
      layoutDownload.visibility = View.VISIBLE
      val textView = findCachedViewById(ViewIds.textView_download) as TextView
      textView.text = getString(if (isDownloading) R.string.download_pleaseWait else R.string.download_emojisTeaser)
      val progressBar = findCachedViewById(ViewIds.progressBar_download) as ProgressBar
      progressBar.visibility = if (isDownloading) View.VISIBLE else View.GONE
      val button = findCachedViewById(ViewIds.button_download) as Button
      button.visibility = if (isDownloading) View.GONE else View.VISIBLE
    } else {
      val layoutDownload = findCachedViewById(ViewIds.layout_download) as ConstraintLayout
      layoutDownload.visibility = View.GONE
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_emoji_picker, container, false)
  }

  /**
   * Returns null before onCreateView or after the view is gone. A null result is stored, but a
   * null entry fails the check below, so the next call searches again until the id is found.
   */
  fun findCachedViewById(id: Int): View? {
    val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
    var cached = cache[id]
    if (cached == null) {
      val root = view ?: return null
      cached = root.findViewById(id)
      cache[id] = cached
    }
    return cached
  }

  fun setIndicatorColor(indicatorColor: Int) {
    selectedTabColor = indicatorColor
    // Before the view exists this is null, and only the stored color changes.
    val tabLayout = findCachedViewById(ViewIds.tabLayout) as TabLayout?
    tabLayout?.setSelectedTabIndicatorColor(selectedTabColor)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // Created anew for each view; the receiver reaches page 0 through this adapter.
    pagerAdapter = EmojiPagerAdapter(childFragmentManager)
    (findCachedViewById(ViewIds.viewPager) as ViewPager).setAdapter(pagerAdapter)
    (findCachedViewById(ViewIds.tabLayout) as TabLayout).setupWithViewPager(
        findCachedViewById(ViewIds.viewPager) as ViewPager?)

    // tabs
    val tabLayout = findCachedViewById(ViewIds.tabLayout) as TabLayout
    // Selected and unselected text colors are the same, so only the indicator marks the selected
    // tab.
    tabLayout.setTabTextColors(
        ResourcesCompat.getColor(resources, R.color.textLight, null),
            ResourcesCompat.getColor(resources, R.color.textLight, null))

    // recent
    tabLayout.getTabAt(0)?.setIcon(R.drawable.ic_emoji_recent)

    // Tab 1 gets a custom view instead of a text label; its emoji text is set in black at 18sp.
    val animatedTabView = EmojiTextView(view.context)
    animatedTabView.textSize = 18f
    animatedTabView.text = "\uD83D\uDE0D"
    animatedTabView.setTextColor(0xFF000000.toInt())
    tabLayout.getTabAt(1)?.apply {
      customView = animatedTabView
    }

    val app = App.from(view.context)
    tabLayout.getTabAt(2)?.apply {
      // Each category label goes through app.emojiHelper.replaceEmojis before setText. getTabAt
      // returns null when the tab is absent, which skips the block.
      val label = SpannableString("\uD83D\uDE00")
      app.emojiHelper.replaceEmojis(label)
      setText(label)
    }

    // animals & nature
    tabLayout.getTabAt(3)?.apply {
      val label = SpannableString("\uD83D\uDC3B")
      app.emojiHelper.replaceEmojis(label)
      setText(label)
    }

    // food & drink
    tabLayout.getTabAt(4)?.apply {
      val label = SpannableString("\uD83C\uDF54")
      app.emojiHelper.replaceEmojis(label)
      setText(label)
    }

    // activity
    tabLayout.getTabAt(5)?.apply {
      val label = SpannableString("⚽")
      app.emojiHelper.replaceEmojis(label)
      setText(label)
    }

    // travel & places
    tabLayout.getTabAt(6)?.apply {
      val label = SpannableString("\uD83D\uDE96")
      app.emojiHelper.replaceEmojis(label)
      setText(label)
    }

    // objects
    tabLayout.getTabAt(7)?.apply {
      val label = SpannableString("\uD83D\uDCA1")
      app.emojiHelper.replaceEmojis(label)
      setText(label)
    }

    // symbols
    tabLayout.getTabAt(8)?.apply {
      val label = SpannableString("❤")
      app.emojiHelper.replaceEmojis(label)
      setText(label)
    }

    // flags
    tabLayout.getTabAt(9)?.apply {
      val label = SpannableString("\uD83C\uDFC1")
      app.emojiHelper.replaceEmojis(label)
      setText(label)
    }
    // Reapplies any color stored by an earlier setIndicatorColor call.
    setIndicatorColor(selectedTabColor)
    // With no recently used emoji, page 0 is skipped and page 1 opens without animation.
    if (app.prefs.getRecentlyUsedEmoji().size == 0) {
      (findCachedViewById(ViewIds.viewPager) as ViewPager).setCurrentItem(1, false)
    }

    // delete button
    (findCachedViewById(ViewIds.imageButton_delete) as ImageButton).setOnClickListener {
      // Sends only a down event for the delete key; nothing happens while no view is focused.
      getInputConnection(
          this@EmojiPickerFragment)?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
    }
    (findCachedViewById(ViewIds.button_download) as Button).setOnClickListener {
      // Starts the download service with the resource key, then posts a layout refresh so it runs
      // after this click handler returns.
      ContextCompat.startForegroundService(context!!,
          Intent(context, ResourceDownloadService::class.java).putExtra(
              "com.soltetix.messenger.EXTRA_RES", KEY_EMOJIONE))
      (findCachedViewById(ViewIds.button_download) as Button).post { refreshDownloadView(this@EmojiPickerFragment) }
    }

    // progress
    (findCachedViewById(ViewIds.progressBar_download) as ProgressBar).indeterminateDrawable.setColorFilter(
        PorterDuffColorFilter(0xFFFFFFFF.toInt(), PorterDuff.Mode.SRC_ATOP))
    (findCachedViewById(ViewIds.progressBar_download) as ProgressBar).progressDrawable.setColorFilter(
        PorterDuffColorFilter(0xFFFFFFFF.toInt(), PorterDuff.Mode.SRC_ATOP))
  }

  /**
   * The connection is built once from the activity's focused view and then reused, so later focus
   * changes do not move it. While no view is focused it stays null and each call tries again.
   */
  private fun getInputConnection(fragment: EmojiPickerFragment): EmojiInputConnection? {
    var ic = fragment.inputConnection
    if (ic == null) {
      if (fragment.activity != null) {
        val v = fragment.activity!!.currentFocus
        ic = if (v != null) EmojiInputConnection(v) else null
      } else {
        ic = null
      }
    }
    fragment.inputConnection = ic
    return fragment.inputConnection
  }

  class EmojiInputConnection(private val targetView: View) : BaseInputConnection(
      targetView, false) {
    override fun getEditable(): Editable {
      // The cast requires the focused view to be an EditText.
      return (targetView as EditText).editableText
    }
  }

  /**
   * Has ten pages, one per tab. Page 0 is kept in emojiFragment so the receiver can notify its
   * adapter. Every other position gets a new EmojiPageFragment whose ARG_EMOJI_TYPE equals the
   * position, e.g. position 3 gives type 3.
   */
  class EmojiPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    val emojiFragment: EmojiPageFragment

    init {
      val arguments = Bundle()
      arguments.putInt("ARG_EMOJI_TYPE", 0)
      emojiFragment = EmojiPageFragment()
      emojiFragment.arguments = arguments
    }

    override fun getItem(position: Int): Fragment {
      return when (position) {
        0 -> this.emojiFragment
        else -> {
          val arguments = Bundle()
          arguments.putInt("ARG_EMOJI_TYPE", position)
          val fragment = EmojiPageFragment()
          fragment.arguments = arguments
          fragment
        }
      }
    }

    override fun getCount(): Int {
      // One page plus nine category pages, matching tabs 0 to 9.
      return 1 + 9
    }
  }

  inner class EmojiBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
      // Emoji broadcasts without the emoji extra are ignored.
      if (intent != null && intent.action != null && intent.action == "com.soltetix.messenger.emoji.ACTION_EMOJI" && intent.hasExtra(
              "com.soltetix.messenger.emoji.EXTRA_EMOJI")) {
        if (intent.hasExtra("com.soltetix.messenger.emoji.EXTRA_RECENT_CHANGED") && intent.getBooleanExtra(
                "com.soltetix.messenger.emoji.EXTRA_RECENT_CHANGED", false) && pagerAdapter != null) {
          // Only page 0 is refreshed, and only when the sender flags the recent list as changed.
          pagerAdapter!!.emojiFragment.adapter?.notifyDataSetChanged()
        }
        // The emoji string travels as the characters of a KeyEvent built with the characters
        // constructor and is sent through the cached input connection.
        getInputConnection(this@EmojiPickerFragment)?.sendKeyEvent(
            KeyEvent(System.currentTimeMillis(), intent.getStringExtra("com.soltetix.messenger.emoji.EXTRA_EMOJI"), KeyCharacterMap.VIRTUAL_KEYBOARD, KeyEvent.FLAG_EDITOR_ACTION))
      } else if (intent != null && intent.action == "com.soltetix.messenger.ResourceDownloadService.ACTION_DOWNLOAD_PROGRESS" && KEY_EMOJIONE == intent.getStringExtra(
              "com.soltetix.messenger.EXTRA_RES")) {
        // A missing extra reads as 0 and is handled like a start.
        val progress = intent.getIntExtra("com.soltetix.messenger.EXTRA_PROGRESS", 0)
        // Progress of 0 or 100 relays out the panel. Any value in between updates the bar alone,
        // e.g. 42 makes the bar determinate at 42.
        if (progress == 0 || progress == 100) {
          updateDownloadLayout()
          if (progress == 100) {
            // detach and re-attach this fragment to rebuild its view
            this@EmojiPickerFragment.fragmentManager?.run {
              beginTransaction().apply {
                detach(this@EmojiPickerFragment)
                attach(this@EmojiPickerFragment)
              }.commit()
            }
          }
        } else {
          (findCachedViewById(ViewIds.progressBar_download) as ProgressBar).isIndeterminate = false
          (findCachedViewById(ViewIds.progressBar_download) as ProgressBar).progress = progress
        }
      }
    }
  }

  companion object {
    private const val KEY_EMOJIONE = "emojione_android.ttf"

    private fun refreshDownloadView(fragment: EmojiPickerFragment) {
      // Only delegates to updateDownloadLayout, for the refresh posted by the download button.
      fragment.updateDownloadLayout()
    }
  }
}
