/*
 * Hosts a web login page in a WebView and returns an exchange token and user name to the caller as
 * the activity result. onCreate reads the login URL and page style from intent extras, clears all
 * cookies, writes a device friendly-name cookie and only then loads the page with a friendly-name
 * header. LoginWebViewClient routes each navigation through handleUri, which posts
 * LoginContainsExchangeTokenEvent for localhost URLs carrying the token; the bus subscriber then
 * sets the result and finishes. Bus registration follows onStart/onStop, so subscribers run only
 * while started, including the approval-request dialog that approves or denies through twilioAuth
 * on a background executor.
 */
package com.evroria.android.app.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Event;
import com.bugsnag.android.OnErrorCallback;
import com.bugsnag.android.Severity;
import com.evroria.android.Application;
import com.evroria.android.app.BaseActivity;
import com.evroria.android.app.HeaderActionBarView;
import com.evroria.android.app.R;
import com.evroria.android.event.EventBus;
import com.evroria.android.event.HeaderBackButtonEvent;
import com.evroria.android.event.LoginContainsExchangeTokenEvent;
import com.evroria.android.event.ReceiveApprovalRequestsEvent;
import com.evroria.android.util.AuthManager;
import com.evroria.android.util.AuthyActivityListener;
import com.evroria.android.util.AuthyExecutor;
import com.evroria.android.util.Config;
import com.evroria.android.util.Utility;
import com.squareup.otto.Subscribe;
import com.twilio.auth.TwilioAuth;
import com.twilio.auth.external.ApprovalRequest;

import java.util.HashMap;
import java.util.Map;

public class LoginWebActivity extends BaseActivity {
    private static final String TAG = "LoginWebActivity";
    /**
     * Query parameter carrying the token; handleUri only acts on it when the URL host is
     * LOCALHOST.
     */
    private static final String EXCHANGE_TOKEN_ATTRIBUTE_NAME = "exchangeToken";
    private static final String USER_NAME_ATTRIBUTE_NAME = "userName";
    private static final String LOCALHOST = "localhost";
    /**
     * Header and cookie share the same name, so the friendly name travels both ways with identical
     * keys.
     */
    private static final String DEVICE_FRIENDLY_NAME_HEADER = "x-device-friendly-name";
    private static final String DEVICE_FRIENDLY_COOKIE_NAME = "x-device-friendly-name";

    private WebView mWebView;
    /**
     * Stays CHECKOUT when the intent has no page-style extra.
     */
    private LoginActivity.LoginPageStyle mPageStyle = LoginActivity.LoginPageStyle.CHECKOUT;
    /**
     * Read at the end of onCreate; the approve and deny background tasks skip the library call
     * while it is null.
     */
    private TwilioAuth twilioAuth;

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the @Subscribe methods below only receive
        // events while the activity is started.
        EventBus.getBus().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getBus().unregister(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_web);

        // we have our custom header in this layout
        if (getSupportActionBar() != null) {
            // Hidden because the layout supplies its own header view.
            getSupportActionBar().hide();
        }

        RelativeLayout loginWebLayout = findViewById(R.id.login_web_relative_layout);
        headerView = findViewById(R.id.web_login_header_view);
        Bundle intentExtras = getIntent() != null ? getIntent().getExtras() : null;

        // Stays null when the extra is absent and is passed to cookieSetup unchanged.
        String loginURL =  null;
        if (intentExtras != null) {
            if (intentExtras.containsKey("com.evroria.extra.login_url"))
            {
                loginURL = intentExtras.getString("com.evroria.extra.login_url");
            }
        }
        mWebView = findViewById(R.id.login_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Passing true also clears disk-cached files, so the login page is fetched again rather
        // than served from cache.
        mWebView.clearCache(true);
        // Installed before cookieSetup so every navigation after the first load goes through
        // handleUri.
        mWebView.setWebViewClient(new LoginWebViewClient());

        // Returns at once; the page load happens later inside the cookie callbacks, so the header
        // styling below is applied before anything loads.
        cookieSetup(loginURL);

        if (intentExtras != null) {
            if (intentExtras.containsKey("com.evroria.login_page_style")) {
                // The extra must hold a LoginPageStyle, otherwise this cast throws
                // ClassCastException.
                mPageStyle = (LoginActivity.LoginPageStyle)intentExtras.get("com.evroria.login_page_style");
            }
        }

        // Checkout shows the back button; any other style gets the orange background and no close
        // button.
        if (mPageStyle == LoginActivity.LoginPageStyle.CHECKOUT) {
            headerView.setStyle(HeaderActionBarView.CHECKOUT_STYLE);
            headerView.setBackButtonVisibility(true);
        } else {
            headerView.setStyle(HeaderActionBarView.LOGIN_STYLE);
            loginWebLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.background_orange));
            headerView.hideCloseButton();
        }
        headerView.setTitle("");

        // Initialize TwilioAuth instance
        twilioAuth = ((Application)getApplicationContext()).getTwilioAuth();
    }

    @Subscribe
    public void onExchangeTokenEvent(LoginContainsExchangeTokenEvent event) {
        // The user name comes from the userName query parameter and may be null when the redirect
        // URL lacked it.
        Intent data = new Intent();
        data.putExtra("com.evroria.extra.exchange_token", event.getExchangeToken());
        data.putExtra("com.evroria.extra.user_name", event.getUsername());

        // Activity finished ok, return the data
        setResult(RESULT_OK, data);
        // setResult must come before finish so the caller receives RESULT_OK with both extras.
        finish();
    }

    @Subscribe
    public void backHeaderButton(HeaderBackButtonEvent event) {
        // Finishes without setResult, so the caller gets the default RESULT_CANCELED and no token.
        finish();
    }

    /**
     * Builds a fresh map on each call holding only the friendly-name header; used for the first
     * page load.
     */
    private Map<String, String> getAdditionalHttpHeaders() {
        String name = Utility.getFriendlyName(getApplicationContext().getContentResolver());
        Map<String, String> additionalHttpHeaders = new HashMap<>();
        additionalHttpHeaders.put(DEVICE_FRIENDLY_NAME_HEADER, name);
        return  additionalHttpHeaders;
    }

    private void cookieSetup(String url) {
        CookieManager.getInstance().setAcceptCookie(true);
        // Cookie writing waits for the removal callback, otherwise the clear could erase the
        // friendly-name cookie set below.
        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                ValueCallback callback = new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {
                        // The first load is deferred until the cookie write completes so the
                        // initial request already carries it.
                        mWebView.loadUrl(url, getAdditionalHttpHeaders());
                    }
                };
                // Checked after every cookie was removed; when it is found anyway, the else branch
                // loads immediately without writing.
                String friendlyName = Utility.getCookie(url, DEVICE_FRIENDLY_COOKIE_NAME);
                if (friendlyName == null) {
                    CookieManager.getInstance().setCookie(url,
                            DEVICE_FRIENDLY_COOKIE_NAME + "=" +  Utility.getFriendlyName(
                                    getApplicationContext().getContentResolver()), callback);
                } else {
                    // Invoked directly, so the load runs synchronously inside the removal
                    // callback.
                    callback.onReceiveValue(true);
                }
            }
        });
    }

    /**
     * Shared failure path for approve and deny; isApproving only selects the logged and toasted
     * message.
     */
    private void handleUpdateApprovalRequestError(Exception e, boolean isApproving) {
        String errMessage;
        if (isApproving) {
            errMessage = "Exception while approving request";
        } else {
            errMessage = "Exception while denying request";
        }
        Log.e(TAG, errMessage, e);
        try {
            // A toast failure from a bad window token is swallowed so an error report cannot crash
            // the activity.
            Toast.makeText(Application.getAppContext(), errMessage, Toast.LENGTH_LONG).show();
        } catch(WindowManager.BadTokenException tokenException) {
            // ignore at this point
        }
        // If device is not registered, the approval request should not show, so finishing the activity
        if (!((Application)getApplicationContext()).isDeviceRegisteredInAuthy()) {
            // An unregistered device cannot receive approval requests, so its registration is
            // reset and the screen closed.
            AuthManager.resetOneTouchDeviceRegistration(Application.getAppContext());
            finish();
        }
    }

    /**
     * Runs approveRequest off the UI thread in executeOnBackground; the listener reports success
     * with a toast or passes the exception to handleUpdateApprovalRequestError with isApproving
     * true.
     */
    public void onApproveRequest(ApprovalRequest request) {

        new AuthyExecutor<Void>(new AuthyActivityListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                try {
                    Toast.makeText(Application.getAppContext(), getString(R.string.approve_success), Toast.LENGTH_LONG).show();
                } catch(WindowManager.BadTokenException e) {
                    // ignore at this point
                }
            }

            @Override
            public void onError(Exception e) {
                handleUpdateApprovalRequestError(e, true);
            }
        }) {
            @Override
            public Void executeOnBackground() {
                if (twilioAuth != null) {
                    twilioAuth.approveRequest(request);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Same flow as onApproveRequest but calls denyRequest, shows deny_success and reports errors
     * with isApproving false.
     */
    public void onDenyRequest(ApprovalRequest request) {
         new AuthyExecutor<Void>(new AuthyActivityListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                try {
                    Toast.makeText(Application.getAppContext(), getString(R.string.deny_success), Toast.LENGTH_LONG).show();
                } catch(WindowManager.BadTokenException e) {
                    // ignore at this point
                }
            }

            @Override
            public void onError(Exception e) {
                handleUpdateApprovalRequestError(e, false);
            }
        }) {
            @Override
            public Void executeOnBackground() {
                if (twilioAuth != null) {
                    twilioAuth.denyRequest(request);
                }
                return null;
            }
        }.execute();
    }

    private void showAuthorizeLoginDialog(final ApprovalRequest request) {

        // Check if activity is finishing or not visible
        if (request == null || this.isFinishing() || this.isOnStopCalled()) {
            return;
        }

        final AuthorizeLoginDialogFragment dialog = new AuthorizeLoginDialogFragment();

        try {
            // The listener is attached after show; each button dismisses the dialog first and then
            // starts the background approve or deny.
            dialog.show(getSupportFragmentManager(), this.getClass().getName());

            dialog.setDialogListener(new AuthorizeLoginDialogFragment.AuthorizeLoginDialogListener() {
                @Override
                public void onApprove() {
                    // Dismiss the dialog view
                    dismissDialog();
                    // Process on approve operation
                    onApproveRequest(request);
                }

                @Override
                public void onDeny() {
                    // Dismiss the dialog view
                    dismissDialog();
                    // Process on deny operation
                    onDenyRequest(request);
                }

                private void dismissDialog() {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        } catch(RuntimeException exception) {
            // A RuntimeException from showing the dialog is reported as a WARNING instead of
            // crashing the activity.
            Bugsnag.notify(exception, new OnErrorCallback() {
                @Override
                public boolean onError(Event event) {
                    event.setSeverity(Severity.WARNING);
                    // Returning true keeps the event so it is sent.
                    return true;
                }
            });
        }
    }

    @Subscribe
    public void onRefreshApprovalRequestEvent(ReceiveApprovalRequestsEvent event) {
        // Each event creates a new dialog, so two events in a row show two dialogs.
        showAuthorizeLoginDialog(event.getApprovalRequest());
    }

    private class LoginWebViewClient extends WebViewClient {

        /**
         * initialRequestWasSent flips on the first onPageFinished; initialRequestCount rises on
         * each start and falls on each finish, e.g. two starts before the first finish give 2,
         * then 1, then 0 after the extra drop.
         */
        private boolean initialRequestWasSent = false;
        private int initialRequestCount = 0;

        /**
         * Toasts msg, then reports a generic exception at INFO severity with extraContext as the
         * event context.
         */
        private void handleError(String msg, String extraContext) {
            try {
                Toast.makeText(Application.getAppContext(), msg, Toast.LENGTH_LONG).show();
            } catch(WindowManager.BadTokenException tokenException) {
                // ignore at this point
            }
            Exception e = new Exception("LoginWebViewError");
            Bugsnag.notify(e, new OnErrorCallback() {
                @Override
                public boolean onError(Event event) {
                    try {
                        event.setSeverity(Severity.INFO);
                        event.setContext(extraContext);
                    }
                    catch (NullPointerException exception) {
                        // A null pointer while filling the event is only logged; true is still
                        // returned so the report is sent.
                        Log.e(Utility.getClassName(this), exception.toString());
                    }
                    return true;
                }
            });
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // Both overloads end in handleUri; this one passes the request so its headers can be
            // reused.
            return handleUri(view, request.getUrl(), request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The String overload has no request object, so handleUri starts from an empty header
            // map.
            return handleUri(view, Uri.parse(url), null);
        }

        private boolean handleUri(final WebView view, final Uri uri, final WebResourceRequest request) {
            Log.d(TAG, "shouldOverrideUrlLoading " + uri);
            try {
                // handle exchange token
                String exchangeToken = uri.getQueryParameter(EXCHANGE_TOKEN_ATTRIBUTE_NAME);
                boolean containsExchangeToken = exchangeToken != null && LOCALHOST.equalsIgnoreCase(uri.getHost());

                if (containsExchangeToken) {
                    String username = uri.getQueryParameter(USER_NAME_ATTRIBUTE_NAME);
                    // The post does not stop processing; the URL is still loaded through the
                    // callback below.
                    EventBus.getBus().post(new LoginContainsExchangeTokenEvent(exchangeToken, username));
                }
                // handle link from security settings
                if (uri.toString().endsWith("/settings/security/twofa/manage") ||
                        uri.toString().endsWith("how-can-i-use-the-u2f-method-for-twofactor-authentication")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    finish();
                    return false;
                }
                String friendlyName = Utility.getFriendlyName(getApplicationContext().getContentResolver());
                Map<String, String> additionalHttpHeaders;
                // Existing request headers are reused when present; the friendly-name header is
                // added in either case.
                if (request != null && request.getRequestHeaders() != null) {
                    additionalHttpHeaders = request.getRequestHeaders();
                } else {
                    additionalHttpHeaders = new HashMap<>();
                }
                additionalHttpHeaders.put(DEVICE_FRIENDLY_NAME_HEADER, friendlyName);
                ValueCallback callback = new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {
                        view.loadUrl(uri.toString(), additionalHttpHeaders);
                    }
                };
                // The cookie is checked on every navigation, so a URL whose cookie is already
                // stored skips the asynchronous write.
                String cookie = Utility.getCookie(uri.toString(), DEVICE_FRIENDLY_COOKIE_NAME);

                // When the cookie is missing, the load waits until setCookie completes so that the
                // request includes it. Token redirects skip the cookie step. Either way this client
                // loads the URL, so true keeps the WebView from loading it as well.
                if (!containsExchangeToken && cookie == null) {
                    Log.d(TAG, "add cookie " + uri);
                    CookieManager.getInstance().setCookie(uri.toString(), DEVICE_FRIENDLY_COOKIE_NAME + "=" + friendlyName, callback);
                    return true;
                } else {
                    // Token redirects also come here even without the cookie, loading at once.
                    callback.onReceiveValue(true);
                }
                return true;
            }
            catch (NullPointerException exception) {
                // A null pointer anywhere above is logged and true returned, so the WebView does
                // not load the URL itself.
                Log.e(LoginWebViewClient.class.toString(), exception.toString());
                return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Page started loading, keep a session of page loading requests
            initialRequestCount++;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
             // If one request is complete, we decrease counters
            initialRequestCount--;

            // On the first finished page, drop one more pending request if any are left
            if (!initialRequestWasSent) {
                initialRequestWasSent = true;

                // The guard keeps the count from going below zero when only one page had started.
                if (initialRequestCount > 0) {
                    initialRequestCount--;
                }
            }

            // Made visible on every finished page, not only the first.
            mWebView.setVisibility(View.VISIBLE);
            super.onPageFinished(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // inject additional headers in all http/https requests
            String uri = request.getUrl().toString();
            // Runs for every resource request, not only top-level navigations, adding the header
            // to the request's own map when it has one.
            String friendlyName = Utility.getFriendlyName(getApplicationContext().getContentResolver());
            Map<String, String> additionalHttpHeaders = request.getRequestHeaders();
            if (additionalHttpHeaders != null) {
                additionalHttpHeaders.put(DEVICE_FRIENDLY_NAME_HEADER, friendlyName);
            }
            Log.d(TAG, "shouldInterceptRequest add cookie " + uri);

            // The null callback means the write is not awaited; the cookie is refreshed for each
            // requested URL.
            CookieManager.getInstance().setCookie(uri, DEVICE_FRIENDLY_COOKIE_NAME + "=" + friendlyName, null);

            // Default handling lets the WebView fetch the resource itself.
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // When SERVER_SWITCH_ENABLED is set the load continues; otherwise it is cancelled and
            // reported with the SSL error text as context.
            if (Config.SERVER_SWITCH_ENABLED) {
                handler.proceed();
            } else {
                handler.cancel();
                handleError("SSL Error", error.toString());
            }
        }
    }

}
