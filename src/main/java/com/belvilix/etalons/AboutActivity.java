/*
 * Shows the about text as the activity's whole screen, using one padded TextView built in code
 * with no layout file.
 */
package com.belvilix.etalons;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import com.belvilix.nfc.apis.mifare.R;

/**
 * Tells what the app is and what it reads.
 */
public class AboutActivity extends ActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView about = new TextView(this);
        // setPadding takes pixels, so this padding looks smaller on denser screens.
        about.setPadding(32, 32, 32, 32);
        about.setText(R.string.about_text);
        setContentView(about);
    }
}
