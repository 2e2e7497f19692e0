/*
 * Sets up a firmware screen on the shared drawer base: it inflates its layout, sets the toolbar
 * title from the general settings string, and hides the hamburger, save and settings icons. The
 * status text view is looked up and kept in a field; nothing else on the screen is set up or wired
 * here.
 */
package com.norrarix.foboultra.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrarix.foboultra.R;

public class FirmwareActivity extends BaseDrawerActivity {

    private Toolbar toolbarView;
    private TextView titleView;
    private ImageView hamburgerView;
    private TextView skipView;
    private ImageView settingsView;
    private ImageView saveView;
    private TextView statusView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls, which would otherwise return null
        // and fail on the first setText or setVisibility.
        setContentView(R.layout.activity_firmware);

        toolbarView = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(getText(R.string.activity_title_general_settings));

        hamburgerView = (ImageView) findViewById(R.id.ivHumburger);
        saveView = (ImageView) findViewById(R.id.ivSave);
        skipView = (TextView) findViewById(R.id.tvSkip);
        settingsView = (ImageView) findViewById(R.id.ivSettings);
        settingsView.setVisibility(View.GONE);
        saveView.setVisibility(View.GONE);
        hamburgerView.setVisibility(View.GONE);

        statusView = (TextView) findViewById(R.id.tvStatus);

    }
}
