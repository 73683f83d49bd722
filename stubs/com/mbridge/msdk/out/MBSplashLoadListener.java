// Stand-in for the Mintegral splash SDK's load listener (an ad service, not rebuilt here).
package com.mbridge.msdk.out;

public interface MBSplashLoadListener {
    void onLoadSuccessed(MBridgeIds ids);

    void onLoadFailed(MBridgeIds ids, String message);
}
