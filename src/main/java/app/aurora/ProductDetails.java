package app.aurora;

/**
 * One plan the paywall can sell: the Play product, the offer to buy (base plan offer token or the
 * one-time offer) and its price as Play formats it.
 */
public final class ProductDetails {
    public final SubscriptionPeriod offer;
    public final com.android.billingclient.api.ProductDetails details;
    public final String offerToken;
    public final String price;
    public final String currencyCode;
    public final long priceAmountMicros;

    public ProductDetails(SubscriptionPeriod offer, com.android.billingclient.api.ProductDetails details,
            String offerToken, String price, String currencyCode, long priceAmountMicros) {
        this.offer = offer;
        this.details = details;
        this.offerToken = offerToken;
        this.price = price;
        this.currencyCode = currencyCode;
        this.priceAmountMicros = priceAmountMicros;
    }
}
