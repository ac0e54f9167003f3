package com.zalvoto.game;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The start (README): launches the game under Robolectric as the launcher does, lets the WebView
 * ask the activity's client for the page it was told to load, and prints what came back.
 */
public class Start extends GameHost {
    @Test public void start() throws Exception {
        launch();
        String url = shadowOf(web()).getLastLoadedUrl();
        WebResourceResponse page = client().shouldInterceptRequest(web(), request(url));
        pageLoaded();
        byte[] head = new byte[160];
        int read;
        try (InputStream data = page.getData()) {
            read = data.read(head);
        }
        System.out.println("loaded: " + url);
        System.out.println("type: " + page.getMimeType());
        System.out.println("page: " + new String(head, 0, read, StandardCharsets.UTF_8));
        System.out.println("configuration: " + bridge().configuration());
    }
}
