/*
 * Shows one screen, sets its layout, then fills the version text view by formatting the
 * about_version string with a fixed version text.
 */
package com.welbemex.blescales.le.connect.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.welbemex.blescales.le.connect.R;

/**
 * Shows the app's name and version.
 */
public class AboutView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.aboutVersion)).setText(getString(R.string.about_version, "0.9.5"));
    }
}
