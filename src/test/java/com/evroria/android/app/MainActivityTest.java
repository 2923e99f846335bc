/*
 * Checks the main screen as Screens launches it: which Application class the runtime built, the
 * pager's page count and starting page, and the state of the two switch icons. A second test
 * recreates the activity through its controller and checks that a search typed into the new
 * instance still fills the result list.
 */
package com.evroria.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager2.widget.ViewPager2;

import com.evroria.android.app.search.DomainSearchResultArrayAdapter;
import com.github.zagum.switchicon.SwitchIconView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.StubRunner;

/**
 * The app starts as the host starts it: the real Application, then MainActivity with its two
 * pages, the search page first.
 */
@RunWith(StubRunner.class)
public class MainActivityTest {

    @After
    public void close() {
        // the activity leaves the app's bus, so none of the next tests' events reach it
        Screens.close();
    }

    @Test
    public void startsOnTheSearchPage() {
        MainActivity activity = Screens.start();

        assertTrue(RuntimeEnvironment.getApplication() instanceof com.evroria.android.Application);
        ViewPager2 pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getItemCount());
        // Of the two pages, index 1 is the one checked as the search page, so the search switch
        // must be on and the domain switch off.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(((SwitchIconView) activity.findViewById(R.id.searchSwitchIconView)).isIconEnabled());
        assertFalse(((SwitchIconView) activity.findViewById(R.id.domainSwitchIconView)).isIconEnabled());
        assertTrue(activity.findViewById(R.id.domain_search_edit_text).isShown());
    }

    @Test
    public void searchStillAnswersOnceTheScreenIsRecreated() {
        // Every lookup below goes through the instance the controller returns after recreation,
        // not the one start() gave.
        MainActivity activity = Screens.recreate(Screens.start());

        activity.<EditText>findViewById(R.id.domain_search_edit_text).setText("shop");
        activity.findViewById(R.id.domain_search_button).performClick();
        ListView list = activity.findViewById(R.id.domain_search_list_view);
        // Only the adapter's type is checked; waitFor polls for it for up to 1500 rounds of 20 ms
        // before failing.
        Screens.waitFor(() -> list.getAdapter() instanceof DomainSearchResultArrayAdapter);
    }
}
