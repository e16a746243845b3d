/* Stand-in for Google's User Messaging Platform (consent SDK), which is not served here: no consent form is required. */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

/**
 * Only these two calls exist here; the real class also has loadConsentForm and
 * showPrivacyOptionsForm.
 */
public final class UserMessagingPlatform {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    private static ConsentInformation information;

    private UserMessagingPlatform() {
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (information == null) {
            information = new ConsentInformation();
        }
        return information;
    }

    /** No form is required here: the listener is told at once, without an error. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
