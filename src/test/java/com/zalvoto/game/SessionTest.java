/*
 * Checks the bridge's session store: what the page writes is kept encrypted in the network-account
 * preferences, read back whole, refused when unsuitable, and it also drives the lock on local
 * play.
 */
package com.zalvoto.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;

public class SessionTest extends GameHost {
    private MainActivity.Bridge page;
    private SharedPreferences prefs;

    @Before public void start() throws Exception {
        launch();
        page = bridge();
        prefs = activity.getSharedPreferences("network-account", Context.MODE_PRIVATE);
    }

    @Test public void sessionIsStoredEncryptedReadBackAndCleared() {
        assertEquals("{}", page.readSession());
        String session = "{\"accountId\":\"a1\",\"refreshToken\":\"r-secret\"}";
        assertTrue(page.writeSession(session));
        // The refresh token must not appear in the stored text, so the value is not kept in plain
        // form.
        assertFalse(prefs.getString("session", "").contains("r-secret"));
        assertEquals(session, page.readSession());
        page.clearSession();
        assertEquals("{}", page.readSession());
    }

    @Test public void refusedSessionsAreNotStored() {
        // Refused in turn: an 8198-character object, objects with a password or accessToken key,
        // text that is not JSON, and null; none of them replaces the empty session.
        assertFalse(page.writeSession("{\"a\":\"" + "x".repeat(8190) + "\"}"));
        assertFalse(page.writeSession("{\"password\":\"p\"}"));
        assertFalse(page.writeSession("{\"accessToken\":\"t\"}"));
        assertFalse(page.writeSession("not json"));
        assertFalse(page.writeSession(null));
        assertEquals("{}", page.readSession());
        // A stored value that cannot be decrypted reads back as needsLogin, not as an empty
        // session.
        prefs.edit().putString("session", "{\"iv\":\"AAAA\",\"data\":\"AAAA\"}").commit();
        assertEquals("{\"needsLogin\":true}", page.readSession());
    }

    @Test public void localPlayLockFollowsOnlineAccountsAndImports() {
        assertFalse(page.localLocked());
        // Once a1 is stored as onlineOnly, the lock stays even when a1 is rewritten without the
        // flag; a2 with pendingImport keeps it, a2 written again without it lifts it, and clearing
        // after a1 locks again.
        assertTrue(page.writeSession("{\"accountId\":\"a1\",\"onlineOnly\":true}"));
        assertTrue(page.localLocked());
        assertTrue(page.writeSession("{\"accountId\":\"a1\"}"));
        assertTrue(page.localLocked());
        assertTrue(page.writeSession("{\"accountId\":\"a2\",\"pendingImport\":true}"));
        assertTrue(page.localLocked());
        assertTrue(page.writeSession("{\"accountId\":\"a2\"}"));
        assertFalse(page.localLocked());
        assertTrue(page.writeSession("{\"accountId\":\"a1\"}"));
        page.clearSession();
        assertTrue(page.localLocked());
    }
}
