/* Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served here: it loads no ad. */
package com.google.android.gms.ads;

public class AdRequest {
    /** Error code of a request that found no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /**
     * Only build() exists here; the real builder also sets keywords, a content URL and other
     * request options.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
