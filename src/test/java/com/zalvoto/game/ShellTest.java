/*
 * Checks the shell's WebView behaviour under Robolectric: navigation kept on the asset origin, the
 * gate on old WebView versions, safe-area insets sent to the page in dp, the image picker behind
 * file inputs, back handling and foreground notices. Most tests launch, mark the page loaded,
 * raise a system event and then read the last script the activity evaluated or the bridge's
 * answer.
 */
package com.zalvoto.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class ShellTest extends GameHost {
    private static final String ORIGIN = "https://appassets.androidplatform.net";

    @Test public void navigationStaysOnTheAssetOrigin() throws Exception {
        launch();
        // False lets the WebView load the URL: an https page on the asset origin loads, while
        // another host and the same host over http are both blocked.
        assertFalse(client().shouldOverrideUrlLoading(web(), request(ORIGIN + "/web/next.html")));
        assertTrue(client().shouldOverrideUrlLoading(web(), request("https://example.com/web/")));
        assertTrue(client().shouldOverrideUrlLoading(web(),
            request("http://appassets.androidplatform.net/web/")));
    }

    private AlertDialog launchWithWebView(String version) throws Exception {
        PackageInfo engine = new PackageInfo();
        engine.packageName = "com.google.android.webview";
        engine.versionName = version;
        // Sets the WebView package version the activity reads as it starts, then returns the
        // latest dialog shown.
        ShadowWebView.setCurrentWebViewPackage(engine);
        launch();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test public void outdatedWebViewAsksForAnUpdate() throws Exception {
        AlertDialog dialog = launchWithWebView("99.0.4844.88");
        assertEquals("Обновите Android System WebView", shadowOf(dialog).getTitle());
        // With the prompt up no WebView is built; the positive button opens the WebView's Play
        // Store page and finishes the activity.
        assertNull(web());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the work the click posted happen before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.webview",
            shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test public void webViewGateClosesOrLetsCurrentVersionsIn() throws Exception {
        // Declining the prompt finishes the activity; 99.0.4844.88 is refused, while 100.0.4896.58
        // and a name with no number, dev, both pass. Each call launches a fresh activity within
        // the same test.
        launchWithWebView("80.0").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        launchWithWebView("100.0.4896.58");
        assertNotNull(web());
        launchWithWebView("dev");
        assertNotNull(web());
    }

    @Config(qualifiers = "440dpi")
    @Test public void safeAreaReachesThePageInDp() throws Exception {
        launch();
        pageLoaded();
        View root = (View) web().getParent();
        WindowInsetsCompat.Builder insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 132, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 66));
        // Without a keyboard the root gets no bottom padding and the page gets both bars' insets.
        ViewCompat.dispatchApplyWindowInsets(root, insets.build());
        String open = "{\"top\":48,\"right\":0,\"bottom\":24,\"left\":0}";
        assertEquals("window.onSafeInsets && window.onSafeInsets(" + open + ")", lastJs());
        assertEquals(0, root.getPaddingBottom());
        // When an 880-pixel keyboard opens, the root is padded by 880 and the page's bottom inset
        // becomes 0.
        ViewCompat.dispatchApplyWindowInsets(root, insets
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 880)).build());
        String typing = "{\"top\":48,\"right\":0,\"bottom\":0,\"left\":0}";
        assertEquals(typing, bridge().safeInsets());
        assertEquals(880, root.getPaddingBottom());
        // A fresh page load is sent the insets current at that moment.
        pageLoaded();
        assertEquals("window.onSafeInsets && window.onSafeInsets(" + typing + ")", lastJs());
    }

    private static WebChromeClient.FileChooserParams chooser(int mode) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /** Asks for a file as the page's file input does, and answers the picker with uri. */
    private Uri[] pick(Uri uri, List<Uri[]> answers) {
        // Each answer the page's callback receives is added to answers, and pick takes it back
        // out, so the list is empty between picks.
        ValueCallback<Uri[]> callback = answers::add;
        assertTrue(shadowOf(web()).getWebChromeClient().onShowFileChooser(web(), callback,
            chooser(WebChromeClient.FileChooserParams.MODE_OPEN)));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("image/*", picker.getType());
        // A null result intent plays the user leaving the picker without choosing.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
            uri == null ? null : new Intent().setData(uri));
        return answers.remove(answers.size() - 1);
    }

    @Test public void avatarPickerAnswersContentImagesOnly() throws Exception {
        launch();
        List<Uri[]> answers = new ArrayList<>();
        Uri image = Uri.parse("content://media/external/images/media/7");
        // A content URI comes back as the single answer; no choice and a file URI both answer
        // null.
        assertEquals(image, pick(image, answers)[0]);
        assertNull(pick(null, answers));
        assertNull(pick(Uri.parse("file:///sdcard/a.png"), answers));
        WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
        // Two requests in a row are both accepted, yet only one answer, null, arrives; multiple
        // selection is refused, and so is a request after the WebView loads another origin.
        assertTrue(chrome.onShowFileChooser(web(), answers::add,
            chooser(WebChromeClient.FileChooserParams.MODE_OPEN)));
        assertTrue(chrome.onShowFileChooser(web(), answers::add,
            chooser(WebChromeClient.FileChooserParams.MODE_OPEN)));
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        assertFalse(chrome.onShowFileChooser(web(), answers::add,
            chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)));
        web().loadUrl("https://example.com/");
        assertFalse(chrome.onShowFileChooser(web(), answers::add,
            chooser(WebChromeClient.FileChooserParams.MODE_OPEN)));
    }

    @Test public void backGoesToThePageOnceItIsReady() throws Exception {
        // Before the page reports loaded, back finishes the activity; afterwards it calls the
        // page's handleAndroidBack, and finishApp from the page finishes it.
        launch().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        launch();
        pageLoaded();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("window.handleAndroidBack && window.handleAndroidBack()", lastJs());
        assertFalse(activity.isFinishing());
        bridge().finishApp();
        assertTrue(activity.isFinishing());
    }

    @Test public void pageHearsOfForegroundAndBackground() throws Exception {
        launch();
        pageLoaded();
        assertTrue(bridge().isForeground());
        // Pausing tells the page through both the callback and a gamebackground event; resuming
        // sends only the foreground callback, and isForeground follows each change.
        controller.pause();
        assertEquals("window.onGameForeground && window.onGameForeground(false);"
            + "window.dispatchEvent(new Event('gamebackground'))", lastJs());
        assertFalse(bridge().isForeground());
        controller.resume();
        assertEquals("window.onGameForeground && window.onGameForeground(true)", lastJs());
        assertTrue(bridge().isForeground());
    }
}
