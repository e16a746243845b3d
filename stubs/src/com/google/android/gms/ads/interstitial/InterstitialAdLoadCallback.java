/* Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served here: it loads no ad. */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

/**
 * Both callbacks are declared here; the real class inherits them from the generic AdLoadCallback.
 */
public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
