// Stand-in for the Google Mobile Ads SDK's mediation Adapter (an ad service, not rebuilt here): the
// members that the app-open adapter overrides. The SDK creates an adapter by class name and drives it.
package com.google.android.gms.ads.mediation;

import android.content.Context;

import com.google.android.gms.ads.VersionInfo;

import java.util.List;

public abstract class Adapter {
    public abstract void initialize(Context context, InitializationCompleteCallback initializationCompleteCallback,
                                    List<MediationConfiguration> mediationConfigurations);

    public abstract VersionInfo getSDKVersionInfo();

    public abstract VersionInfo getVersionInfo();

    public void loadAppOpenAd(MediationAppOpenAdConfiguration mediationAppOpenAdConfiguration,
                              MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback> callback) {
        throw new UnsupportedOperationException("app-open ads are not supported by this adapter");
    }
}
