// Stand-in for Firebase messaging's MessagingUnityPlayerActivity (a sign-in/messaging service is
// not rebuilt here): the Unity player activity with no messaging added.
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity
{
}
