/*
 * Each resume stores the code query parameter from the activity's intent URI in this package's
 * IntentParameter.Key.
 */
package com.example.nativeplugin;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayerActivity;

public class ActivityExtend extends UnityPlayerActivity
{
    @Override
    protected void onResume()
    {
        super.onResume();

        // UnityPlayerActivityのインテントを取得
        Intent intent = getIntent();

        // Androidに設定されているURLスキームアドレスが取れる
        Uri url = intent.getData();
        if (url != null)
        {
            // A missing code parameter returns null and overwrites Key.
            String code = url.getQueryParameter("code");

            // ここでIntent情報をstaticなプロパティとして格納する
            IntentParameter.Key = code;
        }
    }
}
