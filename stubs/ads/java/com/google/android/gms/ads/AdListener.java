// Stand-in for the Google Mobile Ads SDK class of this name (no ads are served here).
package com.google.android.gms.ads;

/** Ad event callbacks; every one does nothing unless overridden. */
public abstract class AdListener {
    public void onAdClosed() {
    }

    /** errorCode 3 is "no fill", the only failure the stand-in reports. */
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
