/*
 * Adds AchievementsFragment to a bare activity with OVERALL at 60 and POPULAR at 12. It then lays
 * out the list and checks the level row, the achievement rows and the detail dialog opened by
 * tapping one.
 */
package app.achievement

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.soltetix.messenger.App
import com.sms.mes.hands.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AchievementsFragmentTest {
    @Test
    fun theTabListsTheLevelAndTheAchievementsWithTheirProgress() {
        val app = RuntimeEnvironment.getApplication() as App
        val prefs = app.gamification.prefs
        prefs.setProgress(Achievement.AchievementType.OVERALL, 60)
        prefs.setProgress(Achievement.AchievementType.POPULAR, 12)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = AchievementsFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Marks the fragment visible, as the shown tab, and runs posted main-looper work before
        // the list is read.
        fragment.setMenuVisibility(true)
        shadowOf(Looper.getMainLooper()).idle()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView_achievements)
        // An exact 480 by 4000 pixel layout is tall enough for the list to bind every row, so
        // findViewHolderForAdapterPosition finds each one.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)

        // The expected count is one row per AchievementType value, with position 0 holding the
        // level row.
        assertEquals(Achievement.AchievementType.values().size, list.adapter!!.itemCount)
        val level = list.findViewHolderForAdapterPosition(0) as LevelViewHolder
        assertEquals(app.getString(R.string.g10n_level_grown_up), level.statusText.text.toString())
        // With OVERALL at 60, the test expects the grown-up level and a next-level text built with
        // 90.
        assertEquals(app.getString(R.string.g10n_reachNextLevel, 90), level.countToReachText.text.toString())
        val cells = (1 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it) as AchievementViewHolder }
        val popular = cells.single { it.title.text == app.getString(R.string.g10n_achievement_popular_name) }
        val superstar = cells.single { it.title.text == app.getString(R.string.g10n_achievement_superstar_name) }
        // POPULAR at 12 counts as complete, while superstar, whose bar runs to 20, does not.
        assertEquals(View.VISIBLE, popular.checkIcon.visibility)
        assertEquals(View.GONE, superstar.checkIcon.visibility)
        assertEquals(20, superstar.progressBar.max)

        superstar.view.performClick()
        val detail = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.g10n_achievement_superstar_name), detail.findViewById<TextView>(R.id.textView_title).text.toString())
        // The dialog shows 12 of 20: the progress set for POPULAR against superstar's goal.
        assertEquals(app.getString(R.string.g10n_achievement_countToComplete, 12, 20), detail.findViewById<TextView>(R.id.textView_info).text.toString())
    }
}
