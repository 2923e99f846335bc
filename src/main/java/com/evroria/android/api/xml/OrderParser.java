/*
 * Builds one Order from an order preview response. The OrdersPreviewResult start tag supplies the
 * total, item count and promotion code, and each OrderItem start tag adds a new OrderItem to the
 * order's item list. All values come from attributes on start tags, so end tags only feed error
 * collection in the parent. The Order is created in the constructor, so getOrder never returns
 * null, and a reused parser keeps adding items to the same order.
 */
package com.evroria.android.api.xml;

import com.evroria.android.model.Money;
import com.evroria.android.model.Order;
import com.evroria.android.model.OrderItem;

import java.util.Map;

public class OrderParser extends ErrorParser {

    private static final String TAG_ORDER_PREVIEW_RESULT = "OrdersPreviewResult";
    private static final String TAG_ORDER_ITEM = "OrderItem";
    private static final String NAME = "Name";
    private static final String DURATION = "Duration";
    private static final String DURATION_TYPE = "DurationType";
    private static final String TOTAL_AMOUNT = "TotalAmount";
    private static final String SUBTOTAL = "SubTotal";
    private static final String ITEM_COUNT = "TotalItem";
    private static final String PROMO_CODE = "PromotionCode";
    private static final String ADDITIONAL_COST = "IncludedAdditionalCost";

    private Order order;

    public OrderParser() {
        order = new Order();
    }

    @Override
    public void parseStartTag(String tagName, Map<String, String> attrs, String currentValue) {
        super.parseStartTag(tagName, attrs, currentValue);

        if (tagName.equalsIgnoreCase(TAG_ORDER_PREVIEW_RESULT)) {

            // Missing attributes are skipped, but an empty one is passed on, so TotalItem="" would
            // make Integer.valueOf throw NumberFormatException.
            if (attrs.get(TOTAL_AMOUNT) != null) {
                order.setTotalAmount(new Money(attrs.get(TOTAL_AMOUNT)));
            }
            if (attrs.get(ITEM_COUNT) != null) {
                order.setCount(Integer.valueOf(attrs.get(ITEM_COUNT)));
            }
            if (attrs.get(PROMO_CODE) != null) {
                order.setPromotionCode(attrs.get(PROMO_CODE));
            }
        }

        // Checked separately from the result tag, so OrderItem elements are picked up wherever
        // they appear in the document.
        if (tagName.equalsIgnoreCase(TAG_ORDER_ITEM)) {
            OrderItem orderItem = new OrderItem();

            if (attrs.get(NAME) != null) {
                orderItem.setName(attrs.get(NAME));
            }
            if (attrs.get(DURATION) != null) {
                orderItem.setDuration(Integer.valueOf(attrs.get(DURATION)));
            }
            if (attrs.get(DURATION_TYPE) != null) {
                orderItem.setDurationType(attrs.get(DURATION_TYPE));
            }
            if (attrs.get(SUBTOTAL) != null) {
                orderItem.setSubtotal(new Money(attrs.get(SUBTOTAL)));
            }
            if (attrs.get(ADDITIONAL_COST) != null) {
                orderItem.setAdditionalCost(new Money(attrs.get(ADDITIONAL_COST)));
            }

            // Attributes missing from the tag leave the matching OrderItem fields unset before the
            // item is appended.
            order.getOrderItemList().add(orderItem);
        }
    }

    @Override
    public void parseEndTag(String tagName, Map<String, String> attrs, String currentValue) {
        super.parseEndTag(tagName, attrs, currentValue);
    }

    public Order getOrder() {
        return order;
    }
}
