/*
 * Relays rewarded video ad events into flags on the WallpaperActivity. onRewarded sets
 * rewardEarned, and when the ad closes the callback receives whatever rewardEarned holds then;
 * this listener never resets it. A failed load clears rewardAvailable, and the opened, started,
 * left-application and completed events are ignored.
 */
package app.core

import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAdListener

class RewardListener(val activity: WallpaperActivity, val rewardDoneListener: ((Boolean)->Unit)): RewardedVideoAdListener {
    override fun onRewardedVideoAdClosed() {
        rewardDoneListener.invoke(activity.rewardEarned)
    }

    /**
     * Calls show() once for a pending request and clears the flag. rewardAvailable is cleared in
     * either case.
     */
    override fun onRewardedVideoAdLoaded() {
        if (activity.rewardPending) {
            activity.rewardedAd?.show()
            activity.rewardPending = false
        }
        activity.rewardAvailable = false
    }

    override fun onRewardedVideoAdOpened() {

    }

    override fun onRewardedVideoStarted() {

    }

    override fun onRewardedVideoAdLeftApplication() {

    }

    override fun onRewardedVideoCompleted() {

    }

    override fun onRewarded(reward: RewardItem) {
        activity.rewardEarned = true
    }

    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
        activity.rewardAvailable = false
    }

}
