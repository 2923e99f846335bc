/*
 * Builds an XML order request for domain registration from the stored default address and the
 * cart, and returns it as text or as single-line Base64. One shared instance holds the address and
 * the last output. Callers must set the address and run generate before reading output, because
 * generate dereferences the address and the getters read the writer that generate creates.
 * generate writes the root element and calls helpers that each open and close their own element on
 * the same serializer, so the brace blocks mirror the element nesting. Most values are fixed
 * constants; only the address fields and each cart item's name and duration come from data.
 */
package com.evroria.android.util;

import android.util.Base64;
import android.util.Xml;

import com.evroria.android.model.Address;
import com.evroria.android.model.datastore.CartItem;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public final class OrderDetailsManager {

    /**
     * The only instance, created when the class loads; the private constructor stops others being
     * made, so all callers share its address and output.
     */
    private static final OrderDetailsManager ORDERDETAILSMANAGER = new OrderDetailsManager();
    private static final String UTF_ENCODE = "UTF-8", NAMESPACE = "",
            TAG_ORDER_ITEMS_REQUEST = "OrderItemsRequest",
            ATTR_VERSION = "Version",
            ATTR_TYPE = "Type",
            ATTR_USE = "Use",
            ATTR_ADDRESS = "Address",
            TAG_ORDER_ITEMS = "OrderItems",
            TAG_ORDER_ITEM = "OrderItem",
            ATTR_PRODUCT_TYPE = "ProductType",
            ATTR_ACTION = "Action",
            ATTR_NAME = "Name",
            ATTR_DURATION = "Duration",
            ATTR_DURATION_TYPE = "DurationType",
            TAG_REGISTRANT = "Registrant",
            TAG_TECH = "Tech",
            TAG_ADMIN = "Admin",
            TAG_AUX_BILLING = "AuxBilling",
            TAG_AUTO_RENEW = "AutoRenew",
            TAG_WHOIS_GUARD = "WhoisGuard",
            ATTR_ADD_FREE = "AddFree",
            ATTR_WG_ENABLED = "WGEnabled",
            TAG_DNS = "DNS",
            ATTR_IS_CUSTOM = "IsCustom",
            TAG_HOST = "Host",
            TAG_NAMESERVERS = "Nameservers",
            TAG_NAMESERVER = "Nameserver",
            TAG_HOSTRECORDS = "HostRecords",
            TAG_EMAIL_FORWARDING = "EmailForwarding",
            ATTR_MAILBOX = "mailbox",
            TAG_FORWARD = "Forward",
            TAG_URL_FORWARDING = "UrlForwarding",
            ATTR_IS_SET_DEFAULT = "IsSetDefault",
            ATTR_AUTO_RENEW = "AutoRenew",
            TAG_DOMAIN_REGISTER_SETTINGS = "DomainRegisterSettings",
            TAG_GLOBAL_CHECKOUT_SETTINGS = "GlobalCheckoutSettings",
            TAG_ORG_NAME = "OrganizationName",
            TAG_JOB_TITLE = "JobTitle",
            TAG_FIRST_NAME = "FirstName",
            TAG_LAST_NAME = "LastName",
            TAG_ADDRESS1 = "Address1",
            TAG_ADDRESS2 = "Address2",
            TAG_CITY = "City",
            TAG_STATE_PROVINCE = "StateProvince",
            TAG_STATE_PROVINCE_CHOICE = "StateProvinceChoice",
            TAG_POSTAL_CODE = "PostalCode",
            TAG_COUNTRY = "Country",
            TAG_PHONE = "Phone",
            TAG_PHONE_EXT = "PhoneExt",
            TAG_FAX = "Fax",
            TAG_EMAIL_ADDRESS = "EmailAddress",
            TAG_CHECKOUT_SETTINGS = "CheckoutSettings",
            TAG_BILLING_ADDRESS = "BillingAddress",
            VERSION = "v1",
            VAL_TRUE = "true",
            VAL_FALSE = "false",
            VAL_GOOGLE = "http://google.com",
            VAL_URL = "URL",
            VAL_REGISTER = "Register",
            VAL_DOMAINS = "Domains",
            VAL_YEAR = "Year",
            VAL_NAME1 = "name1",
            VAL_EMAIL = "email@domain.com";
    /**
     * Null until generate first runs, so both output getters throw before then; each generate call
     * replaces it with a fresh writer.
     */
    private StringWriter outputString;
    /**
     * Written twice per request, as BillingAddress and as Registrant; generate throws
     * NullPointerException if it is still null.
     */
    private Address defaultAddress;

    public static OrderDetailsManager getManager() {
        return ORDERDETAILSMANAGER;
    }

    private OrderDetailsManager() {
    }

    public Address getDefaultAddress() {
        return defaultAddress;
    }

    public void setDefaultAddress(Address defaultAddress) {
        this.defaultAddress = defaultAddress;
    }

    public String getOutputString() {
        return this.outputString.toString();
    }

    public String getOutputEncoded() {

        // Base64.DEFAULT breaks its output into lines of 76 characters and ends it with a newline;
        // trim and the replace remove those breaks, leaving one unbroken line.
        return Base64.encodeToString(this.getOutputString().getBytes(), Base64.DEFAULT)
                .trim()
                .replaceAll("[\\t\\n\\r]", "");
    }

    public void generate () {

        XmlSerializer serializer = Xml.newSerializer();
        // A new writer on each call keeps output from earlier runs out of this one.
        outputString = new StringWriter();

        try {
            serializer.setOutput(outputString);
            // Writes the XML declaration naming UTF-8 and marking the document standalone.
            serializer.startDocument( UTF_ENCODE, true );
            serializer.startTag(NAMESPACE, TAG_ORDER_ITEMS_REQUEST);
            {
                // Attributes must follow startTag before any child element is opened, so Version
                // is written first.
                serializer.attribute( NAMESPACE, ATTR_VERSION, VERSION);
                // Under the root, BillingAddress comes first, then GlobalCheckoutSettings, then
                // OrderItems.
                address(serializer, defaultAddress, TAG_BILLING_ADDRESS);
                globalCheckoutSettings(serializer);
                orderItems(serializer);
            }
            serializer.endTag( NAMESPACE, TAG_ORDER_ITEMS_REQUEST );
            serializer.endDocument();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes fifteen fields as child elements in a fixed order under the given tag, which lets the
     * same address serve as both BillingAddress and Registrant.
     */
    private void address (XmlSerializer serializer, Address address, String tag) throws IOException {

        serializer.startTag(NAMESPACE, tag);
        {
            addressElement(serializer, address.getOrganizationName(), TAG_ORG_NAME);
            addressElement(serializer, address.getJobTitle(), TAG_JOB_TITLE);
            addressElement(serializer, address.getFirstName(), TAG_FIRST_NAME);
            addressElement(serializer, address.getLastName(), TAG_LAST_NAME);
            addressElement(serializer, address.getAddress1(), TAG_ADDRESS1);
            addressElement(serializer, address.getAddress2(), TAG_ADDRESS2);
            addressElement(serializer, address.getCity(), TAG_CITY);
            addressElement(serializer, address.getStateProvince(), TAG_STATE_PROVINCE);
            addressElement(serializer, address.getStateProvinceChoice(), TAG_STATE_PROVINCE_CHOICE);
            addressElement(serializer, address.getPostalCode(), TAG_POSTAL_CODE);
            addressElement(serializer, address.getCountry(), TAG_COUNTRY);
            addressElement(serializer, address.getPhone(), TAG_PHONE);
            addressElement(serializer, address.getEmailAddress(), TAG_EMAIL_ADDRESS);
            addressElement(serializer, address.getPhoneExt(), TAG_PHONE_EXT);
            // An empty fax is replaced by the phone number. getFax() must be non-null, unlike the
            // other fields, which pass through spaceIfNull.
            addressElement(serializer, address.getFax().equalsIgnoreCase("") ? address.getPhone() : address.getFax(), TAG_FAX);
        }
        serializer.endTag(NAMESPACE, tag);
    }

    /**
     * Writes one text-only element; a null value becomes a single space, so the element still gets
     * text content.
     */
    private void addressElement (XmlSerializer serializer, String val, String tag) throws IOException {
        serializer.startTag(NAMESPACE, tag);
        {
            serializer.text(spaceIfNull(val));
        }
        serializer.endTag(NAMESPACE, tag);
    }

    private void globalCheckoutSettings (XmlSerializer serializer) throws IOException {
        serializer.startTag(NAMESPACE, TAG_GLOBAL_CHECKOUT_SETTINGS);
        {
            serializer.startTag(NAMESPACE, TAG_DOMAIN_REGISTER_SETTINGS);
            {
                // This element is named Address, from the attribute-name constant, and wraps the
                // full Registrant contact; Tech, Admin and AuxBilling then carry only Use set to
                // Registrant, pointing to that contact instead of repeating it.
                serializer.startTag(NAMESPACE, ATTR_ADDRESS);
                {
                    address(serializer, defaultAddress, TAG_REGISTRANT);
                    singleAttributeTag (serializer, ATTR_USE, TAG_REGISTRANT, TAG_TECH);
                    singleAttributeTag (serializer, ATTR_USE, TAG_REGISTRANT, TAG_ADMIN);
                    singleAttributeTag (serializer, ATTR_USE, TAG_REGISTRANT, TAG_AUX_BILLING);
                }
                serializer.endTag(NAMESPACE, ATTR_ADDRESS);
                serializer.startTag(NAMESPACE, TAG_AUTO_RENEW);
                {
                    serializer.text(VAL_TRUE);
                }
                serializer.endTag(NAMESPACE, TAG_AUTO_RENEW);
                // WhoisGuard gets three attributes set to true and no children, so it is an empty
                // element.
                serializer.startTag(NAMESPACE, TAG_WHOIS_GUARD);
                {
                    serializer.attribute(NAMESPACE, ATTR_ADD_FREE, VAL_TRUE);
                    serializer.attribute(NAMESPACE, ATTR_WG_ENABLED, VAL_TRUE);
                    serializer.attribute(NAMESPACE, ATTR_AUTO_RENEW, VAL_TRUE);
                }
                serializer.endTag(NAMESPACE, TAG_WHOIS_GUARD);
                dnsElement(serializer);
            }
            serializer.endTag(NAMESPACE, TAG_DOMAIN_REGISTER_SETTINGS);
        }
        serializer.endTag(NAMESPACE, TAG_GLOBAL_CHECKOUT_SETTINGS);
    }

    /**
     * Writes an empty element with one attribute. The argument order is name, value, tag, so (Use,
     * Registrant, Tech) yields a Tech element with Use set to Registrant.
     */
    private void singleAttributeTag (XmlSerializer serializer, String attributeName, String attributeValue, String tagName) throws IOException {
        serializer.startTag(NAMESPACE, tagName);
        {
            serializer.attribute(NAMESPACE, attributeName, attributeValue);
        }
        serializer.endTag(NAMESPACE, tagName);
    }

    /**
     * Writes fixed DNS settings from constants: IsCustom false, one empty Nameserver, and
     * HostRecords holding one URL forwarding host and one mail forward. None of these come from
     * the address or the cart.
     */
    private void dnsElement (XmlSerializer serializer) throws IOException {
        serializer.startTag(NAMESPACE, TAG_DNS);
        {
            serializer.attribute(NAMESPACE, ATTR_IS_CUSTOM, VAL_FALSE);
            serializer.startTag(NAMESPACE, TAG_NAMESERVERS);
            {
                serializer.startTag(NAMESPACE, TAG_NAMESERVER);
                {

                }
                serializer.endTag(NAMESPACE, TAG_NAMESERVER);
            }
            serializer.endTag(NAMESPACE, TAG_NAMESERVERS);
            serializer.startTag(NAMESPACE, TAG_HOSTRECORDS);
            {
                serializer.startTag(NAMESPACE, TAG_URL_FORWARDING);
                {
                    serializer.attribute(NAMESPACE, ATTR_IS_SET_DEFAULT, VAL_FALSE);
                    serializer.startTag(NAMESPACE, TAG_HOST);
                    {
                        serializer.attribute(NAMESPACE, ATTR_TYPE, VAL_URL);
                        serializer.attribute(NAMESPACE, ATTR_ADDRESS, VAL_GOOGLE);
                    }
                    serializer.endTag(NAMESPACE, TAG_HOST);
                }
                serializer.endTag(NAMESPACE, TAG_URL_FORWARDING);
                serializer.startTag(NAMESPACE, TAG_EMAIL_FORWARDING);
                {
                    serializer.startTag(NAMESPACE, TAG_FORWARD);
                    {
                        serializer.attribute(NAMESPACE, ATTR_MAILBOX, VAL_NAME1);
                        // The forward target is written as a CDATA section after the mailbox
                        // attribute, because attributes must come before content.
                        serializer.cdsect(VAL_EMAIL);
                    }
                    serializer.endTag(NAMESPACE, TAG_FORWARD);
                }
                serializer.endTag(NAMESPACE, TAG_EMAIL_FORWARDING);
            }
            serializer.endTag(NAMESPACE, TAG_HOSTRECORDS);
        }
        serializer.endTag(NAMESPACE, TAG_DNS);
    }

    /**
     * Writes one OrderItem for each cart entry, in the order CartItem.all returns them; an empty
     * cart leaves an empty OrderItems element.
     */
    private void orderItems (XmlSerializer serializer) throws IOException {
        serializer.startTag(NAMESPACE, TAG_ORDER_ITEMS);
        {
            for (CartItem item : CartItem.all()) {
                serializer.startTag(NAMESPACE, TAG_ORDER_ITEM);
                {
                    serializer.attribute(NAMESPACE, ATTR_PRODUCT_TYPE, VAL_DOMAINS);
                    serializer.attribute(NAMESPACE, ATTR_ACTION, VAL_REGISTER);
                    serializer.attribute(NAMESPACE, ATTR_NAME, item.getDomainName());
                    // toString is called on the duration, so it must be non-null; the unit written
                    // next is Year whatever the value.
                    serializer.attribute(NAMESPACE, ATTR_DURATION, item.getDuration().toString());
                    serializer.attribute(NAMESPACE, ATTR_DURATION_TYPE, VAL_YEAR); //Hard coded
                    // Each item ends with an empty CheckoutSettings element.
                    serializer.startTag(NAMESPACE, TAG_CHECKOUT_SETTINGS);
                    {

                    }
                    serializer.endTag(NAMESPACE, TAG_CHECKOUT_SETTINGS);
                }
                serializer.endTag(NAMESPACE, TAG_ORDER_ITEM);
            }
        }
        serializer.endTag(NAMESPACE, TAG_ORDER_ITEMS);
    }

    /**
     * Returns a single space for null and the value itself otherwise.
     */
    private String spaceIfNull (String s) {
        return s != null ? s : " ";
    }

}
