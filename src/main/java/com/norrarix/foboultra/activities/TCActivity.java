/*
 * Shows the terms page from a bundled asset in a WebView and decides from the user's stored
 * isAgree value whether the user must still accept. If the value is missing or false, the drawer
 * is locked and agree/cancel buttons are shown: agree sets the static flag, navigates onward and
 * saves, while cancel clears the flag, saves, shows a logout dialog and logs out. If the user has
 * already agreed, the page is read-only and the drawer stays usable.
 */
package com.norrarix.foboultra.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.couchbase.lite.Document;
import com.norrarix.foboultra.R;
import com.norrarix.foboultra.ble.DatabaseHelper;
import com.norrarix.foboultra.ble.DialogManager;
import com.norrarix.foboultra.ble.Session;

public class TCActivity extends BaseDrawerActivity {
    private WebView webView;
    private String policyUrl = "file:///android_asset/Policy2016.htm";
    private Button agreeButton;
    private Button cancelButton;
    /**
     * Static, so it is shared by every instance; it is set from the stored value or by a button
     * click, and set before each saveTermsAgreement call.
     */
    public static boolean agreed;
    /**
     * Read from the "NewUser" intent extra and false when that extra is missing; it only changes
     * where agreeing leads.
     */
    private Boolean newUser = false;
    private Toolbar toolbarView;
    private TextView titleText;
    private ImageView menuButton;
    private ImageView saveButton;
    private ImageView settingsButton;
    private TextView  skipText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tc);
        selectedNavItemId = R.id.nav_tc;
        updateMenuChecked();

        toolbarView = (Toolbar) findViewById(R.id.toolbar);
        titleText = (TextView) findViewById(R.id.tvTitle);
        titleText.setText(getText(R.string.activity_title_tc));
        menuButton = (ImageView) findViewById(R.id.ivHumburger);
        // The menu button opens the navigation drawer from the start edge, but it is hidden below
        // while the terms are unaccepted.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });
        saveButton = (ImageView) findViewById(R.id.ivSave);
        settingsButton = (ImageView) findViewById(R.id.ivSettings);
        skipText=(TextView)findViewById(R.id.tvSkip);
        saveButton.setVisibility(View.GONE);
        settingsButton.setVisibility(View.GONE);

        Intent myIntent = getIntent();

        newUser = myIntent.getBooleanExtra("NewUser", false);
        Log.e("Start", "New user: " + newUser);
        webView = (WebView) findViewById(R.id.wVtc);
        webView.getSettings().setJavaScriptEnabled(true);

        WebSettings settings = webView.getSettings();
        settings.setTextSize(WebSettings.TextSize.NORMAL);
        // Uses the inner client so links on the terms page open inside this WebView.
        webView.setWebViewClient(new PolicyWebViewClient());
        webView.loadUrl(policyUrl);


        agreeButton = (Button) findViewById(R.id.btAgree);
        cancelButton = (Button) findViewById(R.id.btCancel);




        final Document document = DatabaseHelper.getDocument(Session.getEmail());
        Log.e("agree", "" + document.getProperty("isAgree"));
        // A missing value or an explicit false both count as not agreed; a non-null value is cast
        // to Boolean, so it must be stored as one.
        if(document.getProperty("isAgree")==null||((Boolean)document.getProperty("isAgree"))==false){
            // The drawer is locked closed and the menu hidden, so the buttons are the only way off
            // this screen.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            menuButton.setVisibility(View.GONE);
            agreeButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            agreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TCActivity.agreed = true;
                    if (newUser) {
                        // The document was read once in onCreate: a new user with no stored value
                        // goes to general settings carrying the NewUser flag, while one who
                        // declined earlier goes straight to the list.
                        if (document.getProperty("isAgree") == null) {
                            Intent myIntent = new Intent(TCActivity.this, GeneralSettingsActivity.class);
                            myIntent.putExtra("NewUser", newUser); //Optional parameters
                            TCActivity.this.startActivity(myIntent);
                        } else {
                            navigateTo(IncarListActivity.class);
                        }
                    } else {
                        navigateTo(IncarListActivity.class);
                    }
                    // The agreement is saved after navigation has been started, using the flag set
                    // at the top of this handler.
                    DatabaseHelper.saveTermsAgreement();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TCActivity.agreed = false;
                    // Declining is also saved before logging out, and the loading dialog covers
                    // the logout.
                    DatabaseHelper.saveTermsAgreement();
                    DialogManager.showLoading(TCActivity.this, TCActivity.this.getString(R.string.dialog_title_loading), TCActivity.this.getString(R.string.dialog_button_cancel), TCActivity.this.getText(R.string.dialog_text_logout).toString(), null);
                    Session.logout();
                }
            });
        }
        else{
            Log.e("agree","else!!!!!!");
            // Here the stored value is true, so the buttons are hidden and the drawer and menu
            // stay usable.
            TCActivity.agreed=(Boolean)document.getProperty("isAgree");
            if(agreed){
                agreeButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing whenever the screen stops means a return trip always rebuilds it and rereads
        // the stored agreement.
        finish();
    }

    /**
     * Loads every requested link in this same view and returns true, so pages never open in an
     * external browser.
     */
    public class PolicyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }


}
