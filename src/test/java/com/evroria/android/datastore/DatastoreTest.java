/*
 * Checks the ActiveAndroid models against the SQLite datastore under StubRunner. It covers search
 * history order, lookup and deletion, the TLD price cache that TldCache fills from the price
 * service, and Price rows linked to a Product and selected by category and duration. It also
 * covers a Price array through a Parcel and the unique tld column of DomainSearchResult. The cache
 * tests call TldCache.updateCache and then poll TldPrice.tldInCache, since the cache fills after
 * the call returns. One test replaces the price route on StubServer and restores Prices.handle in
 * finally.
 */
package com.evroria.android.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteConstraintException;
import android.os.Parcel;

import com.activeandroid.query.Select;
import com.evroria.android.model.Money;
import com.evroria.android.model.datastore.DomainSearchHistory;
import com.evroria.android.model.datastore.DomainSearchResult;
import com.evroria.android.model.datastore.Price;
import com.evroria.android.model.datastore.Product;
import com.evroria.android.model.datastore.TldPrice;
import com.evroria.android.util.TldCache;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.StubRunner;
import stubs.server.Prices;
import stubs.server.StubServer;

@RunWith(StubRunner.class)
public class DatastoreTest {

    @Test
    public void searchHistoryIsSavedListedNewestFirstAndDeleted() {
        DomainSearchHistory older = new DomainSearchHistory("older.com");
        // A minute earlier, so newer.com sorts first.
        older.setDate(new Date(System.currentTimeMillis() - 60000));
        older.save();
        DomainSearchHistory newer = new DomainSearchHistory("newer.com");
        newer.save();

        List<DomainSearchHistory> all = DomainSearchHistory.all();
        assertEquals(2, all.size());
        assertEquals("newer.com", all.get(0).getDomainName());
        // The stored date comes back unchanged after a save and a load.
        assertEquals(older.getDate(), all.get(1).getDate());
        // Looks up the row by the id that save assigned.
        assertEquals("older.com", DomainSearchHistory.findSearchHistoryById(older.getId()).getDomainName());

        // a name with a quote is a value, not SQL
        assertNull(DomainSearchHistory.findSearchHistoryByDomainName("x' OR '1'='1"));
        // Finds the row by name and deletes only that one.
        DomainSearchHistory.findSearchHistoryByDomainName("newer.com").delete();
        assertEquals(1, DomainSearchHistory.all().size());
        DomainSearchHistory.deleteAll();
        assertTrue(DomainSearchHistory.all().isEmpty());
    }

    @Test
    public void priceListIsCachedWithOneEntryPerTld() throws Exception {
        TldCache.updateCache(RuntimeEnvironment.getApplication());
        // Polls for up to 500 x 20 ms, which is 10 seconds.
        for (int i = 0; i < 500 && TldPrice.tldInCache("com") == null; i++) {
            Thread.sleep(20);
        }

        TldPrice com = TldPrice.tldInCache("com");
        assertEquals("10.98", com.getPrice());
        // The cached entry is the one-year price.
        assertEquals(1, com.getDuration().intValue());
        // A direct query confirms that only one row exists for com.
        assertEquals(1, new Select().from(TldPrice.class).where("tld = ?", "com").execute().size());
        assertEquals("7.48", TldPrice.tldInCache("co.uk").getPrice());

        // signing out empties the cache
        TldPrice.deleteAll();
        assertNull(TldPrice.tldInCache("com"));
    }

    @Test
    public void priceListWithAnotherKeyIsStillCached() throws Exception {
        // The answer puts a currency field before the prices and lists a TLD, shop, that the
        // default list lacks.
        StubServer.route("production.api.example", exchange -> StubServer.send(exchange, 200, "application/json",
                "{\"currency\": \"USD\", \"prices\": {\"shop\": {\"1\": \"9.98\"}}}"));
        try {
            TldCache.updateCache(RuntimeEnvironment.getApplication());
            // Polls for up to 250 x 20 ms, which is 5 seconds.
            for (int i = 0; i < 250 && TldPrice.tldInCache("shop") == null; i++) {
                Thread.sleep(20);
            }
            assertEquals("9.98", TldPrice.tldInCache("shop").getPrice());
        } finally {
            // Restored in finally so that later tests get the default price list.
            StubServer.route("production.api.example", Prices::handle);
        }
    }

    @Test
    public void pricesJoinTheirProductThroughTheSerializers() {
        Product product = new Product();
        product.setName("com");
        product.save();
        // Years 1 and 2 are REGISTER prices of 888 and 1776 cents; year 3 is a RENEW price of
        // 2664.
        for (int years = 1; years <= 3; years++) {
            Price price = new Price();
            price.setProduct(product);
            price.setDuration(years);
            price.setPrice(new Money(888 * years));
            price.setPriceCategory(years == 3 ? Price.PriceCategory.RENEW : Price.PriceCategory.REGISTER);
            price.save();
        }

        // Only the two REGISTER rows match. The second is the two-year price, and its Product link
        // is read back through the serializers.
        List<Price> register = Price.selectPricesForProduct("com", Price.PriceCategory.REGISTER);
        assertEquals(2, register.size());
        assertEquals(1776, register.get(1).getPrice().getValue().intValue());
        assertEquals(Price.PriceCategory.REGISTER, register.get(1).getPriceCategory());
        assertEquals(product.getId(), register.get(1).getProduct().getId());
        // No coupon price was set, so it reads back as null.
        assertNull(register.get(1).getCouponPrice());
        // Adding duration 2 narrows the result to one row.
        assertEquals(1, Price.selectPricesForProduct("com", 2, Price.PriceCategory.REGISTER).size());
    }

    @Test
    public void pricesComeBackFromAParcelAsAnArray() {
        Product product = new Product();
        product.setName("net");
        product.save();
        Price price = new Price();
        price.setProduct(product);
        price.setDuration(1);
        price.setDurationType(Price.DURATION_TYPE_YEAR);
        price.setPrice(new Money(1298));
        price.setRegularPrice(new Money(1298));
        price.setYourPrice(new Money(1298));
        price.setCouponPrice(new Money(0));
        price.setCurrency("USD");
        price.setPriceCategory(Price.PriceCategory.RENEW);

        Parcel parcel = Parcel.obtain();
        // Both slots hold the same Price, written as a typed array with flags 0.
        parcel.writeTypedArray(new Price[] {price, price}, 0);
        // Rewinds to the start so that createTypedArray reads what was just written.
        parcel.setDataPosition(0);
        Price[] copy = parcel.createTypedArray(Price.CREATOR);
        assertEquals(2, copy.length);
        assertEquals(Price.PriceCategory.RENEW, copy[1].getPriceCategory());
        assertEquals(product.getId(), copy[1].getProduct().getId());
    }

    @Test
    public void searchResultKeepsOneRowPerTld() {
        DomainSearchResult com = new DomainSearchResult();
        com.setDomainName("example.com");
        com.setTld("com");
        com.setCategory(DomainSearchResult.DomainSearchCategory.GTLD);
        // Marked in progress so that findInProgressDomains returns it.
        com.setInProgress(true);
        com.save();

        // Same tld, com, with a different name.
        DomainSearchResult again = new DomainSearchResult();
        again.setDomainName("other.com");
        again.setTld("com");
        try {
            again.save();
            fail("a second row for .com was saved");
        } catch (SQLiteConstraintException expected) {
            // the unique tld column refuses it
        }

        DomainSearchResult found = DomainSearchResult.findByTld("com");
        assertEquals("example.com", found.getDomainName());
        assertEquals(DomainSearchResult.DomainSearchCategory.GTLD, found.getCategory());
        // Only the first row was saved and marked in progress, so exactly one comes back.
        assertEquals(1, DomainSearchResult.findInProgressDomains(5).size());
    }
}
