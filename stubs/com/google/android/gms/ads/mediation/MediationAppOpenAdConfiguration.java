// Stand-in for the Google Mobile Ads SDK's MediationAppOpenAdConfiguration (an ad service, not rebuilt
// here): what the SDK hands an adapter for one app-open load.
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

public class MediationAppOpenAdConfiguration {
    private final Context context;
    private final Bundle serverParameters;
    private final Bundle mediationExtras;
    private final boolean isTestRequest;

    public MediationAppOpenAdConfiguration(Context context, Bundle serverParameters, Bundle mediationExtras,
                                           boolean isTestRequest) {
        this.context = context;
        this.serverParameters = serverParameters;
        this.mediationExtras = mediationExtras;
        this.isTestRequest = isTestRequest;
    }

    public Context getContext() {
        return context;
    }

    public Bundle getServerParameters() {
        return serverParameters;
    }

    public Bundle getMediationExtras() {
        return mediationExtras;
    }

    public boolean isTestRequest() {
        return isTestRequest;
    }
}
