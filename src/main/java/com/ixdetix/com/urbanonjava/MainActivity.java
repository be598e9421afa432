/*
 * Shows one web page in a WebView and swaps it for a no-internet image and text whenever a
 * connectivity check fails. onCreate looks up the views, starts a repeating check timer and begins
 * the first load. The timer and the WebViewClient's onPageFinished share the isLoadingWebPage flag
 * and the popup's visibility, which together decide when to reload and when to show the page
 * again. URLs containing "facebook" are handed to another app through an intent, and other URLs
 * load in the WebView.
 */
package com.ixdetix.com.urbanonjava;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {
    private ImageView noInternetBackground;
    private TextView noInternetText;
    private WebView webView;
    private CountDownTimer internetCheckTimer;

    /**
     * Seconds between connectivity checks, multiplied by 1000 to give the timer's tick interval in
     * milliseconds.
     */
    private int countdownInterval = 2;

    private static final String URBANON_URL = "https://www.site.example/";

    private String lastLoadedUrl;
    /**
     * Set when a load or reload starts and cleared in onPageFinished. The timer reads it so that
     * at most one reload is in progress while the popup is shown.
     */
    private boolean isLoadingWebPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("MainActivityTag", "MainActivity::onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // This must run before the visibility helpers below, which use the view fields it assigns.
        initFields();

        enableWebView(true);
        enableNoInternetPopup(false);

        // Setup behaviour of web page
        scheduleInternetCheckTimer();
        setupWebView();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks, which would otherwise keep touching the views of this
        // destroyed activity.
        internetCheckTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Let back button navigate the web view only when the no-internet popup is hidden
        if (isInternetPopupVisible() || !webView.canGoBack()) {
            super.onBackPressed();
        } else
            webView.goBack();
    }

    private void scheduleInternetCheckTimer() {
        // Runs for 86400*1000 ms (one day), ticking every 2000 ms with the default interval. After
        // that, onFinish only logs and the checks stop.
        internetCheckTimer = new CountDownTimer(86400*1000, countdownInterval*1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // On loss of connection the page is hidden once; the popup check keeps later ticks
                // from repeating it.
                if (!hasInternetAccess() && !isInternetPopupVisible()) {
                    enableNoInternetPopup(true);
                    enableWebView(false);
                }
                else if (hasInternetAccess() && isInternetPopupVisible()) {
                    // On recovery a tick only reloads, and onPageFinished later hides the popup.
                    // Without the flag, a new reload would start every two seconds while one was
                    // still running.
                    if (!isLoadingWebPage) {
                        webView.reload();
                        isLoadingWebPage = true;
                    }
                }
            }

            @Override
            public void onFinish() {
                Log.d("MainActivityTag", "MainActivity::CountDownTimer::onFinish");
            }
        }.start();
    }

    private void initFields() {
        noInternetBackground = findViewById(R.id.noInternetImage);
        noInternetText = findViewById(R.id.noInternetText);
        webView = findViewById(R.id.webViewId);
    }

    private void enableNoInternetPopup(boolean bEnable) {
        int visibility = bEnable ? View.VISIBLE : View.INVISIBLE;
        noInternetBackground.setVisibility(visibility);
        noInternetText.setVisibility(visibility);
    }

    private void enableWebView(boolean bEnable) {
        int visibility = bEnable ? View.VISIBLE : View.INVISIBLE;
        webView.setVisibility(visibility);
    }

    private boolean isInternetPopupVisible() {
        // Only the text is read, because enableNoInternetPopup always sets both popup views
        // together.
        return noInternetText.getVisibility() == View.VISIBLE;
    }

    private boolean hasInternetAccess() {
        return DetectConnection.checkInternetConnection(this);
    }

    private boolean isWebViewVisible() {
        return webView.getVisibility() == View.VISIBLE;
    }

    private void loadWebPage() {
        // The flag is set before loadUrl so that a tick during the first load does not start a
        // second one.
        isLoadingWebPage = true;
        webView.loadUrl(URBANON_URL);
    }

    private void setupWebView() {
        // Disable web view visibility till it loads full page
        webView.setVisibility(View.INVISIBLE);

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);

        // Load web page at first
        loadWebPage();

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Web view is visible only when page has been fully loaded
                webView.setVisibility(View.VISIBLE);
                // Clearing the flag here lets the next tick reload again if the page finished
                // while still offline.
                isLoadingWebPage = false;

                // Page could be loaded partially and incorrectly if no internet connection at all or unstable internet connection
                if (!hasInternetAccess()) {
                    enableNoInternetPopup(true);
                    enableWebView(false);
                }
                else if (isInternetPopupVisible()) {
                    enableNoInternetPopup(false);
                    enableWebView(true);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL containing "facebook" anywhere is sent to an ACTION_VIEW intent. If no
                // app can handle it, the exception is logged and nothing is loaded.
                if (url.contains("facebook")) {
                    Log.d("MainActivityTag", "MainActivity::shouldOverrideUrlLoading::facebook, uri: " + Uri.parse(url));
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Log.d("MainActivityTag", "MainActivity::shouldOverrideUrlLoading::no app", e);
                    }
                } else {
                    Log.d("MainActivityTag", "MainActivity::shouldOverrideUrlLoading::!facebook");
                    view.loadUrl(url);
                }
                // Returning true in both branches stops the WebView loading the URL on its own, so
                // the else branch loads it explicitly.
                return true;
            }
        });
    }
}
