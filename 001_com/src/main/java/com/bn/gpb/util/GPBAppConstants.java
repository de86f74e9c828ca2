package com.bn.gpb.util;

/**
 * Constants of the cloud protocol that travel as plain numbers inside its messages: the sort
 * order of a customer review request, the reason of a review report and the endpoint of a shop
 * product list.
 */
public final class GPBAppConstants {

    private GPBAppConstants() {
    }

    /** Sort order of CustomerReviewRequestV1; the screens list the orders by ordinal. */
    public enum ReviewSortOrder {
        MOST_HELPFUL(0),
        MOST_RECENT(1),
        HIGHEST_TO_LOWEST(2),
        LOWEST_TO_HIGHEST(3);

        private final int value;

        ReviewSortOrder(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Reason of ReportReviewRequest, in the order of the review_flag choices. */
    public enum ReviewCommentValue {
        PLOT_SPOILER(0),
        INAPPROPRIATE(1),
        OFF_TOPIC(2),
        SPAM(3),
        UNDERAGE(4),
        VIOLATE_TERMS(5);

        private final int value;

        ReviewCommentValue(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Where a shop product list leads (ListDetailsProducts.endpoint). The id is the ordinal:
     * ShopQueryUtils.getCloudEndpointFromInt reads an id as an index into values().
     */
    public enum Endpoint {
        INSTANT_COLLECTION_DETAILS,
        SEARCH,
        CDS_PRODUCTS,
        PNR,
        PDS,
        OTHERS;

        public int getId() {
            return ordinal();
        }
    }
}
