/*
 * Checks that ActivityExtend, run under Robolectric, copies a deep link's code query parameter
 * into this package's own IntentParameter, whose Debug method returns "Debug".
 */
package com.example.nativeplugin;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityExtendTest
{
    @Test
    public void deepLinkCodeIsStoredInItsOwnParameter()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("cc2://open?code=Y2"));
        Robolectric.buildActivity(ActivityExtend.class, intent).setup();
        assertEquals("Y2", IntentParameter.getKey());
        assertEquals("Debug", IntentParameter.Debug());
    }
}
