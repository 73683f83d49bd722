/*
 * Follows the screen chain under Robolectric: a plain host activity launches TestActivity, a click
 * on open_landscape starts LandScapeActivity, and the manifest entry for that activity must
 * declare landscape orientation.
 */
package com.ralrivia.tool.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import jp.belbetia.cc2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
    @Test
    public void clickOpensLandscapeScreen() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TestActivity.launch(host);
        // Robolectric records startActivity calls instead of running them, so each step builds the
        // next activity from the intent it recorded.
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), opened.getComponent().getClassName());

        TestActivity test = Robolectric.buildActivity(TestActivity.class, opened).setup().get();
        test.findViewById(R.id.open_landscape).performClick();
        Intent next = shadowOf(test).getNextStartedActivity();
        assertEquals(LandScapeActivity.class.getName(), next.getComponent().getClassName());

        LandScapeActivity landscape = Robolectric.buildActivity(LandScapeActivity.class, next).setup().get();
        // The orientation is read from the manifest's ActivityInfo, not from the running activity.
        ActivityInfo info = landscape.getPackageManager().getActivityInfo(landscape.getComponentName(), 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, info.screenOrientation);
    }
}
