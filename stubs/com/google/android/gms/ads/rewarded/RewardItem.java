// Stand-in for the AdMob SDK (play-services-ads), which no registry here serves. Not Google's code:
// the app only needs to know that a reward was earned, so this type has no members.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
