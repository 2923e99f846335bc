/*
 * Sets up a shared custom action bar whose buttons only post events on the Otto event bus, so
 * subclasses react by subscribing rather than by wiring listeners. Between onStart and onStop it
 * registers an anonymous subscriber that answers HttpUnauthorizedEvent with a token refresh
 * request. A static flag keeps more than one refresh from starting at a time across all
 * activities. Static state also records the simple class name of the most recently created
 * activity, and helpers cover the cart subtitle, keyboard hiding, list paging and Mixpanel
 * tracking.
 */
package com.evroria.android.app;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.evroria.android.Application;
import com.evroria.android.R;
import com.evroria.android.api.json.LoginResponseParser;
import com.evroria.android.api.request.ApiRequest;
import com.evroria.android.api.request.params.RefreshTokenParams;
import com.evroria.android.api.response.JsonApiResponseHandler;
import com.evroria.android.event.ActionBarBackButtonEvent;
import com.evroria.android.event.ActionBarLoginButtonEvent;
import com.evroria.android.event.ActionBarLogoClickEvent;
import com.evroria.android.event.ActionBarMenuButtonEvent;
import com.evroria.android.event.ActionBarRightTextButtonEvent;
import com.evroria.android.event.EventBus;
import com.evroria.android.event.HttpUnauthorizedEvent;
import com.evroria.android.event.LoadMoreEvent;
import com.evroria.android.model.Money;
import com.evroria.android.util.AccessTokenExpiredException;
import com.evroria.android.util.AuthManager;
import com.evroria.android.util.CartManager;
import com.evroria.android.util.Config;
import com.evroria.android.util.Utility;
import com.squareup.otto.Subscribe;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {

    private static final String TAG = BaseActivity.class.getSimpleName();

    protected TextView loginButton;
    protected ImageButton mOneTouchMenuButton;
    protected ImageButton backButton;
    protected TextView rightTextButton;
    /**
     * Read by updateLeftButtons on each resume; set it before onResume to show the back button
     * instead of the login or menu button.
     */
    protected boolean showBackButton = false;
    /**
     * The listener from loadMoreListener posts LoadMoreEvent only while both loading and
     * doneLoading are false.
     */
    protected boolean loading = false;
    protected boolean doneLoading = false;
    protected MixpanelAPI mixpanelAPI;
    /**
     * Not assigned here; cartStatus needs it set first.
     */
    protected HeaderActionBarView headerView;

    private static String sLastOpenActivityClassName = "";
    protected ImageView mNavigationLogo;
    private String mClassName;

    private Object eventBusEventHandler;
    /**
     * Shared by all activities, so a burst of unauthorized responses from several requests or
     * screens starts a single refresh. It is cleared when the refresh succeeds, fails with a
     * string or JSON object body, or cannot be sent.
     */
    private static boolean sHandlingUnauthorizedEventInProgress = false;

    /**
     * True between onStop and the next onStart, so callers can tell the activity is no longer
     * started.
     */
    private boolean mOnStopCalled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set on create and cleared by onDestroy of an activity of the class it names, so an older
        // activity's destroy leaves a newer one's name in place.
        sLastOpenActivityClassName = this.getClass().getSimpleName();

        //MIX PANEL
        mixPanel();

        // Locks every subclass to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Set custom action bar layout
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        // Shows only the custom view, replacing the separate display flags set just above.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        View mCustomView = LayoutInflater.from(this).inflate(R.layout.action_bar_wrapper, null);

        loginButton = mCustomView.findViewById(R.id.action_bar_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new ActionBarLoginButtonEvent());
            }
        });

        mOneTouchMenuButton = mCustomView.findViewById(R.id.action_bar_menu_button);
        mOneTouchMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new ActionBarMenuButtonEvent());
            }
        });

        backButton = mCustomView.findViewById(R.id.action_bar_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new ActionBarBackButtonEvent());
            }
        });

        mNavigationLogo = mCustomView.findViewById(R.id.navigation_logo);
        mNavigationLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The logo posts an event only when the server switch is enabled in Config;
                // otherwise taps do nothing.
                if (Config.SERVER_SWITCH_ENABLED) {
                    EventBus.getBus().post(new ActionBarLogoClickEvent());
                }
            }
        });

        rightTextButton = mCustomView.findViewById(R.id.action_bar_right_text_button);
        rightTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes mClassName, assigned at the end of onCreate, so the event names the
                // activity whose button was tapped.
                EventBus.getBus().post(new ActionBarRightTextButtonEvent(mClassName));
            }
        });

        actionBar.setCustomView(mCustomView, layout);

        // This separate subscriber object is registered in onStart and unregistered in onStop, so
        // only started activities react to unauthorized responses. When several activities are
        // started at once, the static flag lets just the first one start a refresh.
        this.eventBusEventHandler = new Object() {
            @Subscribe
            public void httpUnauthorizedEvent(HttpUnauthorizedEvent httpUnauthorizedEvent) {
                if (sHandlingUnauthorizedEventInProgress) {
                    return;
                }

                refreshToken();
            }
        };

        mClassName = this.getClass().getSimpleName();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on every resume, because the login state can change while another activity is
        // in front.
        updateLeftButtons();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getBus().register(this.eventBusEventHandler);
        this.mOnStopCalled = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getBus().unregister(this.eventBusEventHandler);
        this.mOnStopCalled = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Compares by simple class name, so destroying any instance of the recorded class clears
        // the value, even while another instance of that class is still open.
        if (this.getClass().getSimpleName().equals(sLastOpenActivityClassName)) {
            sLastOpenActivityClassName = "";
        }
    }

    /**
     * Requires headerView to be set. The item count picks the plural form and is also passed as
     * its format argument; then " $" and the formatted cart total are appended.
     */
    protected void cartStatus() {
        int count = CartManager.getManager().getCartItems().size();
        Money total = CartManager.getManager().getCartTotal(this);

        String domains_for = getResources().getQuantityString(R.plurals.domains_for, count, count);
        headerView.setSubtitle(domains_for + " $" + total.getFormattedCurrency());
    }

    protected void closeKeyboardIfOpen() {
        // Does nothing when no view has focus, because the window token comes from the focused
        // view.
        if (getCurrentFocus() != null && Application.getAppContext() != null) {
            InputMethodManager imm = (InputMethodManager) Application.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    protected void updateLeftButtons() {
        if (showBackButton) {
            backButton.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.GONE);
            mOneTouchMenuButton.setVisibility(View.GONE);
        } else {
            // A device registered per isDeviceRegisteredInAuthy counts as logged in for hiding the
            // login button. The menu button is made visible only when one-touch is enabled;
            // otherwise its visibility is left as it was.
            if (AuthManager.isLoggedIn(this) || ((Application) this.getApplicationContext()).isDeviceRegisteredInAuthy()) {
                loginButton.setVisibility(View.GONE);
                if (AuthManager.isOneTouchEnabled(Application.getAppContext())) {
                    mOneTouchMenuButton.setVisibility(View.VISIBLE);
                }
            } else {
                loginButton.setVisibility(View.VISIBLE);
                mOneTouchMenuButton.setVisibility(View.GONE);
            }
        }
    }

    protected AbsListView.OnScrollListener loadMoreListener() {
        return new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Runs on every scroll callback regardless of position, so only the loading and
                // doneLoading flags hold back repeated LoadMoreEvents.
                if (!BaseActivity.this.loading && !BaseActivity.this.doneLoading) {
                    EventBus.getBus().post(new LoadMoreEvent(BaseActivity.this.mClassName));
                }
            }
        };
    }

    protected void trackMixpanelEvent(String event) {
        if (mixpanelAPI != null) {
            mixpanelAPI.track(event);
        }

    }

    protected void trackMixpanelEvent(String event, JSONObject jsonObject) {
        if (mixpanelAPI != null) {
            mixpanelAPI.track(event, jsonObject);
        }
    }

    private void mixPanel() {
        mixpanelAPI = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN", true);
    }

    /**
     * Posts to auth/refresh_token and stores the new access token. The flag is set before the
     * request, so unauthorized events that arrive while the request is in flight are ignored.
     */
    private void refreshToken() {
        if (sHandlingUnauthorizedEventInProgress) {
            return;
        }

        sHandlingUnauthorizedEventInProgress = true;
        try {
            ApiRequest request = new ApiRequest(Application.getAppContext());
            // Built with false so that a 401 or 403 from the refresh itself is not posted as
            // another HttpUnauthorizedEvent, which would start another refresh.
            request.post("auth/refresh_token", new RefreshTokenParams(), new JsonApiResponseHandler(false) {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    // An error reported inside a successful HTTP response ends the refresh without
                    // touching the stored tokens.
                    if (Utility.handleErrorFromSuccessResponse(response)) {
                        sHandlingUnauthorizedEventInProgress = false;
                        return;
                    }

                    // A null body also leaves the tokens unchanged, but the flag is still cleared
                    // below.
                    if (response != null) {
                        LoginResponseParser loginResponseparser = new LoginResponseParser();
                        loginResponseparser.parseResponse(response, headers);

                        // Saves only the parsed access token through AuthManager;
                        // getApplicationContext here is the enclosing activity's.
                        AuthManager.setOAuthTokens(getApplicationContext(), loginResponseparser.getoAuthAccessToken());
                    }

                    sHandlingUnauthorizedEventInProgress = false;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    sHandlingUnauthorizedEventInProgress = false;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    sHandlingUnauthorizedEventInProgress = false;
                }
            });
        } catch (AccessTokenExpiredException e) {
            // The request could not be sent; the flag is cleared so a later unauthorized event can
            // try again.
            Log.e(TAG, e.toString());
            sHandlingUnauthorizedEventInProgress = false;
        }
    }

    /**
     * Returns "" when no activity has been created yet, or when an activity of the recorded class
     * has been destroyed since.
     */
    public static String getLastOpenActivityClassName() {
        return sLastOpenActivityClassName;
    }

    public boolean isOnStopCalled() {
        return mOnStopCalled;
    }
}
