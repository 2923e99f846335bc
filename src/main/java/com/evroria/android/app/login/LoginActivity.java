/*
 * Starts login through a web OAuth flow or opens sign-up, and then sends the user on according to
 * a page style. The style comes from an intent extra, defaults to CHECKOUT, and sets the header,
 * colours and cart status on creation. Login starts LoginWebActivity with an authorization URL;
 * its result gives a username and an exchange token, which is posted to auth/exchange_token, and
 * the access token in the reply is stored through AuthManager. next then either closes this modal
 * screen (LOGIN) or continues to the address list in checkout mode. The activity is on the event
 * bus only between onStart and onStop, where it gets header back-button events.
 */
package com.evroria.android.app.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Event;
import com.bugsnag.android.OnErrorCallback;
import com.bugsnag.android.Severity;
import com.evroria.android.Application;
import com.evroria.android.api.json.LoginResponseParser;
import com.evroria.android.api.request.ApiRequest;
import com.evroria.android.api.request.params.ExchangeTokenParams;
import com.evroria.android.api.response.JsonApiResponseHandler;
import com.evroria.android.app.BaseActivity;
import com.evroria.android.app.HeaderActionBarView;
import com.evroria.android.app.R;
import com.evroria.android.app.address.AddressListActivity;
import com.evroria.android.event.AccessTokenReceivedEvent;
import com.evroria.android.event.EventBus;
import com.evroria.android.event.HeaderBackButtonEvent;
import com.evroria.android.util.AccessTokenExpiredException;
import com.evroria.android.util.AuthManager;
import com.evroria.android.util.UserInfoManager;
import com.evroria.android.util.Utility;
import com.squareup.otto.Subscribe;

import cz.msebera.android.httpclient.Header;

import java.util.Objects;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes that tell the two child activities' results apart in onActivityResult; they
     * only need to differ.
     */
    private static final int SIGNUP_RESULT = 1733;
    private static final int LOGIN_RESULT = 1737;

    // UI references.
    private Button mLoginButton;
    private Button mNewAccountButton;
    private View mProgressView;
    private LinearLayout mActionsLayout;

    /**
     * Stays CHECKOUT when the starting intent carries no style extra.
     */
    private LoginPageStyle mPageStyle = LoginPageStyle.CHECKOUT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Hide action bar
        Objects.requireNonNull(getSupportActionBar()).hide();

        LinearLayout linearLayout = findViewById(R.id.activity_login_linear_layout);
        mActionsLayout = findViewById(R.id.activity_login_actions_layout);
        mLoginButton = findViewById(R.id.login_button);
        mLoginButton.setOnClickListener(this);
        mNewAccountButton = findViewById(R.id.new_account_button);
        mNewAccountButton.setOnClickListener(this);
        mProgressView = findViewById(R.id.linearLayoutProgressBar);

        Bundle extras = null;
        if(getIntent() != null) {
            extras = getIntent().getExtras();
        }
        // The style is passed as a Serializable enum extra and cast back here; the same key is
        // passed on to both child activities.
        if(extras != null && extras.containsKey("com.evroria.login_page_style")) {
            mPageStyle = (LoginPageStyle) extras.get("com.evroria.login_page_style");
        }

        // headerView is not declared in this class, so it is inherited from BaseActivity.
        headerView = findViewById(R.id.login_header_view);

        // Checkout style shows the purchase title, a back button and steel-coloured buttons; login
        // style hides the back and next buttons and uses an orange background.
        if(mPageStyle == LoginPageStyle.CHECKOUT) {
            headerView.setTitle(getResources().getString(R.string.purchase));
            headerView.setNextButtonTitle(getString(R.string.next));
            headerView.setBackButtonVisibility(true);
            headerView.setStyle(HeaderActionBarView.CHECKOUT_STYLE);
            mLoginButton.setTextColor(ContextCompat.getColor(this, R.color.steel_background));
            mNewAccountButton.setTextColor(ContextCompat.getColor(this, R.color.steel_background));
        }
        else {
            headerView.setTitle("");
            headerView.setNextButtonTitle("Login");
            headerView.setBackButtonVisibility(false);
            headerView.setStyle(HeaderActionBarView.LOGIN_STYLE);
            headerView.hideNextButton();
            linearLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.background_orange));
            mLoginButton.setTextColor(ContextCompat.getColor(this, R.color.background_orange));
            mNewAccountButton.setTextColor(ContextCompat.getColor(this, R.color.background_orange));
        }

        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        cartStatus();
    }

    @Override
    protected void cartStatus() {
        if(mPageStyle == LoginPageStyle.CHECKOUT)
            super.cartStatus();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means backHeaderButton receives events only
        // while the activity is started.
        EventBus.getBus().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The buttons are disabled when tapped so a second tap cannot start a child activity
        // again; coming back to this screen enables them.
        mLoginButton.setEnabled(true);
        mNewAccountButton.setEnabled(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getBus().unregister(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_down_modal_window);
    }

    @Subscribe
    public void backHeaderButton(HeaderBackButtonEvent event) {
        // Closes the screen on a header back tap. Only login style, which is shown as a modal,
        // uses the slide-down exit animation.
        finish();
        if(mPageStyle == LoginPageStyle.LOGIN) {
            overridePendingTransition(0, R.anim.slide_down_modal_window);
        }
    }


    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.login_button:
                try {
                    // Disabled before the launch; if the launch throws, the button stays disabled
                    // until the next onResume.
                    mLoginButton.setEnabled(false);
                    Intent intent = new Intent(getApplicationContext(), LoginWebActivity.class);
                    // An authorization-code request: the web activity is expected to return the
                    // code as the exchange token extra handled in onActivityResult.
                    String loginUrl = Utility.getOauthBaseURL()
                        + "oauth/OAuthHandler.ashx?client_id=YOUR_CLIENT_ID"
                        + "&redirect_uri=http%3a%2f%2fregistrar.example"
                        + "&scope=username+apiv2"
                        + "&response_type=code";
                    intent.putExtra("com.evroria.login_page_style", mPageStyle);
                    intent.putExtra("com.evroria.extra.login_url", loginUrl);
                    startActivityForResult(intent, LOGIN_RESULT);
                    // Both this break and the one in the catch keep control from falling through
                    // into the sign-up case.
                    break;
                } catch (RuntimeException e) {
                    Toast.makeText(Application.getAppContext(), "Something is wrong with your Web Browser. Can't start login process.", Toast.LENGTH_LONG).show();
                    Bugsnag.notify(e, new OnErrorCallback() {
                        @Override
                        public boolean onError(Event event) {
                            event.setSeverity(Severity.WARNING);
                            return true;
                        }
                    });
                    break;
                }
            case R.id.new_account_button:
                mNewAccountButton.setEnabled(false);
                Intent intent = new Intent(getApplicationContext(), SignUpActivity.class);
                intent.putExtra("com.evroria.login_page_style", mPageStyle);
                startActivityForResult(intent, SIGNUP_RESULT);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case SIGNUP_RESULT:
                // Sign-up moves on only when it reports RESULT_OK; cancelling leaves the user on
                // this screen.
                if(resultCode == RESULT_OK) {
                    next();
                }
                break;
            case LOGIN_RESULT:
                // The login result is read from its extras whatever the result code is; a null
                // intent, for example after back was pressed, does nothing.
                if(data != null){
                    if(data.hasExtra("com.evroria.extra.user_name")) {
                        String userName = data.getStringExtra("com.evroria.extra.user_name");
                        // A username is stored only when it is non-empty, so a blank result does
                        // not overwrite a saved one.
                        if (userName != null && !userName.isEmpty()) {
                            AuthManager.setUsername(getApplicationContext(), userName);
                        }
                    }
                    if(data.hasExtra("com.evroria.extra.exchange_token")) {
                        String exchangeToken = data.getStringExtra("com.evroria.extra.exchange_token");
                        if(exchangeToken != null && !exchangeToken.isEmpty()) {
                            // The web activity returns "error" and "denied" in place of a real
                            // code; they show a toast and are never sent to the server.
                            if("error".equals(exchangeToken)) {
                                Toast.makeText(Application.getAppContext(), getString(R.string.expired_request), Toast.LENGTH_LONG).show();
                            }
                            else if("denied".equals(exchangeToken)) {
                                Toast.makeText(Application.getAppContext(), getString(R.string.denied_request), Toast.LENGTH_LONG).show();
                            }
                            else {
                                // The progress view stays up until one of the request callbacks
                                // hides it.
                                showProgress(true);
                                trackMixpanelEvent("Exchange Token received");
                                exchangeForTokens(exchangeToken);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Trades the one-time exchange token for OAuth tokens. Each callback hides the progress view,
     * and either failure overload shows the same alert.
     */
    private void exchangeForTokens(String token) {
        final ApiRequest apiRequest = new ApiRequest(Application.getAppContext());
        ExchangeTokenParams params;

        try {
            // Building the params can throw AccessTokenExpiredException; the catch below then
            // hides the progress view and shows the alert, and no request is sent.
            params = new ExchangeTokenParams(token);
            apiRequest.post("auth/exchange_token", params
                    , new JsonApiResponseHandler(false) {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    LoginActivity.this.showProgress(false);
                    // A null body only hides the progress view, so the user stays on this screen
                    // with no message.
                    if(response != null) {
                        LoginResponseParser loginResponseParser = new LoginResponseParser();
                        loginResponseParser.parseResponse(response, headers);

                        // Save token
                        AuthManager.setOAuthTokens(getApplicationContext(), loginResponseParser.getoAuthAccessToken());
                        // In checkout style the user data is refreshed here, while next refreshes
                        // it for login style, so each style refreshes it once.
                        if(mPageStyle != LoginPageStyle.LOGIN) {
                            UserInfoManager.getInstance().updateUserData();
                        }
                        next();

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    LoginActivity.this.showProgress(false);
                    Utility.showErrorAlert(LoginActivity.this, getString(R.string.request_failed));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, e, errorResponse);
                    LoginActivity.this.showProgress(false);
                    Utility.showErrorAlert(LoginActivity.this, getString(R.string.request_failed));
                }
            });
        } catch (AccessTokenExpiredException e1) {
            showProgress(false);
            Utility.showErrorAlert(LoginActivity.this, getString(R.string.request_failed));
        }
    }

    /**
     * Login style refreshes the user data, closes this modal and posts AccessTokenReceivedEvent.
     * Checkout style posts the event, opens the address list in checkout mode and finishes, so
     * back does not return to login.
     */
    private void next() {
        if(mPageStyle == LoginPageStyle.LOGIN) {
            UserInfoManager.getInstance().updateUserData();
            dismissActivity();
            EventBus.getBus().post(new AccessTokenReceivedEvent());
        }
        else {
            EventBus.getBus().post(new AccessTokenReceivedEvent());
            Intent addressListIntent = new Intent(this, AddressListActivity.class);
            addressListIntent.putExtra("com.evroria.extra.address_list_mode", AddressListActivity.CHECKOUT_MODE);
            startActivity(addressListIntent);
            finish();
        }
    }

    private void dismissActivity() {
        finish();
        overridePendingTransition(0, R.anim.slide_down_modal_window);
    }

    /**
     * Switches between the actions layout and the progress view, animating over the system's short
     * animation time.
     */
    private void showProgress(boolean show) {
        Utility.showAnimatedView(show, mActionsLayout, mProgressView, getResources().getInteger(android.R.integer.config_shortAnimTime));
    }

    /**
     * LOGIN is the modal login-only screen; CHECKOUT is a step of the purchase flow that continues
     * to the address list.
     */
    public enum LoginPageStyle {
        LOGIN, CHECKOUT
    }
}
