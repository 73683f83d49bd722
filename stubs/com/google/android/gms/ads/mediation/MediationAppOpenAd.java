// Stand-in for the Google Mobile Ads SDK's MediationAppOpenAd (an ad service, not rebuilt here).
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface MediationAppOpenAd {
    void showAd(Context context);
}
