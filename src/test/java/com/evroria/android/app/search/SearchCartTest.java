/*
 * Exercises the logged-out path from domain search to cart: the search page and its saved history,
 * the more-TLDs list, the duration dialog and CartActivity. StubServer routes with the Registrar
 * and Prices handlers answer the requests. The helpers chain the way a user would: search types a
 * name and waits for statuses, and a row click opens a DurationDialog. pickYears then checks and
 * picks a length, after which CartManager holds the item that the cart bar and CartActivity
 * render. Some tests replace a StubServer route with a custom answer and restore the default
 * handler in a finally block, so later requests see the usual prices.
 */
package com.evroria.android.app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evroria.android.app.MainActivity;
import com.evroria.android.app.R;
import com.evroria.android.app.Screens;
import com.evroria.android.app.cart.CartActivity;
import com.evroria.android.app.cart.CartItemDialog;
import com.evroria.android.app.checkout.DurationDialog;
import com.evroria.android.app.checkout.DurationDialogArrayAdapter;
import com.evroria.android.model.CartItem;
import com.evroria.android.model.Price;
import com.evroria.android.model.datastore.DomainSearchHistory;
import com.evroria.android.util.CartManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubRunner;
import stubs.server.Prices;
import stubs.server.Registrar;
import stubs.server.StubServer;

/**
 * Issue 10: the search page and its history, more TLDs, the registration length and the cart,
 * logged out against the replacement servers.
 */
@RunWith(StubRunner.class)
public class SearchCartTest {

    /**
     * Hands clean-up to Screens.close after every test, whether it passed or failed.
     */
    @After
    public void close() {
        Screens.close();
    }

    @Test
    public void searchShowsRankedNamesWithAvailabilityAndPriceAndKeepsTheSearch() {
        MainActivity main = Screens.start();
        // search returns only once statuses are in, so the availability rows below are already
        // filled.
        ListView list = search(main, "Shop");

        // The exact match comes first and shows as Taken; suggested names such as getshop.com
        // follow it.
        assertEquals("shop.com", text(list, 0, R.id.domain_search_domain_name_text_view));
        assertEquals("Taken", text(list, 0, R.id.domain_search_subhead_text_view));
        assertEquals("getshop.com", text(list, 1, R.id.domain_search_domain_name_text_view));
        // then the other extensions, the cheapest available first
        assertEquals("shop.xyz", text(list, 4, R.id.domain_search_domain_name_text_view));
        // A row's price can arrive after its status, so the test polls for the text instead of
        // reading it once.
        Screens.waitFor(() -> text(list, 4, R.id.domain_search_subhead_text_view).equals("$1.98/yr"));
        // "Shop" was typed but "shop" is stored, so the history entry is lower-cased and is the
        // newest entry.
        assertEquals("shop", DomainSearchHistory.all().get(0).getDomainName());

        // a row reused for a name whose answer is not in yet shows it as being checked
        DomainSearchResultArrayAdapter shown = (DomainSearchResultArrayAdapter) list.getAdapter();
        // A separate adapter holds two rows, shop.com and shop.xyz, with a status only for
        // shop.com, so shop.xyz has no answer yet.
        DomainSearchResultArrayAdapter rows = new DomainSearchResultArrayAdapter(main);
        rows.add(shown.getItem(0));
        rows.add(shown.getItem(4));
        rows.setStatuses(new HashMap<>(Map.of("shop.com", false)));
        // Row 0's Taken view is passed as the convert view for row 1, which must replace the old
        // subhead with the checking text.
        View reused = rows.getView(1, rows.getView(0, null, list), list);
        assertEquals(main.getString(R.string.checking),
                reused.<TextView>findViewById(R.id.domain_search_subhead_text_view).getText().toString());
    }

    @Test
    public void searchWithAnEmptyFieldKeepsTheHistory() {
        new DomainSearchHistory("shop").save();
        MainActivity main = Screens.start();
        // A field of spaces only counts as an empty search.
        main.<EditText>findViewById(R.id.domain_search_edit_text).setText("   ");
        main.findViewById(R.id.domain_search_button).performClick();
        // past MainActivity's half-second delay before a search
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        ListView list = main.findViewById(R.id.domain_search_list_view);
        // The history adapter stays in place, the saved entry is kept and no status message is
        // shown.
        assertTrue(list.getAdapter() instanceof DomainSearchHistoryArrayAdapter);
        assertEquals(1, DomainSearchHistory.all().size());
        assertEquals(View.GONE, main.findViewById(R.id.domain_search_status_text_view).getVisibility());
    }

    @Test
    public void anEmptyFieldShowsPastSearchesAndARemovedOneGoes() {
        DomainSearchHistory older = new DomainSearchHistory("shop");
        // Dated a minute back so that "hello", saved just after, is newer and sits at row 0.
        older.setDate(new Date(System.currentTimeMillis() - 60_000));
        older.save();
        new DomainSearchHistory("hello").save();
        MainActivity main = Screens.start();
        ListView list = main.findViewById(R.id.domain_search_list_view);
        assertEquals(2, list.getAdapter().getCount());

        // Removes the newest entry, "hello"; both the list and the datastore must be left with
        // only "shop".
        row(list, 0).findViewById(R.id.domain_search_remove_search_button).performClick();
        Screens.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("shop", text(list, 0, R.id.domain_search_domain_name_text_view));
        assertEquals("shop", DomainSearchHistory.all().get(0).getDomainName());
        assertEquals(1, DomainSearchHistory.all().size());
    }

    @Test
    public void moreTldsListsThePriceListChecksItAndAddsWithoutWhoisGuardWhereNotAllowed() {
        MainActivity main = Screens.start();
        search(main, "shop");
        main.findViewById(R.id.domain_search_more_tlds_button).performClick();
        MoreTldsActivity more = Screens.next(main, MoreTldsActivity.class);
        // The name is passed with a trailing dot so that a TLD can be appended, for example
        // "shop." plus "ca" gives "shop.ca".
        assertEquals("shop.", more.getIntent().getStringExtra("com.evroria.extra.domain_name_search"));
        // The search's status map goes along too; false for shop.com matches the Taken shown on
        // the search page.
        assertEquals(false, ((HashMap<?, ?>) more.getIntent()
                .getSerializableExtra("com.evroria.extra.domain_name_result_hash")).get("shop.com"));

        // the price list less the grid's TLDs, in order, under the grid (the list's header)
        ListView list = more.findViewById(R.id.more_tlds_list_view);
        // The count of 13 includes the header row as well as the price-list TLDs.
        Screens.waitFor(() -> list.getAdapter().getCount() == 13);
        // Position 0 is the header, so biz is position 1 and ca is position 2.
        assertEquals("biz", list.getAdapter().getItem(1));
        assertEquals("ca", list.getAdapter().getItem(2));
        list.performItemClick(null, 0, 0); // the header row outside the grid opens nothing
        assertNull(shown(more, DurationDialog.class));
        // names the search did not rank are asked of the status service
        MoreTldsArrayAdapter rows = (MoreTldsArrayAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Polls until the status answers for both names have been stored.
        Screens.waitFor(() -> rows.getStatuses().containsKey("shop.ca") && rows.getStatuses().containsKey("shop.net"));
        // true marks shop.ca as available.
        assertTrue(rows.getStatuses().get("shop.ca"));

        // .ca allows no WhoisGuard, so the cart line goes without it
        list.performItemClick(null, 2, 2);
        // Four lengths are offered; row 3, the last one, is one year at $12.98.
        pickYears(more, 4, 3, "1 year", "$12.98");
        Screens.waitFor(() -> CartManager.getManager().domainInCart("shop.ca"));
        assertFalse(CartManager.getManager().getCartItems().get(0).getWhoisGuard());

        // a row that showed the spinner, reused for the name now in the cart, shows the cart icon
        View spinning = new MoreTldsArrayAdapter(more, R.layout.more_tlds_list_view_item, "shop.",
                new ArrayList<>(List.of("ca"))).getView(0, null, list);
        // Position 1 of the wrapped adapter is ca (list position 2 less the header), which is now
        // in the cart.
        View inCart = rows.getView(1, spinning, list);
        assertEquals(View.GONE, inCart.findViewById(R.id.more_tlds_progress_bar).getVisibility());
        assertEquals(View.VISIBLE, inCart.findViewById(R.id.more_tlds_icon_list_item_view).getVisibility());
    }

    @Test
    public void theYearsAddedAreThePickedRowsWhateverLengthsTheZoneLists() {
        MainActivity main = Screens.start();
        // The search runs before the route below is set, so only the later .com price request gets
        // the shortened list.
        ListView results = search(main, "hello");
        // the registrar lists .com without a ten-year price
        StubServer.route("api.service.example", exchange -> {
            // Only the .com register-price request gets the custom answer; every other request
            // goes on to Registrar.handle.
            if (exchange.getRequestURI().getPath().endsWith("/prices/register/com"))
                StubServer.send(exchange, 200, "application/json",
                        "{\"prices\":{\"com\":{\"1\":\"10.98\",\"3\":\"10.98\",\"5\":\"10.98\"}}}");
            else
                Registrar.handle(exchange);
        });
        try {
            results.performItemClick(null, 0, 0);
            // With only 5, 3 and 1 years there are three rows and one year is at position 2, so
            // the cart must take its length from the picked row.
            pickYears(main, 3, 2, "1 year", "$10.98");
            Screens.waitFor(() -> CartManager.getManager().domainInCart("hello.com"));
        } finally {
            // Restored in finally so that a failed step does not leave later requests on the short
            // list.
            StubServer.route("api.service.example", Registrar::handle);
        }
        assertEquals(1, years("hello.com"));

        // the price list with another field before the prices; .com.au has 10, 5, 3, 2 and 1 years
        StubServer.route("api.example", exchange -> StubServer.send(exchange, 200, "application/json",
                "{\"currency\":\"USD\",\"prices\":{\"biz\":{\"1\":\"14.98\"},\"com.au\":{\"1\":\"12.98\"}}}"));
        // Declared before the try so the route can be restored in finally while the values are
        // still used afterwards.
        MoreTldsActivity more;
        ListView list;
        try {
            main.findViewById(R.id.domain_search_more_tlds_button).performClick();
            more = Screens.next(main, MoreTldsActivity.class);
            list = more.findViewById(R.id.more_tlds_list_view);
            // Three rows: the header, biz and com.au.
            Screens.waitFor(() -> list.getAdapter().getCount() == 3);
        } finally {
            StubServer.route("api.example", Prices::handle);
        }
        MoreTldsArrayAdapter rows = (MoreTldsArrayAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Waits for hello.com.au's status before its row is clicked.
        Screens.waitFor(() -> rows.getStatuses().containsKey("hello.com.au"));
        list.performItemClick(null, 2, 2);
        // Five lengths here (10, 5, 3, 2, 1), so one year is at position 4.
        pickYears(more, 5, 4, "1 year", "$12.98");
        Screens.waitFor(() -> CartManager.getManager().domainInCart("hello.com.au"));
        assertEquals(1, years("hello.com.au"));
    }

    @Test
    public void choosingALengthPutsTheNameInTheCartAndTheCartBarFollows() {
        MainActivity main = Screens.start();
        addToCart(main);

        CartItem item = CartManager.getManager().getCartItems().get(0);
        assertEquals("hello.com", item.getName());
        assertEquals(5, (int) item.getDuration());
        // WhoisGuard stays on for .com, unlike .ca in the more-TLDs test.
        assertTrue(item.getWhoisGuard());
        View cartBar = main.findViewById(R.id.domain_search_cart_layout);
        // The cart bar appears once CartManager holds an item.
        assertEquals(View.VISIBLE, cartBar.getVisibility());
        // 5 x 10.98 and 5 x 0.18 ICANN fee
        assertEquals("1 domain for $55.80", main.<TextView>findViewById(R.id.domain_search_cart_text_view).getText().toString());
    }

    @Test
    public void theCartChangesYearsWhoisGuardAndCouponAndRemovesAnItem() {
        MainActivity main = Screens.start();
        addToCart(main);
        // Clicking the cart bar opens CartActivity.
        main.findViewById(R.id.domain_search_cart_layout).performClick();
        CartActivity cart = Screens.next(main, CartActivity.class);
        ListView list = cart.findViewById(R.id.cart_list_view);
        assertEquals("hello.com", text(list, 0, R.id.cart_item_domain_name_text_view));
        // The line shows the registration price alone, 5 x 10.98 = 54.90, without the ICANN fee
        // that the bar includes.
        assertEquals("$54.90", text(list, 0, R.id.cart_item_reg_price_text_view));

        // Option 0 reopens the duration dialog for the item.
        cartOption(cart, list, 0);
        // Row 2 of four is 3 years, and 3 x 10.98 = 32.94.
        pickYears(cart, 4, 2, "3 years", "$32.94");
        Screens.waitFor(() -> text(list, 0, R.id.cart_item_registered_for_year_text_view).equals("3 years"));
        // 32.94 plus an ICANN fee of 3 x 0.18 = 0.54 gives a total of 33.48.
        assertEquals("$33.48", footer(list, R.id.cart_footer_total_text_view));

        // Option 1 switches WhoisGuard off for the item.
        cartOption(cart, list, 1);
        Screens.waitFor(() -> text(list, 0, R.id.cart_item_whois_text_view).equals("Off"));

        // a coupon the server refuses is dropped; one it takes lowers the prices
        enterCoupon(list, "nosuch");
        // A refused coupon leaves hasCoupon false, and the total stays at 33.48.
        Screens.waitFor(() -> !CartManager.getManager().hasCoupon());
        assertEquals("$33.48", footer(list, R.id.cart_footer_total_text_view));
        enterCoupon(list, "save10");
        // 3 x 9.88 (10.98 less 10%) and 3 x 0.18
        Screens.waitFor(() -> footer(list, R.id.cart_footer_total_text_view).equals("$30.18"));
        // The discount lowers only the registration part; the ICANN fee stays at 0.54.
        assertEquals("Subtotal: $29.64", footer(list, R.id.cart_footer_subtotal_text_view));
        assertEquals("ICANN fee: $0.54", footer(list, R.id.cart_footer_icann_fee_total_text_view));
        assertEquals("$29.64", text(list, 0, R.id.cart_item_reg_price_text_view));
        assertEquals("1 domain for $30.18",
                cart.<TextView>findViewById(R.id.header_action_bar_subtitle_text_view).getText().toString());

        // Option 2 removes the item, and the empty-cart message then shows.
        cartOption(cart, list, 2);
        Screens.waitFor(() -> CartManager.getManager().getCartItems().isEmpty());
        assertEquals(View.VISIBLE, cart.findViewById(R.id.cart_empty_text_view).getVisibility());
    }

    /** Types the name, searches, and waits until every row's availability is in. */
    private static ListView search(MainActivity main, String name) {
        main.<EditText>findViewById(R.id.domain_search_edit_text).setText(name);
        main.findViewById(R.id.domain_search_button).performClick();
        ListView list = main.findViewById(R.id.domain_search_list_view);
        // Returns once the list uses DomainSearchResultArrayAdapter and its status map holds at
        // least one entry.
        Screens.waitFor(() -> list.getAdapter() instanceof DomainSearchResultArrayAdapter
                && !((DomainSearchResultArrayAdapter) list.getAdapter()).getStatuses().isEmpty());
        return list;
    }

    /** Puts hello.com, the exact match, in the cart for 5 years from the search page. */
    private static void addToCart(MainActivity main) {
        ListView list = search(main, "hello");
        // Position 0 is hello.com, the exact match, and clicking it opens the duration dialog.
        list.performItemClick(null, 0, 0);
        // Of the four lengths, row 1 is five years: 5 x 10.98 = 54.90.
        pickYears(main, 4, 1, "5 years", "$54.90");
        Screens.waitFor(() -> CartManager.getManager().domainInCart("hello.com"));
    }

    /** Waits for the duration dialog's prices (10, 5, 3 and 1 years for most TLDs), checks a row, and picks it. */
    private static void pickYears(FragmentActivity activity, int rows, int position, String years, String price) {
        // The dialog counts as ready only once it is attached, its view exists and its first row
        // has a price instead of a loading placeholder.
        Screens.waitFor(() -> {
            DurationDialog dialog = shown(activity, DurationDialog.class);
            return dialog != null && dialog.getView() != null && ((Price) durations(dialog).getAdapter().getItem(0)).getPrice() != null;
        });
        ListView durations = durations(shown(activity, DurationDialog.class));
        // The row count is checked first, so a wrong set of lengths fails here rather than on a
        // label.
        assertEquals(rows, durations.getAdapter().getCount());
        assertEquals(years, text(durations, position, R.id.duration_dialog_duration_text_view));
        assertEquals(price, text(durations, position, R.id.duration_dialog_total_text_view));
        // a row that showed "Loading..." shows the total once reused for a price
        View loading = new DurationDialogArrayAdapter(activity, R.layout.duration_dialog_list_item,
                List.of(new Price())).getView(0, null, durations);
        assertEquals(View.VISIBLE, durations.getAdapter().getView(position, loading, durations)
                .findViewById(R.id.duration_dialog_total_text_view).getVisibility());
        // Callers then wait for CartManager to hold the name, since the pick adds it.
        durations.performItemClick(null, position, position);
    }

    /**
     * Returns the registered years for the domain, or 0 when it is not in the cart.
     */
    private static int years(String domain) {
        for (CartItem item : CartManager.getManager().getCartItems())
            if (item.getName().equals(domain))
                return item.getDuration();
        return 0;
    }

    private static void enterCoupon(ListView list, String code) {
        // With one item in the cart, position 1 is the footer row that holds the coupon button.
        row(list, 1).findViewById(R.id.cart_footer_coupon_button).performClick();
        // The coupon prompt is the newest AlertDialog, and its view is the EditText for the code.
        AlertDialog coupon = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(coupon).getView()).setText(code);
        coupon.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through the looper
    }

    private static void cartOption(CartActivity cart, ListView list, int option) {
        // Position 0 is the single cart item; its dialog lists the options by index.
        list.performItemClick(null, 0, 0);
        Screens.waitFor(() -> shown(cart, CartItemDialog.class) != null);
        ListView options = shown(cart, CartItemDialog.class).requireView().findViewById(R.id.cart_item_dialog_list_view);
        options.performItemClick(null, option, option);
    }

    private static ListView durations(DurationDialog dialog) {
        return dialog.requireView().findViewById(R.id.duration_dialog_duration_list_view);
    }

    /**
     * Returns the first fragment of the type that is not being removed, so a dialog that is
     * closing does not match; returns null when there is none.
     */
    private static <T extends DialogFragment> T shown(FragmentActivity activity, Class<T> type) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments)
            if (type.isInstance(fragment) && !fragment.isRemoving())
                return type.cast(fragment);
        return null;
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view with no convert view, so the text reflects the adapter's current
        // data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(ListView list, int position, int id) {
        return row(list, position).<TextView>findViewById(id).getText().toString();
    }

    private static String footer(ListView list, int id) {
        ListAdapter adapter = list.getAdapter();
        // The footer is the last row, after every item row.
        return row(list, adapter.getCount() - 1).<TextView>findViewById(id).getText().toString();
    }
}
