// Stand-in for the Mintegral splash SDK's MBSplashHandler (an ad service, not rebuilt here): a load
// succeeds for an ad unit with an Activity and an id, and makes the handler ready; show puts one plain
// placeholder view in the given container and reports it shown; a tap on it dismisses. One load is
// shown once.
package com.mbridge.msdk.out;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

public class MBSplashHandler {
    public static final int CLOSE_TYPE_TAP = 1;

    private final Activity activity;
    private final MBridgeIds ids;
    private MBSplashLoadListener loadListener;
    private MBSplashShowListener showListener;
    private boolean ready;

    public MBSplashHandler(Activity activity, String unitId) {
        this.activity = activity;
        this.ids = new MBridgeIds(unitId);
    }

    public void setSplashLoadListener(MBSplashLoadListener listener) {
        loadListener = listener;
    }

    public void setSplashShowListener(MBSplashShowListener listener) {
        showListener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void preLoad() {
        ready = activity != null && ids.getUnitId() != null && !ids.getUnitId().trim().isEmpty();
        if (loadListener == null) {
            return;
        }
        if (ready) {
            loadListener.onLoadSuccessed(ids);
        } else {
            loadListener.onLoadFailed(ids, activity == null ? "no activity" : "no unit id");
        }
    }

    public void show(final ViewGroup container) {
        if (!ready) {
            if (showListener != null) {
                showListener.onShowFailed(ids, "not ready");
            }
            return;
        }
        ready = false;
        final View splash = new View(container.getContext());
        splash.setBackgroundColor(Color.rgb(255, 140, 0));
        splash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                container.removeView(splash);
                if (showListener != null) {
                    showListener.onDismiss(ids, CLOSE_TYPE_TAP);
                }
            }
        });
        container.addView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (showListener != null) {
            showListener.onShowSuccessed(ids);
        }
    }
}
