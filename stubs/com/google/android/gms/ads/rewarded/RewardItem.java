// Stand-in for the ads SDK (an ad service, not rebuilt here): the reward a watched ad earns.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
