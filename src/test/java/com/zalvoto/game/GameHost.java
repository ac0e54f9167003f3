/*
 * Base for the app's Robolectric tests: launch starts the activity through the launcher intent,
 * and the other helpers reach into the WebView it builds through Robolectric's shadows. After
 * launch, web, client, bridge and lastJs read that activity's WebView, and pageLoaded plays the
 * WebView's report that a load finished.
 */
package com.zalvoto.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.security.Security;
import java.util.Collections;
import java.util.Map;

import keystore.AndroidKeyStoreProvider;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as the launcher does and plays the WebView host's part: the tests and Start run
 * through it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHost {
    protected ActivityController<? extends Activity> controller;
    protected MainActivity activity;

    /**
     * Installs the device's keystore (its stand-in, empty), resolves the MAIN/LAUNCHER intent and
     * starts the activity it names.
     */
    protected MainActivity launch() throws Exception {
        // Security.addProvider ignores a provider whose name is already installed, so the old one
        // is removed first to make this instance the one in use.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        String app = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(app);
        // Resolving MAIN/LAUNCHER through the package manager starts whichever activity the
        // manifest declares, so a manifest change shows up here.
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager()
            .resolveActivity(intent, 0);
        intent.setClassName(app, found.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() takes the activity through create, start and resume before launch returns; the
        // cast below requires the launcher activity to be MainActivity.
        controller = Robolectric.buildActivity(
            Class.forName(found.activityInfo.name).asSubclass(Activity.class), intent).setup();
        return activity = (MainActivity) controller.get();
    }

    /** The WebView, or null where the activity made none. */
    protected WebView web() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Expects the content view to be a layout whose first child is the WebView; with no
        // content set, root is null and so is the result.
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        return root == null ? null : (WebView) root.getChildAt(0);
    }

    protected WebViewClient client() {
        return shadowOf(web()).getWebViewClient();
    }

    protected MainActivity.Bridge bridge() {
        // The bridge is the object the activity registered as the page's Native interface.
        return (MainActivity.Bridge) shadowOf(web()).getJavascriptInterface("Native");
    }

    /** The WebView reports that the page it was told to load has finished. */
    protected void pageLoaded() {
        // Calls the client's onPageFinished with the last loaded URL, as the WebView does when a
        // page finishes.
        client().onPageFinished(web(), shadowOf(web()).getLastLoadedUrl());
    }

    protected String lastJs() {
        return shadowOf(web()).getLastEvaluatedJavascript();
    }

    protected static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
