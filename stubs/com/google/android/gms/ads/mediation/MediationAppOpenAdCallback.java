// Stand-in for the Google Mobile Ads SDK's MediationAppOpenAdCallback (an ad service, not rebuilt here).
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

public interface MediationAppOpenAdCallback {
    void onAdOpened();

    void onAdClosed();

    void onAdFailedToShow(AdError adError);
}
