/*
 * Runs MainActivity under Robolectric and checks its web view, offline popup, back navigation,
 * external link handling and the connection check. Each test starts with a freshly set up
 * activity, its WebView, the WebViewClient installed on it and the shadow connectivity manager, so
 * tests can fire page events by calling the client directly. Connectivity is faked by swapping the
 * shadow's active network info. The main looper is advanced two seconds at a time so that work the
 * activity posts with a delay gets to run.
 */
package com.ixdetix.com.urbanonjava;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected start URL; loaded URLs are compared against it exactly, trailing slash included.
     */
    private static final String SITE = "https://www.site.example/";
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;
    private ShadowConnectivityManager network;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webViewId);
        client = shadowOf(webView).getWebViewClient();
        network = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /**
     * Installs Wi-Fi network info whose state and connected flag both follow on, so
     * DetectConnection reports connected only when on is true.
     */
    private void online(boolean on) {
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                on ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on));
    }

    /**
     * The back-online test ticks twice yet expects a single reload, so a reload must not happen on
     * every tick.
     */
    private void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void goOffline() {
        online(false);
        tick();
    }

    private void assertPopup(boolean shows) {
        // The popup counts as shown when its image and text are visible and the web view is
        // invisible, and as hidden in the reverse case.
        int popup = shows ? View.VISIBLE : View.INVISIBLE;
        assertEquals(popup, activity.findViewById(R.id.noInternetImage).getVisibility());
        assertEquals(popup, activity.findViewById(R.id.noInternetText).getVisibility());
        assertEquals(shows ? View.INVISIBLE : View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void startLoadsSiteAndShowsItWhenThePageFinishes() {
        assertEquals(SITE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.noInternetText).getVisibility());
        client.onPageFinished(webView, SITE);
        assertPopup(false);
    }

    @Test
    public void offlineShowsPopupOnTickAndOnPageFinished() {
        // A destroyed second activity must be left alone by the offline tick, so its text keeps
        // the invisible state it starts with.
        MainActivity gone = Robolectric.buildActivity(MainActivity.class).setup().destroy().get();
        client.onPageFinished(webView, SITE);
        goOffline();
        assertPopup(true);
        client.onPageFinished(webView, SITE);
        assertPopup(true);
        assertEquals(View.INVISIBLE, gone.findViewById(R.id.noInternetText).getVisibility());
    }

    @Test
    public void backOnlineReloadsOnceAndHidesPopupWhenThePageFinishes() {
        client.onPageFinished(webView, SITE);
        goOffline();
        online(true);
        tick();
        tick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertPopup(true);
        // Reconnecting alone leaves the popup up; only a finished page load after the reload hides
        // it.
        client.onPageFinished(webView, SITE);
        assertPopup(false);
    }

    @Test
    public void backGoesThroughHistoryOnlyWhilePopupIsHidden() {
        for (String page : new String[] {SITE, SITE + "a", SITE + "b"}) {
            shadowOf(webView).pushEntryToHistory(page);
        }
        // With three history entries, the first back press goes back one page instead of closing.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        goOffline();
        // While the popup shows, back finishes the activity without touching history.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());

        MainActivity noHistory = Robolectric.buildActivity(MainActivity.class).setup().get();
        noHistory.onBackPressed();
        assertTrue(noHistory.isFinishing());
    }

    @Test
    public void facebookLinksGoToAnotherAppOthersLoadHere() {
        String facebook = "https://m.facebook.com/page";
        assertTrue(client.shouldOverrideUrlLoading(webView, facebook));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(facebook), started.getData());
        // The Facebook URL went to an external view intent, so the web view's last URL is still
        // the start page.
        assertEquals(SITE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(webView, SITE + "news"));
        assertEquals(SITE + "news", shadowOf(webView).getLastLoadedUrl());
        // With activity checking on, starting an intent that no app resolves would throw, yet the
        // Facebook link must still be reported as handled.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, facebook));
    }

    @Test
    public void detectConnectionNeedsAConnectedActiveNetwork() {
        // Null info, disconnected info and connected info cover each branch of the check.
        network.setActiveNetworkInfo(null);
        assertFalse(DetectConnection.checkInternetConnection(activity));
        online(false);
        assertFalse(DetectConnection.checkInternetConnection(activity));
        online(true);
        assertTrue(DetectConnection.checkInternetConnection(activity));
    }
}
