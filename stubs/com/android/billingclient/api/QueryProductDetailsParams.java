// Stand-in for Google Play Billing, whose Play service these machines lack; see BillingClient.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {
    /** The requested product ids. */
    final List<String> ids = new ArrayList<>();

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final QueryProductDetailsParams params = new QueryProductDetailsParams();

        public Builder setProductList(List<Product> products) {
            for (Product product : products) params.ids.add(product.id);
            return this;
        }

        public QueryProductDetailsParams build() {
            return params;
        }
    }

    public static final class Product {
        private final String id;

        private Product(String id) {
            this.id = id;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private String id;

            public Builder setProductId(String id) {
                this.id = id;
                return this;
            }

            /**
             * The type is ignored here; Play's Product builder requires a product type and throws
             * when it is missing.
             */
            public Builder setProductType(String productType) {
                return this;
            }

            public Product build() {
                return new Product(id);
            }
        }
    }
}
