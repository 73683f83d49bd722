/*
 * Opens SchemeActivity under Robolectric with different intents and checks what it leaves in
 * IntentParameter's static key and in UnityPlayer.currentActivity.
 */
package com.belbetia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SchemeActivityTest
{
    private static SchemeActivity open(Intent intent)
    {
        return Robolectric.buildActivity(SchemeActivity.class, intent).setup().get();
    }

    @Test
    public void deepLinkCodeIsStored()
    {
        SchemeActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse("cc2://open?code=X1")));
        assertEquals("X1", IntentParameter.getKey());
        assertEquals(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void linkWithoutCodeClearsAndNoDataKeeps()
    {
        // Key is static and shared across tests, so it is seeded here to tell a key left alone
        // apart from one that was cleared.
        IntentParameter.Key = "old";
        open(new Intent());
        assertEquals("old", IntentParameter.Key);
        // A link with no code query parameter sets the key to null instead of keeping the old
        // value.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("cc2://open?other=1")));
        assertNull(IntentParameter.Key);
    }
}
