// Stand-in for the Google Mobile Ads SDK's MediationConfiguration (an ad service, not rebuilt here):
// the adapter reads none of its members.
package com.google.android.gms.ads.mediation;

public class MediationConfiguration {
}
