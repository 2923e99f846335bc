package com.evroria.android.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.evroria.android.app.MainActivity;
import com.evroria.android.app.R;
import com.evroria.android.app.Screens;
import com.evroria.android.util.AuthManager;
import com.evroria.android.util.UserInfoManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.StubRunner;

@RunWith(StubRunner.class)
public class AccountTest {

    @After
    public void close() {
        Screens.close();
    }

    @Test
    public void logInShowsMyDomainsAndTheTwoFactorButton() throws Exception {
        MainActivity main = Screens.logIn();

        Screens.waitFor(() -> UserInfoManager.getInstance().getUser() != null);
        assertEquals("alice", UserInfoManager.getInstance().getUser().getUserName());
        assertNotNull(AuthManager.getAccessToken(main));
        assertEquals(0, main.<ViewPager2>findViewById(R.id.pager).getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.action_bar_menu_button).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.action_bar_login_button).getVisibility());
    }
}
