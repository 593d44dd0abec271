// Stand-in for the AdMob SDK (play-services-ads), which no registry here serves. Not Google's code.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
