package com.evroria.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.viewpager2.widget.ViewPager2;

import com.github.zagum.switchicon.SwitchIconView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.StubRunner;

/**
 * The app starts as the host starts it: the real Application, then MainActivity with its two
 * pages, the search page first.
 */
@RunWith(StubRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheSearchPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(RuntimeEnvironment.getApplication() instanceof com.evroria.android.Application);
        ViewPager2 pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getItemCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(((SwitchIconView) activity.findViewById(R.id.searchSwitchIconView)).isIconEnabled());
        assertFalse(((SwitchIconView) activity.findViewById(R.id.domainSwitchIconView)).isIconEnabled());
        assertTrue(activity.findViewById(R.id.domain_search_edit_text).isShown());
    }
}
