/*
 * Drives the activity's billing bridge against a Play billing client whose answers the tests
 * control, and checks the JavaScript each call sends back to the page. Setup launches the app,
 * reports the page loaded, and keeps both the client the activity built and the bridge the page
 * calls. Each test fills the client's owned or sold lists or raises a purchase result, then reads
 * the page's last callback through after.
 */
package com.zalvoto.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails;
import com.android.billingclient.api.Purchase;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

public class BillingTest extends GameHost {
    private static final String UNAVAILABLE =
        "window.onPlayMessage && window.onPlayMessage(\"Магазин Google Play недоступен\")";
    private static final String OFFER = "a1b2c3d4e5f6g7h8i9j0k1l2m3n4o5p6";
    private BillingClient play;
    private MainActivity.Bridge page;

    @Before public void start() throws Exception {
        launch();
        pageLoaded();
        // The client records the last instance built, so the test reaches the same one the bridge
        // talks to.
        play = BillingClient.last;
        page = bridge();
    }

    /** The page's last callback after action, or "" where action sent none. */
    private String after(Runnable action) {
        // Evaluating an empty script resets the WebView's last evaluated script, so an action that
        // sends nothing yields "" rather than an earlier callback.
        web().evaluateJavascript("", null);
        action.run();
        return lastJs();
    }

    private static OneTimePurchaseOfferDetails offer(String price, String token) {
        return new OneTimePurchaseOfferDetails(price, token, null, null);
    }

    @Test public void ownedPurchasesReachThePage() {
        play.owned.add(new Purchase(Purchase.PurchaseState.PURCHASED, "t-1", "ether_300"));
        assertEquals("window.onPlayPurchase && window.onPlayPurchase("
            + "{\"product\":\"ether_300\",\"token\":\"t-1\"})", after(page::restorePurchases));
        // Replacing the one owned purchase with a pending one gives the page a message and no
        // onPlayPurchase.
        play.owned.set(0, new Purchase(Purchase.PurchaseState.PENDING, "t-2", "hero_supplies"));
        assertEquals("window.onPlayMessage && window.onPlayMessage("
            + "\"Покупка ожидает подтверждения оплаты\")", after(page::restorePurchases));
    }

    @Test public void purchaseResultsReachThePage() {
        // This purchase lists two products, and the page is told of the last one, second_builder,
        // with token t-3.
        Purchase bought = new Purchase(Purchase.PurchaseState.PURCHASED, "t-3",
            "builders_bundle", "second_builder");
        assertEquals("window.onPlayPurchase && window.onPlayPurchase("
            + "{\"product\":\"second_builder\",\"token\":\"t-3\"})", after(() ->
                play.purchasesUpdated(BillingClient.BillingResponseCode.OK,
                    Collections.singletonList(bought))));
        // A user cancel sends nothing to the page, while the failure code 6 sends a message.
        assertEquals("", after(() -> play.purchasesUpdated(
            BillingClient.BillingResponseCode.USER_CANCELED, null)));
        // 6 is Play's ERROR.
        assertEquals("window.onPlayMessage && window.onPlayMessage("
            + "\"Google Play: покупка сейчас недоступна\")", after(() ->
                play.purchasesUpdated(6, null)));
    }

    @Test public void priceListTakesTheFirstOfferForSale() {
        // Three cases: ether_300's offer list starts with a rental, so its second offer, 99 ₽, is
        // used; hero_supplies has only a single offer, 149 ₽; island_expansion's only offer is a
        // preorder and is left out.
        play.sold.add(new ProductDetails("ether_300", null, new OneTimePurchaseOfferDetails(
            "19 ₽", "rent", new ProductDetails.RentalDetails(), null), offer("99 ₽", "buy")));
        play.sold.add(new ProductDetails("hero_supplies", offer("149 ₽", null)));
        play.sold.add(new ProductDetails("island_expansion", null, new OneTimePurchaseOfferDetails(
            "299 ₽", "pre", null, new ProductDetails.PreorderDetails())));
        assertEquals("window.onPlayProducts && window.onPlayProducts("
            + "{\"ether_300\":\"99 ₽\",\"hero_supplies\":\"149 ₽\"})", after(page::queryProducts));
        // 6 is Play's ERROR.
        play.queryResponse = 6;
        // A failed query still answers the page, with an empty object.
        assertEquals("window.onPlayProducts && window.onPlayProducts({})",
            after(page::queryProducts));
    }

    @Test public void buyOpensThePlayFlowForTheProduct() {
        ProductDetails ether = new ProductDetails("ether_300", null, offer("99 ₽", "buy"));
        play.sold.add(ether);
        // Opening the flow sends no page callback, and the product's details and offer token reach
        // Play as given.
        assertEquals("", after(() -> page.buy("ether_300", "player-1", OFFER)));
        BillingFlowParams.ProductDetailsParams product = play.flow.productDetailsParamsList.get(0);
        assertSame(ether, product.productDetails);
        assertEquals("buy", product.offerToken);
        // The account id reaches Play as this fixed value rather than as player-1, while the
        // profile id carries OFFER unchanged.
        assertEquals("151e56acf6e975470b5a370a1ebbc6f79c48d2a61e7a7102993633ca600cfabb",
            play.flow.obfuscatedAccountId);
        assertEquals(OFFER, play.flow.obfuscatedProfileId);
    }

    @Test public void buyRefusesWhatPlayCannotSell() {
        // These five requests all give the same UNAVAILABLE message: an unknown product, a short
        // offer string, a 33-character one ending in "!", a null account and an 81-character
        // account.
        assertEquals(UNAVAILABLE, after(() -> page.buy("gold_pile", "player-1", OFFER)));
        assertEquals(UNAVAILABLE, after(() -> page.buy("ether_300", "player-1", "short")));
        assertEquals(UNAVAILABLE, after(() -> page.buy("ether_300", "player-1", OFFER + "!")));
        assertEquals(UNAVAILABLE, after(() -> page.buy("ether_300", null, OFFER)));
        assertEquals(UNAVAILABLE, after(() -> page.buy("ether_300", "p".repeat(81), OFFER)));
        // A well-formed request still fails, with a different message, because this test sells
        // nothing; no flow is opened in any case.
        assertEquals("window.onPlayMessage && window.onPlayMessage(\"Товар пока недоступен\")",
            after(() -> page.buy("ether_300", "player-1", OFFER)));
        assertNull(play.flow);
    }
}
