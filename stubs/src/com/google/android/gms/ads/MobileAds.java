/* Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served here: it loads no ad. */
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private MobileAds() {
    }

    /** Reports the initialization as complete at once: there is no ad network to reach. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // The listener runs on the caller's thread before initialize returns; the real SDK calls
        // it later, once its adapters have started.
        if (listener != null) {
            listener.onInitializationComplete(new InitializationStatus());
        }
    }
}
