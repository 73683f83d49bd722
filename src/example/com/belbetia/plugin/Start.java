package com.belbetia.plugin;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the launcher, SchemeActivity, in its host here (Robolectric) with the deep link given as
 * -Durl=..., and prints the code that it stored.
 */
public class Start
{
    @RunWith(RobolectricTestRunner.class)
    public static class Launch
    {
        @Test
        public void launch()
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("url")));
            Robolectric.buildActivity(SchemeActivity.class, intent).setup();
            System.out.println("IntentParameter.Key = " + IntentParameter.getKey());
        }
    }

    public static void main(String[] args)
    {
        boolean ok = JUnitCore.runClasses(Launch.class).wasSuccessful();
        // Robolectric's main thread keeps the JVM alive, so the start ends it here.
        System.exit(ok ? 0 : 1);
    }
}
