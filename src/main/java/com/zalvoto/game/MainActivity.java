/*
 * Hosts a game bundled as web assets in a full-screen WebView served from a fixed asset origin,
 * and connects it to native session storage, window insets, lifecycle events and Play Billing.
 * onCreate checks the WebView engine's major version, configures the view, intercepts asset
 * requests, registers insets and back handling, loads the page and then connects billing.
 * Native-to-page calls go through js(), which runs on the UI thread and drops calls until
 * onPageFinished sets pageReady. Page-to-native calls go through the Bridge object exposed as
 * "Native". Owned purchases reach the page as onPlayPurchase events from the purchase listener and
 * from restore(), which runs on page load, billing setup, each resume and on request from the
 * page.
 */
package com.zalvoto.game;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewAssetLoader;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends ComponentActivity {
    /**
     * The asset loader serves bundled files under this origin. The start URL, the navigation
     * filter and the file chooser check are all built from it.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    /**
     * Product ids the page may query or buy. queryList filters this array, so buy() rejects any id
     * that is not listed here.
     */
    private static final String[] PRODUCTS = new String[] {
        "ether_300","builders_bundle","hero_supplies","city_style_bundle",
        "hero_style_bundle","island_expansion","second_builder"
    };
    private WebView web;
    private BillingClient billing;
    /**
     * Set in onPageFinished and never cleared. Until then js() discards every message and back
     * finishes the activity.
     */
    private boolean pageReady = false;
    /**
     * Volatile because Bridge methods read it on the JavaScript bridge thread, while the lifecycle
     * methods write it on the UI thread.
     */
    private volatile boolean foreground = false;
    private SessionVault sessionVault;
    /**
     * Pending file chooser callback, kept between onShowFileChooser and the picker result. Each
     * callback must be answered once, so every path that replaces or drops it answers it with null
     * first.
     */
    private ValueCallback<Uri[]> avatarCallback;
    /**
     * Registered in a field initializer so registration happens before the activity starts. The
     * result takes and clears the pending callback before answering it; a cancelled pick (null
     * uri) or a non-content scheme is answered with null.
     */
    private final ActivityResultLauncher<String> avatarPicker =
        registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            ValueCallback<Uri[]> result = avatarCallback;
            avatarCallback = null;
            if (result == null) return;
            boolean safeContentImage = uri != null
                && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
            result.onReceiveValue(safeContentImage ? new Uri[]{uri} : null);
        });
    /**
     * Last safe-area insets in dp as JSON. It is replayed when the page finishes loading and
     * returned by Bridge.safeInsets, and it stays "{}" until the first insets pass.
     */
    private volatile String safeInsetsJson = "{}";

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        sessionVault = new SessionVault(this);
        // Draw edge-to-edge behind transparent status and navigation bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
            .setAppearanceLightStatusBars(false);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
            .setAppearanceLightNavigationBars(false);
        // Engine check: for example, a versionName of "99.0.4844.88" splits to "99", which is
        // below 100 and shows the blocking dialog. A non-numeric prefix throws
        // NumberFormatException, which is ignored, and setup continues.
        PackageInfo engine = WebView.getCurrentWebViewPackage();
        if (engine != null) {
            try {
                int major = Integer.parseInt(engine.versionName.split("\\.")[0]);
                if (major < 100) {
                    new AlertDialog.Builder(this)
                        .setTitle("Обновите Android System WebView")
                        .setMessage("Для игры требуется современная версия системного компонента WebView.")
                        .setPositiveButton("Открыть Google Play", (d, w) -> {
                            try {
                                startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id="
                                        + engine.packageName)
                                ));
                            } catch (Exception ignored) {}
                            // Finishes even when no activity can open the store page.
                            finish();
                        })
                        .setNegativeButton("Закрыть", (d, w) -> finish())
                        .setCancelable(false)
                        .show();
                    // Returning here leaves web and billing null, which is why js, restore,
                    // handleBack and onDestroy check them for null.
                    return;
                }
            } catch (NumberFormatException ignored) {}
        }
        web = new WebView(this);
        web.setBackgroundColor(0xff0b1c25);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Debug builds may load mixed content, e.g. from a local development server.
        if (BuildConfig.DEBUG)
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportMultipleWindows(true);
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        // Exposes Bridge to page scripts as window.Native.
        web.addJavascriptInterface(new Bridge(), "Native");
        WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
            .addPathHandler("/", new WebViewAssetLoader.AssetsPathHandler(this))
            .build();
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest request) {
                // The loader returns null for URLs it does not serve, and returning null lets the
                // WebView load the request normally.
                WebResourceResponse response =
                    loader.shouldInterceptRequest(request.getUrl());
                // MIME and encoding are changed only on responses the loader produced, keyed on
                // the path suffix.
                String path = request.getUrl().getPath();
                // Set explicit MIME types for bundled audio and script files.
                if (response != null && path != null &&
                    path.endsWith(".mp3")) response.setMimeType("audio/mpeg");
                if (response != null && path != null &&
                    (path.endsWith(".mjs") || path.endsWith(".js"))) {
                    response.setMimeType("text/javascript");
                    response.setEncoding("UTF-8");
                }
                return response;
            }
            @Override public boolean shouldOverrideUrlLoading(
                WebView view, WebResourceRequest request) {
                // Block every navigation away from the bundled asset origin.
                String target = request.getUrl().getScheme() + "://" +
                    request.getUrl().getHost();
                return !ORIGIN.equals(target);
            }
            // Messages sent before this point were dropped by js(). The cached insets and owned
            // purchases (through restore) are therefore sent again here.
            @Override public void onPageFinished(WebView view, String url) {
                pageReady = true;
                js("onSafeInsets", safeInsetsJson);
                // Request insets again now that the page can receive them.
                ViewCompat.requestApplyInsets(web);
                restore();
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(
                WebView view, ValueCallback<Uri[]> callback,
                FileChooserParams params) {
                // Only pages under ORIGIN in single-file open mode get a chooser. Returning false
                // declines the request without using the callback.
                String origin = view.getUrl() == null
                    ? "" : view.getUrl();
                if (!origin.startsWith(ORIGIN + "/") ||
                    params.getMode() != FileChooserParams.MODE_OPEN)
                    return false;
                // Answers an earlier chooser with null so it is not left waiting when a new
                // request replaces it.
                if (avatarCallback != null)
                    avatarCallback.onReceiveValue(null);
                avatarCallback = callback;
                try {
                    avatarPicker.launch("image/*");
                } catch (Exception error) {
                    // If the picker cannot launch, clears the state and answers null so the page's
                    // chooser completes.
                    avatarCallback = null;
                    callback.onReceiveValue(null);
                    message("Не удалось открыть выбор изображения");
                }
                return true;
            }
        });
        FrameLayout root = new FrameLayout(this);
        root.addView(web, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Pad only for the soft keyboard and report the safe area to the page in dp.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            int safeTypes = WindowInsetsCompat.Type.systemBars() |
                WindowInsetsCompat.Type.displayCutout();
            Insets safe = insets.getInsets(safeTypes);
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            view.setPadding(0, 0, 0, keyboard.bottom);
            // Converts pixels to dp. For example, with density 2.75 a 66 px status bar gives top
            // 24.0.
            float dp = getResources().getDisplayMetrics().density;
            try {
                safeInsetsJson = new JSONObject()
                    .put("top", safe.top / dp)
                    .put("right", safe.right / dp)
                    .put("bottom", keyboard.bottom > 0 ? 0.0
                        : safe.bottom / dp)
                    .put("left", safe.left / dp).toString();
                js("onSafeInsets", safeInsetsJson);
            } catch (Exception ignored) {}
            // Marks bars, cutout and keyboard insets as consumed so the WebView child does not
            // apply them a second time.
            return new WindowInsetsCompat.Builder(insets)
                .setInsets(safeTypes | WindowInsetsCompat.Type.ime(), Insets.NONE)
                .build();
        });
        // Triggers the first insets pass so safeInsetsJson is filled before or soon after the page
        // loads.
        ViewCompat.requestApplyInsets(root);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { handleBack(); }
        });
        web.loadUrl(ORIGIN + "/web/index.html");
        // On OK with a list, each purchase is dispatched. A user cancel is silent, and any other
        // code shows a message. Pending one-time purchases are enabled, so dispatchPurchase can
        // receive the PENDING state.
        billing = BillingClient.newBuilder(this)
            .setListener((result, purchases) -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && purchases != null) {
                    for (Purchase purchase : purchases) dispatchPurchase(purchase);
                } else if (result.getResponseCode() !=
                        BillingClient.BillingResponseCode.USER_CANCELED) {
                    message("Google Play: покупка сейчас недоступна");
                }
            })
            .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts().build())
            .enableAutoServiceReconnection().build();
        // After a successful setup, owned purchases are re-sent before onBillingReady.
        // Disconnection is ignored here because automatic service reconnection is enabled on the
        // client.
        billing.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    restore();
                    js("onBillingReady", "{}");
                }
            }
            @Override public void onBillingServiceDisconnected() {}
        });
    }

    /**
     * Builds a guarded call. For example, js("onBillingReady", "{}") evaluates
     * "window.onBillingReady && window.onBillingReady({})". The json argument is pasted in as a
     * script expression, so it must already be valid JSON. The work is posted to the UI thread
     * because evaluateJavascript needs it, and web and pageReady are checked there, at run time.
     */
    private void js(String callback, String json) {
        runOnUiThread(() -> {
            if (web == null || !pageReady) return;
            web.evaluateJavascript("window." + callback + " && window." +
                callback + "(" + json + ")", null);
        });
    }

    private void message(String text) {
        // JSONObject.quote wraps the text in a quoted, escaped string literal, so the page
        // receives a string argument.
        js("onPlayMessage", JSONObject.quote(text));
    }

    /**
     * A pending purchase only produces a message. Any state other than PURCHASED is dropped. A
     * purchased order sends one onPlayPurchase event per product, and all of them carry the same
     * purchase token.
     */
    private void dispatchPurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            message("Покупка ожидает подтверждения оплаты");
            return;
        }
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;
        for (String product : purchase.getProducts()) {
            try {
                JSONObject event = new JSONObject()
                    .put("product", product)
                    .put("token", purchase.getPurchaseToken());
                js("onPlayPurchase", event.toString());
            } catch (Exception ignored) {}
        }
    }

    /**
     * Does nothing until billing is ready. Otherwise it queries owned in-app purchases and
     * dispatches each one. Repeated calls send the same events again, so the page must accept
     * duplicates.
     */
    private void restore() {
        if (billing == null || !billing.isReady()) return;
        billing.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP).build(), (result, purchases) -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
                for (Purchase purchase : purchases) dispatchPurchase(purchase);
            });
    }

    /**
     * Returns all products when only is null; otherwise it returns zero or one entry. For example,
     * "second_builder" gives one entry and an unlisted id gives an empty list, which buy() uses to
     * reject the id.
     */
    private List<QueryProductDetailsParams.Product> queryList(String only) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : PRODUCTS) {
            if (only != null && !id.equals(only)) continue;
            products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id)
                .setProductType(BillingClient.ProductType.INAPP).build());
        }
        return products;
    }

    /**
     * Prefers the multi-offer list and returns its first offer that is neither a rental nor a
     * preorder. It returns null when every listed offer is a rental or a preorder.
     */
    private ProductDetails.OneTimePurchaseOfferDetails offer(ProductDetails product) {
        List<ProductDetails.OneTimePurchaseOfferDetails> offers =
            product.getOneTimePurchaseOfferDetailsList();
        if (offers == null || offers.isEmpty()) {
            // Fall back to the single-offer API.
            return product.getOneTimePurchaseOfferDetails();
        }
        // Use the first offer that is neither a rental nor a preorder.
        for (ProductDetails.OneTimePurchaseOfferDetails candidate : offers) {
            if (candidate.getRentalDetails() == null
                && candidate.getPreorderDetails() == null) return candidate;
        }
        return null;
    }

    /**
     * Once the page is ready, back is handled entirely by window.handleAndroidBack. If the page
     * does not define it, back does nothing.
     */
    private void handleBack() {
        // Let the web app handle back; exit directly only while the page is not ready.
        if (web == null || !pageReady) { finish(); return; }
        web.evaluateJavascript(
            "window.handleAndroidBack && window.handleAndroidBack()", null);
    }

    /**
     * Resumes the WebView and its timers before notifying the page. restore() then re-sends
     * purchases, including any completed while the activity was paused.
     */
    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        if (web != null) {
            web.onResume();
            web.resumeTimers();
            js("onGameForeground", "true");
        }
        restore();
    }
    @Override protected void onPause() {
        // Notify the page first; pause timers once it has handled going to background.
        foreground = false;
        if (web != null) {
            web.evaluateJavascript("window.onGameForeground && " +
                "window.onGameForeground(false);" +
                "window.dispatchEvent(new Event('gamebackground'))", ignored -> {
                    // Timers pause only if the activity is still in the background when the script
                    // finishes. If onResume has already run, they are left running.
                    if (!foreground && web != null) web.pauseTimers();
                });
            web.onPause();
        }
        super.onPause();
    }
    /**
     * Answers a pending chooser, ends billing, detaches and destroys the WebView, and nulls web so
     * that js() runnables still queued do nothing.
     */
    @Override protected void onDestroy() {
        if (avatarCallback != null) {
            avatarCallback.onReceiveValue(null);
            avatarCallback = null;
        }
        if (billing != null) billing.endConnection();
        if (web != null) {
            web.removeJavascriptInterface("Native");
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    /**
     * Bridge methods run on the WebView's bridge thread, not the UI thread. Calls that touch
     * billing or the activity are posted with runOnUiThread. Session calls rely on SessionVault's
     * synchronized methods.
     */
    public class Bridge {
        @JavascriptInterface public String readSession() {
            return sessionVault.read();
        }
        @JavascriptInterface public boolean writeSession(String sessionJson) {
            return sessionVault.write(sessionJson);
        }
        @JavascriptInterface public boolean localLocked() {
            return sessionVault.locked();
        }
        @JavascriptInterface public void clearSession() {
            sessionVault.clearCredentials();
        }
        @JavascriptInterface public boolean isForeground() {
            return foreground;
        }
        @JavascriptInterface public String safeInsets() {
            // Returns the last cached value.
            return safeInsetsJson;
        }
        /**
         * Returns "{}" if building the JSON fails.
         */
        @JavascriptInterface public String configuration() {
            try {
                return new JSONObject()
                    .put("server", BuildConfig.DEFAULT_SERVER_URL)
                    .put("debug", BuildConfig.DEBUG)
                    .put("version", BuildConfig.VERSION_NAME)
                    .toString();
            } catch (Exception error) {
                return "{}";
            }
        }
        @JavascriptInterface public void restorePurchases() {
            runOnUiThread(() -> restore());
        }
        @JavascriptInterface public void finishApp() {
            runOnUiThread(() -> finish());
        }
        /**
         * Replies through onPlayProducts with a map from product id to formatted price. On a
         * failed query it sends an empty object, and products without a usable offer are left out.
         * js() posts the reply to the UI thread whichever thread the callback runs on.
         */
        @JavascriptInterface public void queryProducts() {
            runOnUiThread(() -> {
                if (billing == null || !billing.isReady()) return;
                billing.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                    .setProductList(queryList(null)).build(), (result, details) -> {
                        JSONObject prices = new JSONObject();
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            js("onPlayProducts", prices.toString());
                            return;
                        }
                        for (ProductDetails product : details.getProductDetailsList()) {
                            try {
                                ProductDetails.OneTimePurchaseOfferDetails offerDetails =
                                    offer(product);
                                if (offerDetails != null)
                                    prices.put(product.getProductId(),
                                        offerDetails.getFormattedPrice());
                            } catch (Exception ignored) {}
                        }
                        js("onPlayProducts", prices.toString());
                    });
            });
        }
        /**
         * Rejects a missing or longer-than-80-character playerId, an offerId that is not exactly
         * 32 letters, digits, underscores or hyphens, and any product not in PRODUCTS. The outcome
         * of the purchase arrives later through the billing listener; here, only a failure to open
         * the flow is reported.
         */
        @JavascriptInterface public void buy(String product, String playerId,
                String offerId) {
            runOnUiThread(() -> {
                if (billing == null || !billing.isReady() ||
                    playerId == null || playerId.length() > 80) {
                    message("Магазин Google Play недоступен");
                    return;
                }
                if (offerId == null ||
                    !offerId.matches("[A-Za-z0-9_-]{32}") ||
                    queryList(product).isEmpty()) {
                    message("Магазин Google Play недоступен");
                    return;
                }
                billing.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                    .setProductList(queryList(product)).build(), (result, details) -> {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK ||
                            details.getProductDetailsList().isEmpty()) {
                            message("Товар пока недоступен");
                            return;
                        }
                        // queryList(product) asked for one id, so the first result is the selected
                        // product.
                        ProductDetails selected = details.getProductDetailsList().get(0);
                        ProductDetails.OneTimePurchaseOfferDetails selectedOffer =
                            offer(selected);
                        if (selectedOffer == null) {
                            message("Товар пока недоступен");
                            return;
                        }
                        try {
                            // Only a SHA-256 hash of the player id is passed to Google Play.
                            StringBuilder hashed = new StringBuilder();
                            // Hex-encodes the 32-byte digest into 64 lowercase characters. For
                            // example, byte -1 masks to 255 and becomes "ff".
                            for (byte b : MessageDigest
                                .getInstance("SHA-256")
                                .digest(playerId.getBytes(StandardCharsets.UTF_8)))
                                hashed.append(String.format("%02x", b & 0xff));
                            BillingFlowParams.ProductDetailsParams.Builder selectedProduct =
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(selected);
                            // The offer token is set only when the chosen offer has one.
                            if (selectedOffer.getOfferToken() != null)
                                selectedProduct.setOfferToken(
                                    selectedOffer.getOfferToken());
                            BillingResult flow = billing.launchBillingFlow(
                                MainActivity.this,
                                BillingFlowParams.newBuilder()
                                    .setObfuscatedAccountId(hashed.toString())
                                    .setObfuscatedProfileId(offerId)
                                    .setProductDetailsParamsList(
                                        Collections.singletonList(
                                            selectedProduct.build()))
                                    .build()
                            );
                            if (flow.getResponseCode() !=
                                BillingClient.BillingResponseCode.OK)
                                message("Google Play не смог открыть покупку");
                        } catch (Exception error) {
                            message("Не удалось подготовить покупку");
                        }
                    });
            });
        }
    }
}
