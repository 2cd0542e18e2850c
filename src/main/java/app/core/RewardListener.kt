package app.core

import a.j.b.b.a.y.c
import a.j.b.b.i.a.sf
import a.j.b.b.i.a.vf

class RewardListener(val activity: WallpaperActivity, val rewardDoneListener: ((Boolean)->Unit)): c {
    /**
     * Reports activity.rewardEarned, which nothing here resets to false, so an earlier true
     * carries over.
     */
    override fun d0() {
        rewardDoneListener.invoke(activity.rewardEarned)
    }

    /**
     * Calls b() once for a pending request and clears the flag. rewardAvailable is cleared in
     * either case.
     */
    override fun l0() {
        if (activity.rewardPending) {
            (activity.rewardedAd as vf?)?.b()
            activity.rewardPending = false
        }
        activity.rewardAvailable = false
    }

    override fun H() {

    }

    override fun J() {

    }

    override fun f0() {

    }

    override fun g0() {

    }

    /**
     * The only place that sets rewardEarned to true.
     */
    override fun a(reward: sf) {
        activity.rewardEarned = true
    }

    /**
     * errorCode is ignored. Any error just clears rewardAvailable.
     */
    override fun c(errorCode: Int) {
        activity.rewardAvailable = false
    }

}
