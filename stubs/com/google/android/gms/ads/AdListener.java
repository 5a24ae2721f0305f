// Stand-in for the ads SDK (an ad service, not rebuilt here): the interstitial's listener.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
