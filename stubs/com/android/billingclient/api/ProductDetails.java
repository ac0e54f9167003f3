// Stand-in for Google Play Billing, whose Play service these machines lack; see BillingClient.
package com.android.billingclient.api;

import java.util.Arrays;
import java.util.List;

/**
 * Built directly here, with the single offer and the offer list set apart; apps cannot construct
 * Play's ProductDetails.
 */
public final class ProductDetails {
    private final String productId;
    private final OneTimePurchaseOfferDetails single;
    private final List<OneTimePurchaseOfferDetails> offers;

    /** single is the single-offer API's answer, offers the list API's. */
    public ProductDetails(String productId, OneTimePurchaseOfferDetails single,
            OneTimePurchaseOfferDetails... offers) {
        this.productId = productId;
        this.single = single;
        this.offers = Arrays.asList(offers);
    }

    public String getProductId() {
        return productId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return single;
    }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        return offers;
    }

    public static final class RentalDetails {}

    public static final class PreorderDetails {}

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final String offerToken;
        private final RentalDetails rental;
        private final PreorderDetails preorder;

        public OneTimePurchaseOfferDetails(String formattedPrice, String offerToken,
                RentalDetails rental, PreorderDetails preorder) {
            this.formattedPrice = formattedPrice;
            this.offerToken = offerToken;
            this.rental = rental;
            this.preorder = preorder;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public RentalDetails getRentalDetails() {
            return rental;
        }

        public PreorderDetails getPreorderDetails() {
            return preorder;
        }
    }
}
