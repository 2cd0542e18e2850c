/*
 * Shows a three-column grid whose first row is a full-width level summary and whose other rows are
 * achievement tiles, both read from App.from(context).gamification. Each bind reads stored
 * progress but shows zero while the tab is not user-visible. A visibility change rebinds every
 * row, so bars drop to zero or refill and the level bar animation replays. The first time the tab
 * becomes visible without a signed-in Google account, it launches the games sign-in once, and a
 * successful result is announced by a local broadcast. Child views are fetched through a per-id
 * cache that is cleared with the view.
 */
package app.achievement

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.ViewIds
import app.profile.TabFragment
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.soltetix.messenger.App
import com.sms.mes.hands.R

/**
 * Tab showing the user's level and achievements.
 */
class AchievementsFragment : TabFragment() {
  /**
   * Filled from the gamification map in onViewCreated. Position 0 is drawn as the level row.
   */
  private val achievements = ArrayList<Achievement>()
  private var isUserVisible: Boolean = false
  /**
   * Created lazily by findCachedView and holds views of the current view hierarchy only.
   */
  private var viewCache: HashMap<Int, View?>? = null

  override fun getTitleRes(): Int =
    R.string.main_gamification

  override fun getIconRes(): Int =
    R.drawable.ic_g10n

  override fun getTabType(): App.AnalyticsEvent =
    App.AnalyticsEvent.TabGamification

  override fun onCreateView(inflater: LayoutInflater,
                            container: ViewGroup?,
                            savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.fragment_achievements, container, false)
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Dropping cached views makes a recreated view get looked up afresh instead of reusing
    // detached ones.
    viewCache?.clear()
  }

  override fun onUserVisibilityChanged(isVisible: Boolean) {
    super.onUserVisibilityChanged(isVisible)
    isUserVisible = isVisible
    // Every row is rebound because what it shows depends on isUserVisible.
    val recyclerView: RecyclerView? = findCachedView(ViewIds.recyclerView_achievements) as? RecyclerView
    recyclerView?.adapter?.notifyDataSetChanged()
    if (isVisible) {
      // Show google sign in prompt for the first time
      val fragmentActivity = activity ?: return
      val gamification = App.from(context!!).gamification
      if (GoogleSignIn.getLastSignedInAccount(
          fragmentActivity) == null && gamification.prefs.prefs.getBoolean(
          "autoSignInToGoogle", true)) {
        // The flag is cleared before launching, so the prompt is offered only once even if the
        // user cancels.
        gamification.prefs.prefs.edit().putBoolean(
          "autoSignInToGoogle", false).apply()
        val gso = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN
        val googleSignInClient = GoogleSignIn.getClient(fragmentActivity, gso)
        // Request code 103 is matched in onActivityResult.
        startActivityForResult(googleSignInClient.signInIntent, 103)
      }
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    achievements.clear()
    achievements.addAll(App.from(context!!).gamification.achievements.values)
    val pref = App.from(context!!).gamification.prefs
    val achievementsRecyclerView = findCachedView(
      ViewIds.recyclerView_achievements) as RecyclerView
    achievementsRecyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
      override fun getItemCount() = achievements.size

      override fun getItemViewType(position: Int): Int {
        // Only position 0 gets view type 0, the level row.
        return if (position == 0) 0 else 1
      }

      override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
          val level = LayoutInflater
            .from(context)
            .inflate(R.layout.list_item_level,
              parent, false)
          LevelViewHolder(
            level)
        } else {
          val achievement = LayoutInflater.from(context)
            .inflate(R.layout.list_item_achievement, parent, false)
          AchievementViewHolder(achievement)
        }
      }

      override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val achievement = achievements[position]
        if (holder is AchievementViewHolder) {
          // Must match the completion rule in AchievementClickListener so the tile and the dialog
          // agree.
          var progress = pref.getProgress(achievement.type)
          // Daily sent-count achievements are done once the best day reached the limit
          if (achievement.type >= Achievement.AchievementType.COWBOY
            && achievement.type <= Achievement.AchievementType.SUPERHERO
            && pref.getSentCountMax() >= achievement.type.limit) {
            progress = achievement.type.limit
          }
          if (!isUserVisible) {
            // No progress is shown while the tab is hidden
            progress = 0
          }
          AchievementProgress.bind(holder.progressBar,
            achievement.type, progress)
          if (progress >= achievement.type.limit) {
            holder.avatar.setImageResource(achievement.imageResId)
          } else {
            holder.avatar.setImageResource(achievement.disableImageResId)
          }
          holder.checkIcon.visibility = if (progress >= achievement.type.limit) View.VISIBLE else View.GONE
          holder.title.text = achievement.name
          holder.view.setOnClickListener(AchievementClickListener(
            holder, achievement))
        } else if (holder is LevelViewHolder) {
          var progress = if (isUserVisible) pref.getProgress(
            Achievement.AchievementType.OVERALL) else 0
          var currentLevel = Level.ROOKIE
          // Ends as the last level, in declaration order, whose limit the progress reaches. ROOKIE
          // is skipped because it has no dot, and dot ids follow dot_level1 consecutively by
          // ordinal.
          for (l in Level.values()) {
            if (l.ordinal == 0) {
              continue
            }
            val dot = holder.rootView
              .findViewById<View>(R.id.dot_level1 + l.ordinal - 1)
            dot.alpha = if (progress >= l.limit) 1f else .4f
            if (progress >= l.limit) {
              currentLevel = l
            }
          }
          // Level names are consecutive string resources
          holder.statusText.text = holder.rootView
            .context.getString(R.string.g10n_level_rookie + currentLevel.ordinal)
          holder.progressBar.max = LevelViewHolder.maxLimit
          // Estimate proportionately where each level marks on the progress bar
          var customProgress: Int
          // Maps progress onto segments of limitStep each, plus an offset of 32. Ordinals 0 and 5
          // are handled separately, so only the others read the next level at ordinal + 1.
          when (currentLevel.ordinal) {
            0 -> customProgress = 0
            5 -> {
              customProgress = LevelViewHolder.maxLimit
              if (progress == customProgress) {
                customProgress -= 32
              }
            }
            else -> {
              // Share of the way to the next level, multiplied before dividing to keep integer
              // precision. With limits 100 and 200 and progress 150, the part is limitStep / 2,
              // and at ordinal 2 the bar stands at limitStep + 32 + limitStep / 2.
              val currentStatePart: Int = ((progress - currentLevel.limit) *
                LevelViewHolder.limitStep
                / (Level.values()[currentLevel.ordinal + 1].limit - currentLevel.limit))
              customProgress = (currentLevel.ordinal - 1) * LevelViewHolder.limitStep +
                32 + currentStatePart
            }
          }
          // Reset first so every bind animates from empty up to the target over one second.
          holder.progressBar.progress = 0
          val progressAnimator = ObjectAnimator.ofInt(holder.progressBar,
            "progress", customProgress)
          progressAnimator.duration = 1000
          progressAnimator.interpolator = DecelerateInterpolator()
          progressAnimator.start()
          // There is no next-level text at ROYALTY. Otherwise it shows the points still needed:
          // the next level's limit minus progress.
          holder.countToReachText.text = if (currentLevel ==
            Level.ROYALTY)
            ""
          else
            holder.rootView.context.getString(
              R.string.g10n_reachNextLevel,
              Level.values()[currentLevel.ordinal + 1].limit -
                progress)
        }
      }
    }
    val layoutManager = GridLayoutManager(
      context, 3)
    // Let the level row span all three columns
    layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
      // Full width for the level row and one column for each tile.
      override fun getSpanSize(position: Int): Int {
        val recyclerView = findCachedView(ViewIds.recyclerView_achievements) as RecyclerView
        val type = recyclerView.adapter?.getItemViewType(position)
        return if (type != null && type == 0) 3 else 1
      }
    }
    (findCachedView(ViewIds.recyclerView_achievements) as RecyclerView).setHasFixedSize(
      true)
    (findCachedView(ViewIds.recyclerView_achievements) as RecyclerView).layoutManager = layoutManager
  }

  /**
   * Returns null before the view exists. A missing view is looked up again on each call, since a
   * null entry triggers a fresh lookup.
   */
  private fun findCachedView(id: Int): View? {
    if (viewCache == null) {
      viewCache = HashMap()
    }
    var view = viewCache!![id]
    if (view == null) {
      val rootView = this.view
      if (rootView != null) {
        view = rootView.findViewById(id)
        viewCache!![id] = view
      }
    }
    return view
  }

  @Suppress("UNUSED_PARAMETER")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    val context = activity ?: return
    // Only the sign-in request is handled. A failed or cancelled sign-in is ignored, while success
    // notifies listeners of ACTION_SIGNED_IN through LocalBroadcastManager.
    if (requestCode == 103) {
      val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
      if (result.status.isSuccess) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("com.soltetix.messenger.ACTION_SIGNED_IN"))
      }
    }
  }
}
