/*
 * Drives sign-in, sign-up, log-out and token refresh through the app's activities under
 * StubRunner. Screens starts, advances and closes the screens, and Registrar answers the account
 * and token requests. Each test moves along a chain of screens by clicks and Screens.next, for
 * example MainActivity to LoginActivity to LoginWebActivity or SignUpActivity. It then checks both
 * the views and the session state held in AuthManager and UserInfoManager. Screens.waitFor polls a
 * condition so that work started by a click can finish before the asserts read its result.
 */
package com.evroria.android.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager2.widget.ViewPager2;

import com.evroria.android.app.MainActivity;
import com.evroria.android.app.R;
import com.evroria.android.app.Screens;
import com.evroria.android.app.domains.DomainDetailActivity;
import com.evroria.android.model.datastore.DomainSearchHistory;
import com.evroria.android.model.datastore.TldPrice;
import com.evroria.android.util.AuthManager;
import com.evroria.android.util.UserInfoManager;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.StubRunner;
import stubs.server.Registrar;

@RunWith(StubRunner.class)
public class AccountTest {

    /**
     * JUnit runs this after failing tests as well, so screens opened by a failed test still reach
     * Screens.close.
     */
    @After
    public void close() {
        Screens.close();
    }

    @Test
    public void logInShowsMyDomainsAndTheTwoFactorButton() throws Exception {
        MainActivity main = Screens.logIn();

        // Login is complete only when both the user details and the .com price cache are filled,
        // and the asserts below read from both.
        Screens.waitFor(() -> UserInfoManager.getInstance().getUser() != null && TldPrice.tldInCache("com") != null);
        assertEquals("alice", UserInfoManager.getInstance().getUser().getUserName());
        assertNotNull(AuthManager.getAccessToken(main));
        // A logged-in user lands on page 0 of the pager; the log-out test expects page 1 once the
        // session ends.
        assertEquals(0, main.<ViewPager2>findViewById(R.id.pager).getCurrentItem());
        // Once signed in, the menu button replaces the login button in the action bar.
        assertEquals(View.VISIBLE, main.findViewById(R.id.action_bar_menu_button).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.action_bar_login_button).getVisibility());
    }

    @Test
    public void wrongPasswordKeepsTheSignInPageOpen() throws Exception {
        MainActivity main = Screens.start();
        main.findViewById(R.id.action_bar_login_button).performClick();
        LoginActivity login = Screens.next(main, LoginActivity.class);
        login.findViewById(R.id.login_button).performClick();
        LoginWebActivity web = Screens.next(login, LoginWebActivity.class);
        // Waits until the sign-in page has loaded a first URL, so the form exists before
        // credentials are submitted.
        Screens.waitFor(() -> shadowOf(web.<WebView>findViewById(R.id.login_webview)).getLastLoadedUrl() != null);

        // Screens.USER is an existing account, so only the password is wrong here.
        Screens.signIn(web, Screens.USER, "wrong");

        // The refusal comes back as page data loaded with a base URL, not as a new URL, and
        // neither the activity nor the session changes.
        assertTrue(shadowOf(web.<WebView>findViewById(R.id.login_webview)).getLastLoadDataWithBaseURL().data
                .contains("not correct"));
        assertFalse(web.isFinishing());
        assertFalse(AuthManager.isLoggedIn(main));

        // a link on the page: the app loads it with the device's name, so the WebView must not load it too
        WebView view = web.findViewById(R.id.login_webview);
        String link = shadowOf(view).getLastLoadedUrl();
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link));
    }

    @Test
    public void signUpLogsTheNewAccountIn() throws Exception {
        MainActivity main = Screens.start();
        main.findViewById(R.id.action_bar_login_button).performClick();
        LoginActivity login = Screens.next(main, LoginActivity.class);
        login.findViewById(R.id.new_account_button).performClick();
        SignUpActivity signUp = Screens.next(login, SignUpActivity.class);

        // Only the first name, username and email vary between calls; the password and its
        // confirmation always match.
        fillSignUp(signUp, "Bob", "bobby", "bob@example.org");
        signUp.findViewById(R.id.create_account_button).performClick();
        // The sign-up result is handed back to LoginActivity, which then returns to MainActivity;
        // the session is checked only after both hand-offs.
        Screens.returnResult(login, signUp);
        Screens.returnTo(main, login);

        assertTrue(AuthManager.isLoggedIn(main));
        assertEquals("bobby", AuthManager.getUsername(main));
        // A token exchange with the new username and password shows that the account exists on the
        // Registrar side, not only in the app.
        assertNotNull(Registrar.exchangeToken("bobby", "Secret#456"));
    }

    @Test
    public void signUpRefusesAnEmptyFieldAndShowsTheServersErrorOnItsField() throws Exception {
        // Opens the sign-up screen alone with no extras, without going through main or login.
        SignUpActivity signUp = Screens.launch(SignUpActivity.class, null);

        fillSignUp(signUp, "", "carol", "carol@example.org");
        signUp.findViewById(R.id.create_account_button).performClick();
        Screens.waitFor(() -> true);
        // The empty first name is flagged on its own field. The null exchange below shows that no
        // account was made for that username.
        assertEquals("First name required", signUp.<EditText>findViewById(R.id.login_signup_first_name_edit_text).getError());
        assertNull(Registrar.exchangeToken("carol", "Secret#456"));

        // The second attempt reuses Screens.USER, which is already registered, so the refusal
        // lands on the username field and the screen stays open for a correction.
        fillSignUp(signUp, "Carol", Screens.USER, "carol@example.org");
        signUp.findViewById(R.id.create_account_button).performClick();
        EditText username = signUp.findViewById(R.id.login_signup_username_edit_text);
        Screens.waitFor(() -> username.getError() != null);
        assertEquals("Username is taken", username.getError().toString());
        assertFalse(signUp.isFinishing());
    }

    @Test
    public void logOutClearsTheSessionAndTheSearchHistory() throws Exception {
        MainActivity main = Screens.logIn();
        // A history entry saved while logged in, which the log-out must remove.
        new DomainSearchHistory("leftover").save();
        File userFile = new File(main.getFilesDir(), "user.json");
        // The log-out button and user.json must both be ready before the click; otherwise the file
        // check below could pass only because the file was never written.
        Screens.waitFor(() -> main.findViewById(R.id.action_bar_right_text_button).isShown() && userFile.exists());

        main.findViewById(R.id.action_bar_right_text_button).performClick();
        Screens.waitFor(() -> true);

        assertFalse(AuthManager.isLoggedIn(main));
        assertNull(AuthManager.getAccessToken(main));
        assertTrue(DomainSearchHistory.all().isEmpty());
        // the next account to log in is not shown this one's details
        assertFalse(userFile.exists());
        assertEquals(View.VISIBLE, main.findViewById(R.id.action_bar_login_button).getVisibility());
        // After log-out the pager switches to page 1.
        assertEquals(1, main.<ViewPager2>findViewById(R.id.pager).getCurrentItem());
    }

    @Test
    public void anExpiredAccessTokenIsRefreshed() throws Exception {
        MainActivity main = Screens.logIn();
        ListView domains = main.findViewById(R.id.list);
        // Waits for the domain list to fill before a row is read from it.
        Screens.waitFor(() -> domains.getCount() > 1);
        String expired = AuthManager.getAccessToken(main);
        // From here Registrar treats the saved token as expired, so the next authorized request
        // has to refresh it.
        Registrar.expireAccessTokens();

        int last = domains.getCount() - 1;
        // Opening the last domain's detail screen makes a request with the old token. The loop
        // below waits until AuthManager holds a different token.
        domains.performItemClick(domains.getAdapter().getView(last, null, domains), last, last);
        Screens.next(main, DomainDetailActivity.class);

        Screens.waitFor(() -> !expired.equals(AuthManager.getAccessToken(main)));
        assertNotEquals(expired, AuthManager.getAccessToken(main));
    }

    /**
     * Sets all six sign-up fields, with a fixed last name and a password that meets the form's
     * rules in both password fields.
     */
    private static void fillSignUp(SignUpActivity signUp, String firstName, String username, String email) {
        signUp.<EditText>findViewById(R.id.login_signup_first_name_edit_text).setText(firstName);
        signUp.<EditText>findViewById(R.id.login_signup_last_name_edit_text).setText("Tester");
        signUp.<EditText>findViewById(R.id.login_signup_username_edit_text).setText(username);
        signUp.<EditText>findViewById(R.id.login_signup_email_edit_text).setText(email);
        signUp.<EditText>findViewById(R.id.login_signup_password_edit_text).setText("Secret#456");
        signUp.<EditText>findViewById(R.id.login_signup_confirm_password_edit_text).setText("Secret#456");
    }
}
