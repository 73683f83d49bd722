/*
 * Shows a test screen whose button opens the landscape screen, and gives callers a static launch
 * helper.
 */
package com.ralrivia.tool.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.belbetia.cc2.R;

public class TestActivity extends Activity {
    /**
     * Starts this screen through an explicit intent that names the class directly.
     */
    public static void launch(Context context) {
        context.startActivity(new Intent(context, TestActivity.class));
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the lookup finds no button and the next
        // line fails.
        setContentView(R.layout.activity_test);
        findViewById(R.id.open_landscape).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LandScapeActivity.launch(TestActivity.this);
            }
        });
    }
}
