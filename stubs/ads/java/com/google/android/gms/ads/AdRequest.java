// Stand-in for the Google Mobile Ads SDK class of this name (no ads are served here).
package com.google.android.gms.ads;

/** An ad request; it carries nothing. */
public class AdRequest {
    /** Error code for a request that got no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
