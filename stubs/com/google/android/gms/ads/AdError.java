// Stand-in for the ads SDK (an ad service, not rebuilt here): an ad's error.
package com.google.android.gms.ads;

public class AdError {
}
