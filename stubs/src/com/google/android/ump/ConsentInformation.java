/* Stand-in for Google's User Messaging Platform (consent SDK), which is not served here: no consent form is required. */
package com.google.android.ump;

import android.app.Activity;

/** Consent state of this device: the update always succeeds and no form is required. */
public class ConsentInformation {
    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private boolean updated;

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        // params and onFailure are ignored, and onSuccess runs before this call returns; the real
        // SDK asks a consent server and may report a FormError through onFailure.
        updated = true;
        onSuccess.onConsentInfoUpdateSuccess();
    }

    /** Ads may be requested once the consent information was updated. */
    public boolean canRequestAds() {
        return updated;
    }
}
