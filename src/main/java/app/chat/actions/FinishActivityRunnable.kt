/*
 * Finishes the given activity when run, so closing it can be posted as a Runnable.
 */
package app.chat.actions

import com.soltetix.messenger.chat.FavouriteLikedActivity

class FinishActivityRunnable(val activity: FavouriteLikedActivity) : Runnable {
    override fun run() {
        this.activity.finish()
    }
}
