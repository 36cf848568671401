// Stand-in for the Google Mobile Ads SDK (not served by any registry): no ad ever loads.
package com.google.android.gms.ads.rewarded;

/** The reward handed to OnUserEarnedRewardListener; the callers read none of its members. */
public interface RewardItem {
}
