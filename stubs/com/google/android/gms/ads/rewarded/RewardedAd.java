// Stand-in for the ads SDK (an ad service, not rebuilt here): a load completes on the main
// looper, or fails while a test sets failLoads; show() plays a watched ad's callbacks (opened,
// reward earned, closed) and uses the ad up.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public class RewardedAd {
    public static boolean failLoads;
    public static int loads;
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        loads++;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failLoads) {
                callback.onRewardedAdFailedToLoad(new LoadAdError());
            } else {
                loaded = true;
                callback.onRewardedAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        if (!loaded) return;
        loaded = false;
        callback.onRewardedAdOpened();
        callback.onUserEarnedReward(new RewardItem());
        callback.onRewardedAdClosed();
    }
}
