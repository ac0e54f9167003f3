/*
 * Keeps one session JSON encrypted with AES-GCM under a keystore key in private shared
 * preferences, plus flags that decide whether local play is locked. write checks the input,
 * encrypts it and commits the envelope together with the linked-account set and the import flag in
 * one commit. read decrypts the envelope or signals that a login is needed, and locked reads the
 * two flags. clearCredentials removes only the session and keeps linkedAccounts and both flags.
 * Every method is synchronized, so calls from the bridge thread do not interleave.
 */
package com.zalvoto.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class SessionVault {
    private static final String ALIAS = "ether.session.v1";
    private final SharedPreferences prefs;

    SessionVault(Context context) {
        prefs = context.getSharedPreferences(
            "network-account", Context.MODE_PRIVATE);
    }

    /**
     * Creates the AES-256 GCM key on first use and reuses it afterwards. Randomized encryption is
     * required, so the cipher must generate its own IV; write therefore stores cipher.getIV()
     * rather than supplying one.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT |
                KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(
                    KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }

    /**
     * Returns "{}" when nothing is stored. Any failure, such as bad JSON, bad Base64, a missing
     * key or an authentication tag mismatch, returns the needsLogin marker instead. The AAD must
     * match the one used in write or decryption fails.
     */
    synchronized String read() {
        try {
            String raw = prefs.getString("session", null);
            if (raw == null) return "{}";
            JSONObject envelope = new JSONObject(raw);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128, Base64.decode(
                    envelope.getString("iv"), Base64.NO_WRAP)));
            // Bind the ciphertext to the key alias.
            cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(Base64.decode(
                envelope.getString("data"), Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // An unreadable session requires a new login.
            return "{\"needsLogin\":true}";
        }
    }

    /**
     * Rejects null, more than 8192 characters, non-JSON input, or a top-level password or
     * accessToken key. For example, accountId "a1" with onlineOnly true adds "a1" to
     * linkedAccounts and locks local play. A later write for "a1" with onlineOnly false still
     * locks, because "a1" stays linked.
     */
    synchronized boolean write(String json) {
        try {
            if (json == null || json.length() > 8192) return false;
            JSONObject incoming = new JSONObject(json);
            // Passwords and access tokens are never stored on the device.
            if (incoming.has("password") || incoming.has("accessToken"))
                return false;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
            JSONObject envelope = new JSONObject()
                .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .put("data", Base64.encodeToString(
                    cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)),
                    Base64.NO_WRAP));
            SharedPreferences.Editor editor = prefs.edit()
                .putString("session", envelope.toString());
            String accountId = incoming.optString("accountId", "");
            // The stored set is copied before being changed, since a set returned by
            // SharedPreferences must not be modified.
            Set<String> linked = new HashSet<>(prefs.getStringSet("linkedAccounts", Collections.emptySet()));
            // Remember accounts that have been used online.
            if (incoming.optBoolean("onlineOnly") && !accountId.isEmpty())
                linked.add(accountId);
            // Lock local play for online sessions and any previously linked account.
            editor.putStringSet("linkedAccounts", linked);
            editor.putBoolean("localLocked", incoming.optBoolean("onlineOnly") || linked.contains(accountId));
            // Store the import flag in the same commit as the session.
            editor.putBoolean("pendingImport", incoming.optBoolean("pendingImport"));
            // commit writes synchronously and returns whether all edits were stored, which becomes
            // the bridge result.
            return editor.commit();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Locked if either the account lock or a pending import is set.
     */
    synchronized boolean locked() {
        return prefs.getBoolean("localLocked", false) ||
            prefs.getBoolean("pendingImport", false);
    }

    /**
     * The linked accounts and both flags survive, so locked() can still return true after the
     * session is cleared.
     */
    synchronized void clearCredentials() {
        prefs.edit().remove("session").commit();
    }
}
