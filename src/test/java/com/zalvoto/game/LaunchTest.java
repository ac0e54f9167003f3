/*
 * Checks that a launcher start loads the bundled page from the asset origin, that the client
 * serves the page and its module script with the right types, and that build settings reach the
 * page as JSON.
 */
package com.zalvoto.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import org.junit.Test;

public class LaunchTest extends GameHost {
    @Test public void launcherStartLoadsTheBundledPageWithTheBridge() throws Exception {
        launch();
        String url = "https://appassets.androidplatform.net/web/index.html";
        assertEquals(url, shadowOf(web()).getLastLoadedUrl());
        assertNotNull(bridge());
        WebResourceResponse page = client().shouldInterceptRequest(web(), request(url));
        assertEquals("text/html", page.getMimeType());
        assertNotNull(page.getData());
        // Browsers run module scripts only with a JavaScript type, so game.mjs must come back as
        // text/javascript, in UTF-8.
        WebResourceResponse script = client().shouldInterceptRequest(web(),
            request("https://appassets.androidplatform.net/web/game.mjs"));
        assertEquals("text/javascript", script.getMimeType());
        assertEquals("UTF-8", script.getEncoding());
    }

    @Test public void configurationComesFromBuildConfig() throws Exception {
        launch();
        assertEquals("{\"server\":\"https:\\/\\/api.sample-game.example\",\"debug\":true,"
            + "\"version\":\"0.28.0-preview\"}", bridge().configuration());
    }
}
