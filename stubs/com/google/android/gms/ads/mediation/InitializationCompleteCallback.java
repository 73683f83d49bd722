// Stand-in for the Google Mobile Ads SDK's InitializationCompleteCallback (an ad service, not rebuilt here).
package com.google.android.gms.ads.mediation;

public interface InitializationCompleteCallback {
    void onInitializationSucceeded();
}
