package com.evroria.android.util;

import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.LineItem;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.WalletConstants;
import com.evroria.android.model.CartItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * A utility class to craft valid wallet requests.
 */
public class WalletUtil {

    /**
     * Divisor for turning integer cents into dollars, e.g. 1099 / 100 = 10.99.
     */
    private static final BigDecimal CENTS_IN_DOLLAR = new BigDecimal(100);

    private WalletUtil() {
    }

    /**
     * Creates a masked wallet request given a list of CartItems and the merchant's public key used
     * for encrypting payment information.
     * @param cartItems A list of {@link CartItem}s
     * @return The created masked wallet request
     */
    public static MaskedWalletRequest createMaskedWalletRequest(List<CartItem> cartItems, String
        publicKey) {
        // A null key or one still holding the placeholder text is rejected before any request is
        // built.
        if (publicKey == null || publicKey.contains("REPLACE_ME")) {
            throw new IllegalArgumentException(
                "Invalid public key, see README for instructions.");
        }

        PaymentMethodTokenizationParameters params =
            PaymentMethodTokenizationParameters.newBuilder()
                .setPaymentMethodTokenizationType(
                    WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_NETWORK_TOKEN)
                .addParameter("publicKey", publicKey)
                .build();

        return createMaskedWalletRequest(cartItems, params);
    }

    /**
     * Creates a masked wallet request given a list of CartItems and the Stripe publishable key
     * and version.
     * @param cartItems A list of {@link CartItem}s
     * @param publishableKey The merchant's Stripe publishable key
     * @param stripeVersion The Stripe version sent with the tokenization parameters
     * @return The created masked wallet request
     */
    public static MaskedWalletRequest createStripeMaskedWalletRequest(
        List<CartItem> cartItems,
        String publishableKey,
        String stripeVersion) {
        // Only an exact placeholder value is rejected; a null key or version passes this check.
        if ("REPLACE_ME".equals(publishableKey) || "REPLACE_ME".equals(stripeVersion)) {
            throw new IllegalArgumentException(
                "Invalid Stripe configuration, see README for instructions.");
        }

        PaymentMethodTokenizationParameters params =
            PaymentMethodTokenizationParameters.newBuilder()
                .setPaymentMethodTokenizationType(
                    WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_PAYMENT_GATEWAY)
                .addParameter("gateway", "stripe")
                .addParameter("stripe:publishableKey", publishableKey)
                .addParameter("stripe:version", stripeVersion)
                .build();

        return createMaskedWalletRequest(cartItems, params);
    }

    /**
     * Helper method for creating a {@link MaskedWalletRequest} object to be used with Android Pay
     * from a list of {@link CartItem} objects.
     * @param cartItems A list of {@link CartItem} objects.
     * @param params Parameters specifying how payment token should be provided.
     * @return A {@link MaskedWalletRequest}
     */
    private static MaskedWalletRequest createMaskedWalletRequest(List<CartItem> cartItems,
        PaymentMethodTokenizationParameters params) {
        List<LineItem> lineItems = new ArrayList<LineItem>();

        // An empty cart gives no line items and a total of "0.00".
        for (CartItem cartItem : cartItems) {
            lineItems.addAll(buildLineItems(cartItem, true));
        }

        // The total is summed from the same line items placed in the cart, so the cart total
        // always equals the sum of its lines.
        String totalPrice = calculateCartTotal(lineItems);

        // force masked wallet to show full cart contents by providing them
        Cart cart = Cart.newBuilder()
            .setCurrencyCode("USD")
            .setTotalPrice(totalPrice)
            .setLineItems(lineItems)
            .build();

        // The estimated total equals the cart total, so the full request can later send the same
        // figure.
        return MaskedWalletRequest.newBuilder()
            .setMerchantName("Evroria")
            .setPhoneNumberRequired(true)
            .setShippingAddressRequired(false)
            .setCurrencyCode("USD")
            .setEstimatedTotalPrice(totalPrice)
            .setCart(cart)
            .setPaymentMethodTokenizationParameters(params)
            .build();
    }

    /**
     * Helper method for creating a {@link LineItem} based on a {@link CartItem}.
     * @param cartItem A single {@link CartItem} object to be converted to a {@link LineItem}
     * @param isEstimated Whether or not the price for the given {@link CartItem} is estimated and
     *                    may change.
     * @return A {@link List} of {@link LineItem} that is created from the given {@link CartItem}.
     */
    private static List<LineItem> buildLineItems(CartItem cartItem, boolean isEstimated) {
        // Each cart item becomes exactly one line with quantity 1, so unit price and total price
        // are the same string.
        List<LineItem> lineItems = new ArrayList<LineItem>();

        // The price value is in cents, e.g. 1099 becomes "10.99" and 500 becomes "5.00"; a null
        // value throws when unboxed.
        String price = toDollars(cartItem.getPrice().getValue());
        lineItems.add(LineItem.newBuilder()
            .setCurrencyCode("USD")
            .setDescription(cartItem.getName())
            .setQuantity("1")
            .setUnitPrice(price)
            .setTotalPrice(price)
            .build());

        return lineItems;
    }

    /**
     * Calculates the total price of a list of {@link LineItem} objects.
     * @param lineItems A {@link List} of {@link LineItem} objects.
     * @return A {@link String} containing the calculated total price to 2 decimal places
     */
    private static String calculateCartTotal(List<LineItem> lineItems) {
        BigDecimal total = BigDecimal.ZERO;
        for (LineItem lineItem : lineItems) {
            // The total price is used when present, otherwise unit price times quantity, e.g.
            // "2.50" x "3" = 7.50.
            BigDecimal subtotal = (lineItem.getTotalPrice() == null) ?
                new BigDecimal(lineItem.getUnitPrice()).multiply(new BigDecimal(lineItem
                    .getQuantity()))
                : new BigDecimal(lineItem.getTotalPrice());
            total = total.add(subtotal);
        }
        // Adding two-decimal values is exact, so rounding here only fixes the scale, e.g. 10.99 +
        // 5 = "15.99".
        return total
            .setScale(2, RoundingMode.HALF_EVEN)
            .toString();
    }

    /**
     * Creates a full wallet request given a list of CartItems.
     *
     * @param cartItems A list of {@link CartItem}s
     * @param googleTransactionId Google transaction ID of the masked wallet
     * @return The created full wallet request
     */
    public static FullWalletRequest createFullWalletRequest(
        List<CartItem> cartItems,
        String googleTransactionId) {
        // Lines are rebuilt the same way as for the masked request, so the totals match for the
        // same cart.
        List<LineItem> lineItems = new ArrayList<LineItem>();

        for (CartItem cartItem : cartItems) {
            lineItems.addAll(buildLineItems(cartItem, false));
        }

        String totalPrice = calculateCartTotal(lineItems);

        Cart cart = Cart.newBuilder()
            .setCurrencyCode("USD")
            .setTotalPrice(totalPrice)
            .setLineItems(lineItems)
            .build();

        return FullWalletRequest.newBuilder()
            .setGoogleTransactionId(googleTransactionId)
            .setCart(cart)
            .build();
    }

    /**
     * Helper method to convert price in Int format to a {@link String} value in Dollars
     * to 2 decimal places
     * @param priceInCents The price of this item in cents represented in Int
     * @return A {@link String} containing the price of this item in dollars and cents to two
     * decimals
     */
    private static String toDollars(Integer priceInCents) {
        // Dividing an integer by 100 always terminates, so divide without a scale cannot throw;
        // setScale pads 5 to "5.00".
        return new BigDecimal(priceInCents.intValue())
            .divide(CENTS_IN_DOLLAR)
            .setScale(2, RoundingMode.HALF_EVEN)
            .toString();
    }
}
