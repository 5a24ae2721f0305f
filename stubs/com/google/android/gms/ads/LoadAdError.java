// Stand-in for the ads SDK (an ad service, not rebuilt here): the error of a failed load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
