/*
 * Checks that Money turns decimal text and doubles into whole cents, formats cents with two
 * decimals, and survives a Parcel inside a SearchResult.
 */
package com.evroria.android.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.StubRunner;

@RunWith(StubRunner.class)
public class MoneyTest {

    @Test
    public void decimalTextBecomesCents() {
        // "8.88" gives 888 cents, "12" gives 1200, "12.5" gives 1250, and the minus sign is kept,
        // so "-1.5" gives -150.
        assertEquals(888, new Money("8.88").getValue().intValue());
        assertEquals(1200, new Money("12").getValue().intValue());
        assertEquals(1250, new Money("12.5").getValue().intValue());
        assertEquals(-150, new Money("-1.5").getValue().intValue());
        assertEquals(0, new Money(0.0).getValue().intValue());
    }

    @Test
    public void formatsTwoDecimalsWithoutSign() {
        // 1798 cents formats as 17.98, and 5 cents keeps its leading zeros as 0.05.
        assertEquals("17.98", new Money(1798).getFormattedCurrency());
        assertEquals("0.05", new Money(5).getFormattedCurrency());
        assertEquals("0.00", new Money(0).getFormattedCurrency());
        assertEquals("-1.50", new Money(-150).getFormattedCurrency());
    }

    @Test
    public void searchResultComesBackFromAParcel() {
        SearchResult result = new SearchResult();
        result.setSubdomain("example");
        result.setZone(".com");
        result.setAvailable(true);
        result.setPrice(new Money("10.98"));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(result, 0);
        // Rewinds so the read starts at the written parcelable.
        parcel.setDataPosition(0);
        SearchResult copy = parcel.readParcelable(SearchResult.class.getClassLoader());
        // The domain is the subdomain plus the zone: "example" and ".com" give example.com.
        assertEquals("example.com", copy.getDomain());
        assertEquals(true, copy.getAvailable());
        assertEquals("10.98", copy.getPrice().getFormattedCurrency());
    }
}
