/*
 * Shows a tab whose button drives a three-state machine: INFO to SEARCHING to FAILED and back to
 * INFO. startSearch changes the state and posts the switch to FAILED after a random 10 to 15
 * seconds, while setState is the one place that sets visibility, animation and text of every view
 * from the state. Separately, loader 1 picks contacts that have photos in random order for the
 * left and right avatars, and onResume reloads the user's own avatar.
 */
package app.zalvinia

import android.database.Cursor
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.ads.ui.ContactAvatars
import app.core.ViewIds
import app.profile.TabFragment
import com.airbnb.lottie.LottieAnimationView
import com.soltetix.messenger.App
import com.soltetix.messenger.main.ProfileActivity
import com.sms.mes.hands.R

class ZalviNiaFragment : TabFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    override fun onResume() {
        super.onResume()

        // Runs on every resume, not only at creation, so the avatar is loaded again each time the
        // tab comes back.
        ProfileActivity.loadAvatar(requireView().findViewById(ViewIds.imageView_avatar))
    }

    override fun getTabType() = App.AnalyticsEvent.TabAirMessaging

    enum class ZalviNiaState {
        INFO, SEARCHING, FAILED
    }

    /**
     * Current state; only setState writes it.
     */
    private var state = ZalviNiaState.INFO

    /**
     * INFO starts a search, FAILED returns to INFO, and a call during SEARCHING does nothing,
     * while setState keeps the button hidden in that state.
     */
    fun startSearch() {
        when (state) {
            ZalviNiaState.INFO -> {
                App.logAnalyticsEvent(context!!, App.AnalyticsEvent.ZalviNiaSearch)

                setState(ZalviNiaState.SEARCHING)

                // Delay is 10000 + random() * 5000, so from 10000 up to just under 15000 ms; the
                // posted action always ends in FAILED. If the fragment is gone by then, the
                // analytics call is skipped and setState returns early.
                requireView().findViewById<Button>(ViewIds.button).postDelayed({
                    activity?.also { App.logAnalyticsEvent(it, App.AnalyticsEvent.ZalviNiaFailed) }

                    setState(ZalviNiaState.FAILED)
                }, (10000 + Math.random() * 5000).toLong())
            }

            ZalviNiaState.FAILED -> {
                setState(ZalviNiaState.INFO)
            }

            else -> {

            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_zalvinia, container, false)
    }

    override fun getTitleRes() = R.string.zalvinia_title

    override fun getIconRes() = R.drawable.ic_zalvinia

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ViewCompat.setBackgroundTintList(requireView().findViewById<ImageView>(ViewIds.imageView_avatar), ContextCompat.getColorStateList(view.context, R.color.white))
        // Placeholder avatars that stay until the loader delivers contact photos.
        requireView().findViewById<ImageView>(ViewIds.imageView_avatarLeft).setImageDrawable(ContactAvatars.createAvatarDrawable(view.context, "left", "left"))
        requireView().findViewById<ImageView>(ViewIds.imageView_avatarRight).setImageDrawable(ContactAvatars.createAvatarDrawable(view.context, "right", "right"))
        ViewCompat.setBackgroundTintList(requireView().findViewById<ImageView>(ViewIds.imageView_badge), ContextCompat.getColorStateList(view.context, R.color.white))
        ViewCompat.setBackgroundTintList(requireView().findViewById<TextView>(ViewIds.textView_beta), ContextCompat.getColorStateList(view.context, R.color.orange))
        requireView().findViewById<Button>(ViewIds.button).setOnClickListener { startSearch() }
        // Makes the views match the starting state before any click.
        setState(ZalviNiaState.INFO)
        // initLoader reuses an existing loader and its data on recreation, so the same contacts
        // stay shown instead of a new random pair.
        LoaderManager.getInstance(this).initLoader(1, null, this)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // Only contacts with a thumbnail; the sort order random() is handed to the contacts
        // provider to shuffle the rows.
        return CursorLoader(context!!, ContactsContract.Contacts.CONTENT_URI, null, "photo_thumb_uri IS NOT NULL", null, "random()")
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        cursor?.run {
            // First row goes to the left avatar, second to the right; with fewer than two
            // contacts, the side without one keeps its placeholder.
            if (moveToNext()) {
                ContactAvatars.bindAvatar(null, requireView().findViewById(ViewIds.imageView_avatarLeft), "left", "left", ContactAvatars.getPhotoUri(this))

                if (moveToNext()) {
                    ContactAvatars.bindAvatar(null, requireView().findViewById(ViewIds.imageView_avatarRight), "right", "right", ContactAvatars.getPhotoUri(this))
                }
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {

    }

    fun setState(state: ZalviNiaState) {
        // The delayed callback from startSearch can run after the fragment is detached, when
        // requireView would throw; this guard skips the update.
        if (!isAdded) {
            return
        }

        this.state = state

        requireView().findViewById<ImageView>(ViewIds.imageView_badge).run {
            // Badge is hidden in INFO; in FAILED it is tinted with a fixed ARGB constant, in
            // SEARCHING with the primary color.
            visibility = if (state == ZalviNiaState.INFO) View.GONE else View.VISIBLE

            if (visibility == View.VISIBLE) {
                colorFilter = PorterDuffColorFilter(if (state == ZalviNiaState.FAILED) 0xFFFF2966.toInt() else ResourcesCompat.getColor(this@ZalviNiaFragment.resources, R.color.primary, null), PorterDuff.Mode.SRC_ATOP)
            }
        }

        requireView().findViewById<ImageView>(ViewIds.imageView_avatarLeft).visibility = if (state == ZalviNiaState.INFO) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(ViewIds.imageView_avatarRight).visibility = if (state == ZalviNiaState.INFO) View.VISIBLE else View.GONE

        requireView().findViewById<LottieAnimationView>(ViewIds.lottie).run {
            // The animation is cancelled whenever it is hidden, so it is never left running off
            // screen.
            visibility = if (state == ZalviNiaState.SEARCHING) View.VISIBLE else View.GONE

            if (state == ZalviNiaState.SEARCHING) {
                playAnimation()
            } else {
                cancelAnimation()
            }
        }

        requireView().findViewById<TextView>(ViewIds.textView_beta).visibility = if (state == ZalviNiaState.INFO) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(ViewIds.textView_title).run {
            // INVISIBLE rather than GONE keeps the title's space in the layout during the search.
            visibility = if (state == ZalviNiaState.SEARCHING) View.INVISIBLE else View.VISIBLE
            text = getString(if (state == ZalviNiaState.FAILED) R.string.zalvinia_failedTitle else R.string.zalvinia_title)
        }
        // The when covers all three enum values, so no else branch is needed.
        requireView().findViewById<TextView>(ViewIds.textView_text).text = when (state) {
            ZalviNiaState.INFO -> {
                getString(R.string.zalvinia_text)
            }

            ZalviNiaState.SEARCHING -> {
                getString(R.string.zalvinia_searching1) + "\n" + getString(R.string.zalvinia_searching2)
            }

            ZalviNiaState.FAILED -> {
                getString(R.string.zalvinia_failedText)
            }
        }

        requireView().findViewById<Button>(ViewIds.button).run {
            // Hiding the button during SEARCHING blocks repeat clicks; in FAILED it reads OK, and
            // a click leads back to INFO.
            visibility = if (state == ZalviNiaState.SEARCHING) View.GONE else View.VISIBLE
            text = getString(if (state == ZalviNiaState.FAILED) R.string.app_ok else R.string.zalvinia_turnOn)
        }
    }
}
