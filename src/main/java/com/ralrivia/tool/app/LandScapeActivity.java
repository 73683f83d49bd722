/*
 * An activity that shows the activity_landscape layout; its static launch opens it from any given
 * context by an explicit intent that names this class.
 */
package com.ralrivia.tool.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jp.belbetia.cc2.R;

/**
 * The landscape screen that TestActivity opens; the manifest fixes its orientation.
 */
public class LandScapeActivity extends Activity {
    public static void launch(Context context) {
        context.startActivity(new Intent(context, LandScapeActivity.class));
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landscape);
    }
}
