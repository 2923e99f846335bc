/*
 * Unit tests that feed fixed JSON, XML and Gson input to the response parsers and model classes,
 * then check the values the screens read. Each test builds its own parser, calls parseResponse or
 * parseStringResponse, and asserts on the getters, so no network or shared state is involved. They
 * run with StubRunner; the Parcel round trip in the first test needs Android classes at run time.
 */
package com.evroria.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.brimezo.api.Rank;
import com.brimezo.api.RankResults;
import com.evroria.android.api.json.AddressListParser;
import com.evroria.android.api.json.DomainDnsParser;
import com.evroria.android.api.json.DomainParser;
import com.evroria.android.api.json.ErrorParser;
import com.evroria.android.api.json.LoginResponseParser;
import com.evroria.android.api.json.TransferParser;
import com.evroria.android.api.json.UserInfoResponseParser;
import com.evroria.android.api.xml.AddressInfoParser;
import com.evroria.android.api.xml.DomainDnsGetListParser;
import com.evroria.android.model.Domain;
import com.evroria.android.model.DomainDns;
import com.evroria.android.model.User;
import com.google.gson.Gson;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.StubRunner;

@RunWith(StubRunner.class)
public class JsonParsersTest {

    @Test
    public void domainFlagsAndDatesReachTheScreensNames() throws Exception {
        DomainParser parser = new DomainParser();
        // Flags arrive as 0 or 1 and dates as MM/dd/yyyy strings; the assertions below expect
        // booleans and parsed Dates.
        parser.parseResponse(new JSONObject("{\"id\": \"42\", \"domain\": \"example.com\", \"expired\": 0,"
                + " \"locked\": 1, \"auto_renew\": 1, \"whois_guard\": 1, \"created\": \"01/15/2020\","
                + " \"expires\": \"01/15/2030\"}"));
        Domain domain = parser.getDomain();

        // A domain parsed from this answer is expected to have type 0, while the pending transfer
        // below expects 1.
        assertEquals(0, domain.getType().intValue());
        assertTrue(domain.getRegistrarLock());
        assertTrue(domain.getHasWhoisGuard());
        assertTrue(domain.getAutoRenew());
        assertFalse(domain.getIsExpired());
        // A fixed pattern with Locale.US keeps the check independent of the device locale;
        // 01/15/2030 must read as month 01, day 15.
        assertEquals("2030-01-15", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(domain.getExpiresDate()));

        // the domain travels to the detail screen in an Intent
        Parcel parcel = Parcel.obtain();
        domain.writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0 before reading, or createFromParcel would start
        // after the written data.
        parcel.setDataPosition(0);
        Domain copy = Domain.CREATOR.createFromParcel(parcel);
        // The id, sent as the string "42", is expected back as the integer 42 after the round
        // trip.
        assertEquals(42, copy.getId().intValue());
        assertEquals("example.com", copy.getName());
        assertTrue(copy.getRegistrarLock());
        assertEquals(domain.getExpiresDate(), copy.getExpiresDate());
    }

    @Test
    public void expiresInIsoFormAndUnreadableForm() {
        Domain domain = new Domain();
        // The ISO timestamp is expected to give 3 February 2031, and an unreadable value such as
        // "soon" to leave the date null rather than throw.
        domain.setExpires("2031-02-03T10:00:00Z");
        assertEquals("2031-02-03", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(domain.getExpiresDate()));
        domain.setExpires("soon");
        assertNull(domain.getExpiresDate());
    }

    @Test
    public void finishedTransfersAreLeftOut() throws Exception {
        TransferParser parser = new TransferParser();
        // Four transfers go in: one pending, one "Completed" and one "CANCELLED" in differing
        // case, and one with no status at all.
        parser.parseResponse(new JSONObject("{\"transfers\": ["
                + "{\"id\": \"1\", \"domain\": \"a.com\", \"status\": \"PENDING\", \"description\": \"Waiting\"},"
                + "{\"id\": \"2\", \"domain\": \"b.com\", \"status\": \"Completed\"},"
                + "{\"id\": \"3\", \"domain\": \"c.com\", \"status\": \"CANCELLED\"},"
                + "{\"id\": \"4\", \"domain\": \"d.com\"}]}"));

        // Only two remain, so completed and cancelled entries must be dropped whatever their case,
        // a missing status must be kept, and the input order must hold.
        assertEquals(2, parser.getTransferList().size());
        assertEquals("a.com", parser.getTransferList().get(0).getName());
        assertEquals(1, parser.getTransferList().get(0).getType().intValue());
        assertEquals("d.com", parser.getTransferList().get(1).getName());
    }

    @Test
    public void dnsRecordsAndMissingLists() throws Exception {
        DomainDnsParser parser = new DomainDnsParser();
        parser.parseResponse(new JSONObject("{\"domain\": \"example.com\", \"custom_dns\": true,"
                + " \"nameservers\": [\"ns1.example.net\", \"ns2.example.net\"],"
                + " \"host_records\": [{\"id\": \"7\", \"name\": \"@\", \"type\": \"MX\", \"value\": \"mail.example.com\","
                + " \"mx_pref\": 20, \"ttl\": 1800}, {\"id\": \"8\", \"name\": \"www\", \"type\": \"A\","
                + " \"value\": \"192.0.2.1\", \"ttl\": 600}]}"));
        DomainDns dns = parser.getDomainDns();

        assertTrue(dns.getCustomDns());
        assertEquals(2, dns.getNameservers().size());
        // An mx_pref of 20 is expected as the string "20", while ttl stays an Integer.
        assertEquals("20", dns.getHosts().get(0).getMxpref());
        assertEquals(1800, dns.getHosts().get(0).getTtl().intValue());
        // the host editor sends the preference back as a number, also for records without one
        assertEquals(10, Integer.valueOf(dns.getHosts().get(1).getMxpref()).intValue());

        // The parser is reused with an answer that lacks host_records and nameservers; the getters
        // must give empty lists, not null or the previous answer's records.
        parser.parseResponse(new JSONObject("{\"domain\": \"example.org\", \"custom_dns\": false}"));
        assertTrue(parser.getDomainDns().getHosts().isEmpty());
        assertTrue(parser.getDomainDns().getNameservers().isEmpty());
    }

    @Test
    public void userBalanceAmountsAreMoney() throws Exception {
        UserInfoResponseParser parser = new UserInfoResponseParser();
        // withdrawable_amount is a number while the other amounts are strings; the parser is
        // expected to accept both.
        parser.parseResponse(new JSONObject("{\"id\": 5, \"username\": \"jdoe\", \"balance\": {\"currency\": \"USD\","
                + " \"available_balance\": \"120.50\", \"account_balance\": \"130.50\", \"earned_amount\": \"0\","
                + " \"withdrawable_amount\": 10}, \"profile_address\": {\"id\": \"0\", \"first_name\": \"John\"}}"));
        User user = parser.getUser();

        assertEquals("jdoe", user.getUserName());
        assertEquals("USD", user.getBalance().getCurrency());
        // The formatted available balance keeps both decimals, "120.50".
        assertEquals("120.50", user.getBalance().getAvailableBalance().getFormattedCurrency());
        // The profile address, even with id "0", is expected as the user's default address.
        assertEquals("John", user.getDefaultAddress().getFirstName());
    }

    @Test
    public void errorsAndTokens() throws Exception {
        ErrorParser errors = new ErrorParser();
        errors.parseResponse(new JSONObject("{\"error\": \"Invalid request\", \"errors\": ["
                + "{\"error_code\": \"4023103\", \"error_message\": \"Username taken\"}]}"));
        // The code string of the first errors entry is expected as the Integer 4023103.
        assertEquals(4023103, errors.getFirstErrorCode().intValue());
        // The top-level error and each listed message are expected joined by a newline.
        assertEquals("Invalid request\nUsername taken", errors.getErrorResponseMessages());

        LoginResponseParser login = new LoginResponseParser();
        // Response headers are parsed too; the x-ncpl-auth value is expected on the token beside
        // the access and refresh tokens from the body.
        login.parseResponse(new JSONObject("{\"access_token\": \"a1\", \"expires_in\": \"01/01/2099 00:00:00\","
                + " \"refresh_token\": \"r1\"}"), new Header[]{new BasicHeader("x-ncpl-auth", "n1")});
        assertEquals("a1", login.getoAuthAccessToken().getAccessToken());
        assertEquals("r1", login.getoAuthAccessToken().getRefreshToken());
        assertEquals("n1", login.getoAuthAccessToken().getXNcplAuth());
    }

    @Test
    public void searchAnswerPicksAndRanks() {
        // Parsed directly with Gson; the two ranks name the same domain, but only the first has a
        // status block.
        RankResults results = new Gson().fromJson("{\"type\": \"success\", \"picks\": [{\"type\": \"domain\","
                + " \"domain\": \"shop.com\", \"aftermarket\": {\"type\": \"none\"}}], \"ranks\": ["
                + "{\"domain\": \"shop.net\", \"status\": {\"name\": \"shop.net\", \"available\": true}},"
                + " {\"domain\": \"shop.net\"}]}", RankResults.class);

        // an aftermarket entry without a domain leaves the pick's own name
        assertEquals("shop.com", results.getPicks().get(0).getDomainName());
        // equal ranks are one entry in a set
        assertEquals(results.getRanks().get(0), results.getRanks().get(1));
        // The equality and the one-element set mean Rank equals and hashCode are expected to
        // ignore the status block.
        assertEquals(1, new HashSet<Rank>(results.getRanks()).size());
    }

    @Test
    public void addressesAndXmlAnswers() throws Exception {
        // With true passed, the invalid "Draft" entry is expected to be left out, keeping only
        // "Home".
        AddressListParser addresses = new AddressListParser(true);
        addresses.parseResponse(new JSONObject("{\"addresses\": [{\"id\": \"1\", \"address_name\": \"Home\","
                + " \"valid\": true}, {\"id\": \"2\", \"address_name\": \"Draft\", \"valid\": false}]}"));
        assertEquals(1, addresses.getAddressItemList().size());
        assertEquals("Home", addresses.getAddressItemList().get(0).getAddressName());

        DomainDnsGetListParser dns = new DomainDnsGetListParser();
        // An IsUsingOurDNS of "true" is expected to mean no custom DNS, so the flag comes out
        // reversed.
        dns.parseStringResponse("<ApiResponse><CommandResponse><DomainDNSGetListResult Domain=\"example.com\""
                + " IsUsingOurDNS=\"true\"><Nameserver>dns1.registrar.example</Nameserver></DomainDNSGetListResult>"
                + "</CommandResponse></ApiResponse>");
        assertFalse(dns.getDomainDns().getCustomDns());

        AddressInfoParser address = new AddressInfoParser();
        // An empty Address2 element is expected as an empty string, not null.
        address.parseStringResponse("<ApiResponse><CommandResponse><GetAddressInfoResult><Address1>1 Main St</Address1>"
                + "<Address2></Address2><City>Springfield</City></GetAddressInfoResult></CommandResponse></ApiResponse>");
        assertEquals("1 Main St", address.getAddress().getAddress1());
        assertEquals("", address.getAddress().getAddress2());
    }
}
