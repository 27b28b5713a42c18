/*
 * Shows a remote page of featured apps in a full-screen WebView that is built in code instead of
 * from a layout. onCreate gathers device and network details and joins them into the query string
 * of the page URL. It then wires a WebViewClient that keeps same-host https links inside the view,
 * a WebChromeClient that drives the window progress bar, and a JavaScript bridge named "android",
 * and finally loads the page. Outside links and page requests both go through openURL, which fires
 * a view intent and can fall back to a second address; the page can also ask checkAppInstalled
 * about a package.
 */
package com.evletra.ads.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.Locale;

import mobi.rennovik.common.sherlock.R;

public class FeatureListActivity extends SherlockActivity {
    public final static String TAG = FeatureListActivity.class.getName();

    private WebView mFeaturedAppsWebView;
    /**
     * Set once in onCreate; the WebViewClient re-parses it on every navigation to get the host
     * whose pages stay in the view.
     */
    private String mFeaturedAppsURL;
   
    private int count = 0;

    /**
     * This method is called on a tap of the NavigationAction icon (top-left
     * corner)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up arrow is acted on here, yet every item, home included, is still passed
        // on to the superclass.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // View options //
        setTheme(R.style.Theme_ATMTheme);
        super.onCreate(savedInstanceState);
        // Must run before setContentView below, because window features cannot be requested once
        // content is set; it enables the bar that onProgressChanged fills.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

       
        // Concatenating with an empty string turns a null ID into the text "null" instead of
        // putting a null into the URL.
        String aid = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        String mac = "";
        try {
            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // Any failure, such as a missing Wi-Fi service, is swallowed and mac stays empty; a
            // null address becomes the text "null" through the concatenation.
            mac = mac + wm.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
        }

        String sim = "";
        try {
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            // sim stays empty when there is no telephony service; if getSimOperator returns null,
            // the URL later carries the text "null".
            if (tm != null)
                sim = tm.getSimOperator();
        } catch (Exception e) {
        }

        int nType = 0; // 0 means mobile network, 1 means wifi network.
        try {
            ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // mobile 3G Data Network
            NetworkInfo.State mobile = conMan.getNetworkInfo(0).getState();
            // wifi
            NetworkInfo.State wifi = conMan.getNetworkInfo(1).getState();
            // Mobile wins when both are up, so nType stays 0 even with Wi-Fi active; it becomes 1
            // only when mobile is neither connected nor connecting, and an exception in either
            // lookup also leaves 0.
            if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING)
                nType = 0;
            else
                if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING)
                    nType = 1;
        } catch (Exception e) {
        }

        // The locale goes in through its toString form, such as "en_US", and only mac passes
        // through Uri.encode, while the other values are appended as they are; Build.VERSION.SDK
        // is the API level as text, parsed to an int, so "10" gives 10.
        mFeaturedAppsURL = "https://ads.example/f.php?pname=" + getPackageName() + "&lang=" + (Locale.getDefault())
                + "&aid=" + aid + "&mac=" + Uri.encode(mac) + "&sim=" + sim + "&api="
                + Integer.parseInt(Build.VERSION.SDK) + "&ntype=" + nType;

        Log.v(TAG, mFeaturedAppsURL);

        mFeaturedAppsWebView = new WebView(this);
        setContentView(mFeaturedAppsWebView);

        // JavaScript must be on for the page to reach the "android" bridge added below.
        mFeaturedAppsWebView.getSettings().setJavaScriptEnabled(true);
        mFeaturedAppsWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mFeaturedAppsWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the featured apps site's own pages get the bridge; other links open outside.
                if (url.startsWith("https://" + Uri.parse(mFeaturedAppsURL).getHost() + "/"))
                    view.loadUrl(url);
                else
                    openURL(url, null);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        mFeaturedAppsWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports 0 to 100 but the window progress feature takes 0 to 10000, so 45
                // becomes 4500 and 100 fills the bar.
                FeatureListActivity.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, progress * 100);

                super.onProgressChanged(view, progress);
            }

        });

        // Exposed to the page's JavaScript as "android"
        class JsCallback {

            /**
             * Lets the page open a link outside the WebView, naming a fallback address that is
             * tried when no activity can handle the first one.
             */
            public void openLink(String url, String backurl) {
                openURL(url, backurl);
            }

            /**
             * Lets the page ask whether a package is installed, answered by checkAppInstalled.
             */
            public boolean isAppInstalled(String packageName) {
                return checkAppInstalled(packageName);
            }
        }

        // Added before loadUrl so the first page loaded already sees the "android" object.
        mFeaturedAppsWebView.addJavascriptInterface(new JsCallback(), "android");
        mFeaturedAppsWebView.loadUrl(mFeaturedAppsURL);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private void openURL(String url, String backurl) {
        try {
            // Any Throwable from parsing or starting the intent, for example when no app handles
            // the scheme, switches to backurl.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
        catch (Throwable e) {

            // A null backurl or one not starting with "http" means nothing is opened and the
            // failure is dropped.
            if (backurl == null || !backurl.startsWith("http"))
                return;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(backurl));
            startActivity(intent);
        }
    }

    private boolean checkAppInstalled(String packageName) {

        PackageManager packageManager = getPackageManager();
        boolean appFound = false;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, so
            // appFound becomes true only when this call returns.
            packageManager.getPackageInfo(packageName, 0);
            appFound = true;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return appFound;
    }
}
