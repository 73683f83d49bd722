// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here): only the
// currentActivity field that the plug-ins read, set by the UnityPlayerActivity stand-in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    public static Activity currentActivity;
}
