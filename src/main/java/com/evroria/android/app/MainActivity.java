/*
 * Hosts the main screen: a two-page ViewPager2 with the domain list at position 0 and the domain
 * search at position 1, plus action-bar switch icons that follow the current page. Fragments and
 * the action bar reach it through Otto events on the shared EventBus, which it registers for in
 * onCreate and unregisters in onDestroy; the handlers route work to the two fragment fields. It
 * also drives two-factor device pairing through a chain of API calls: a status check, a device
 * registration request, a registration-token fetch, a Twilio device registration off the main
 * thread, and a final confirmation. Shared boolean flags keep the OneTouch dialog's timed pollers
 * from stacking requests, and AuthManager preferences carry the pairing state from one step to the
 * next.
 */
package com.evroria.android.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Event;
import com.bugsnag.android.OnErrorCallback;
import com.bugsnag.android.Severity;
import com.github.zagum.switchicon.SwitchIconView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.evroria.android.Application;
import com.evroria.android.api.json.ErrorParser;
import com.evroria.android.api.request.ApiRequest;
import com.evroria.android.api.request.params.ConfirmRegistrationParams;
import com.evroria.android.api.request.params.GetAuthyRegistrationTokenParams;
import com.evroria.android.api.request.params.OneTouchEnabledParams;
import com.evroria.android.api.request.params.RegisterDeviceParams;
import com.evroria.android.api.response.JsonApiResponseHandler;
import com.evroria.android.app.authy.AuthyRequestsListActivity;
import com.evroria.android.app.authy.OneTouchDialog;
import com.evroria.android.app.authy.OneTouchRegistrationStatus;
import com.evroria.android.app.authy.WarningDialogFragment;
import com.evroria.android.app.checkout.DurationDialog;
import com.evroria.android.app.login.LoginActivity;
import com.evroria.android.event.AccessTokenReceivedEvent;
import com.evroria.android.event.ActionBarLoginButtonEvent;
import com.evroria.android.event.ActionBarLogoClickEvent;
import com.evroria.android.event.ActionBarMenuButtonEvent;
import com.evroria.android.event.ActionBarRightTextButtonEvent;
import com.evroria.android.event.EventBus;
import com.evroria.android.event.GetDomainAvailabilityEvent;
import com.evroria.android.event.LoadMoreEvent;
import com.evroria.android.event.OneTouchDeviceStatusChangedEvent;
import com.evroria.android.event.RefreshCartEvent;
import com.evroria.android.event.RemoveHistoryEvent;
import com.evroria.android.model.datastore.DomainSearchHistory;
import com.evroria.android.model.datastore.TldPrice;
import com.evroria.android.util.AccessTokenExpiredException;
import com.evroria.android.util.AuthManager;
import com.evroria.android.util.AuthyActivityListener;
import com.evroria.android.util.AuthyExecutor;
import com.evroria.android.util.CartManager;
import com.evroria.android.util.UserInfoManager;
import com.evroria.android.util.Utility;
import com.squareup.otto.Subscribe;
import com.twilio.auth.TwilioAuth;

import cz.msebera.android.httpclient.Header;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  This is the main Activity of the application.
 *  It holds two fragments in the ViewPager:
 *      1. DomainListFragment - displays a list of registered domains
 *      2. DomainSearchFragment - contains a search form, displays results
 *
 *  You can navigate between fragments by 2 ways:
 *      1. Switch picture in Action bar
 *      2. Swipe Left/Right gesture
 */
public class MainActivity extends BaseActivity implements DomainListFragment.LoadingStateProvider,
                                                          DomainListFragment.LoadMoreListenerProvider,
                                                          DomainListFragment.MainFragmentProvider,
                                                          DomainSearchFragment.MixpanelProvider,
                                                          DurationDialog.DurationDialogListener{
    /**
     * Request code for the nearby-device permission asked for from the OneTouch dialog;
     * onRequestPermissionsResult matches on it to resume the final registration step.
     */
    private final int REQUEST_PERMISSION_BL_GRANTED = 13;

    /**
     * Obtained once in onCreate from the Application; the background registration and the
     * confirmation request both use it, and the background task skips registering when it is null.
     */
    private TwilioAuth twilioAuth;
    /**
     * Request code passed to startActivityForResult when opening the requests list;
     * onActivityResult only acts on results that carry it.
     */
    private static final int AUTHY_ACTIVITY_LIST_REQUEST = 11427;

    /**
     * The number of pages in the ViewPager.
     */
    private static final int NUM_PAGES = 2;
    /**
     * Page positions in the pager; the adapter, the page callback, the switch icons and
     * onBackPressed all assume the list at 0 and search at 1, and the adapter treats every other
     * position as search.
     */
    private static final int DOMAIN_LIST_FRAGMENT_POSITION = 0;
    private static final int SEARCH_FRAGMENT_POSITION = 1;

    /**
     * The two action-bar switch icons; syncSwitchButton enables exactly one, the one matching the
     * current page, and the click handlers only change page when the tapped icon is not already
     * enabled.
     */
    private SwitchIconView mDomainSwitchIconView;
    private SwitchIconView mSearchSwitchIconView;
    private ViewPager2 mPager;

    /**
     * Replaced each time showOneTouchDialog runs; every use first checks for null, and the UI
     * refreshes after API replies also check isVisible.
     */
    private OneTouchDialog mOneTouchDialog;
    /**
     * Set while a registration-token, device-registration or confirmation request is pending; the
     * token poller skips a round while it is true, and the callbacks of that chain reset it when
     * they finish or fail.
     */
    private boolean mOneTouchRegistrationInProgress;
    /**
     * True while the isonetouchenabled request is pending, so the status poller does not send a
     * second one.
     */
    private boolean mOneTouchStatusRequestInProgress;
    /**
     * Set when a status request is sent and cleared again on error replies and failures, so
     * onResume keeps retrying the status check until one succeeds.
     */
    private boolean mFirstOneTouchStatusRequestCompleted;
    /**
     * Set when a status or token request fails with 401 or 403; both pollers pause their requests
     * while it is true, and a later successful reply or a new access token clears it.
     */
    private boolean mWaitingOnNewAccessToken;

    /**
     * Created in onCreate and replaced by restored instances on recreation; the pager adapter
     * hands out these same objects, so event handlers that call them reach the visible pages.
     */
    private DomainSearchFragment mDomainSearchFragment;
    private DomainListFragment mDomainListFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the app context is the app's own Application subclass; the client read
        // here is reused by every later registration and confirmation call.
        twilioAuth = ((Application)Application.getAppContext()).getTwilioAuth();
        setContentView(R.layout.activity_main);

        mDomainSwitchIconView = findViewById(R.id.domainSwitchIconView);
        mSearchSwitchIconView = findViewById(R.id.searchSwitchIconView);
        View domainSwitchLayout = findViewById(R.id.domainSwitchLinearLayout);
        View searchSwitchLayout = findViewById(R.id.searchSwitchLinearLayout);

        mPager = findViewById(R.id.pager);
        mDomainListFragment = new DomainListFragment();
        mDomainSearchFragment = new DomainSearchFragment();
        // On a recreation the pager gets back the pages it had, which the fragment manager has
        // restored; the fields must be those, not new instances the pager never shows.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DomainListFragment) {
                mDomainListFragment = (DomainListFragment) fragment;
            } else if (fragment instanceof DomainSearchFragment) {
                mDomainSearchFragment = (DomainSearchFragment) fragment;
            }
        }

        // Defaults to the search page when the launching intent carries no flag.
        boolean showDomainTab = false;

        // showDomainTab could be passed via Bundle

        if ((getIntent() != null) && (getIntent().getExtras() != null) && getIntent().getExtras().containsKey("com.evroria.extra.show_domain_list")) {
            // The extra is only read when present, so an intent without it keeps the default of
            // false.
            showDomainTab = getIntent().getExtras().getBoolean("com.evroria.extra.show_domain_list");
        }

        // Instantiate a ScreenSlidePagerAdapter for the ViewPager2.
        ScreenSlidePagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(this);
        mPager.setAdapter(pagerAdapter);

        // Determine default page that should be shown
        int pageNumber = showDomainTab ? 1 : 0;
        // Maps the flag to a page index: true gives 1, then (1 + 1) % 2 = 0, the domain list;
        // false gives 0, then (0 + 1) % 2 = 1, the search page.
        pageNumber = (pageNumber + 1) % NUM_PAGES;
        // The page callback is registered only after this call, so the selection made here is not
        // handled by onPageSelected; the sync calls below set the icons and the action-bar button
        // for the initial page instead.
        mPager.setCurrentItem(pageNumber);
        mPager.registerOnPageChangeCallback(new ScreenSlidePageChangeListener());

        // Attach Click listeners for switch button
        domainSwitchLayout.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { if (!mDomainSwitchIconView.isIconEnabled()) changePage(); } });
        searchSwitchLayout.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { if (!mSearchSwitchIconView.isIconEnabled()) changePage(); } });

        syncSwitchButton();
        refreshLeftActionBarButton();

        // Subscribe for events which could be triggered by fragments
        EventBus.getBus().register(this);

        ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume repeats the status check until one request has succeeded, after which
        // resumes no longer trigger it.
        if (!mFirstOneTouchStatusRequestCompleted) {
            refreshOneTouchStatus();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Undoes the register in onCreate so no later events reach this destroyed activity.
        EventBus.getBus().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs on the list page, or on the search page when the search
        // fragment reports that it did not consume the press.
        if ((mPager.getCurrentItem() != SEARCH_FRAGMENT_POSITION) || ((mPager.getCurrentItem() == SEARCH_FRAGMENT_POSITION) && !mDomainSearchFragment.backPressedHandle())) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Try to read keys from any intent filters set up
        Branch branch = Branch.getInstance();
        // Passing the launching intent's data lets the Branch session read any deep-link
        // parameters; the outcome is only logged.
        branch.initSession(new Branch.BranchReferralInitListener(){
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    Log.i("BRANCH SDK", referringParams.toString());
                } else {
                    Log.i("BRANCH SDK", error.getMessage());
                }
            }
        }, getIntent().getData(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the stored one so that getIntent() and the reinitialised Branch
        // session see the latest link.
        this.setIntent(intent);
        Branch.getInstance().reInitSession(this, branchReferralInitListener);
    }

    private Branch.BranchUniversalReferralInitListener branchReferralInitListener = new Branch.BranchUniversalReferralInitListener() {
        @Override
        public void onInitFinished(BranchUniversalObject branchUniversalObject, LinkProperties linkProperties, BranchError error) {

        }
    };

    @Subscribe
    public void loginButtonEvent(ActionBarLoginButtonEvent event) {
        openLoginActivity();
    }

    @Subscribe
    public void actionBarLogoutEvent(ActionBarRightTextButtonEvent event) {
        // Only events tagged with this class's simple name are handled, so the same button event
        // aimed at another screen is ignored.
        if ( (event.getCallerClassName() != null) && event.getCallerClassName().equals(this.getClass().getSimpleName())) {
            // Logout runs before the status refresh, which, when no user is logged in, only
            // redraws the action-bar button and sends no request.
            logout();
            refreshOneTouchStatus();

            // The warning appears only while the device is still registered with Authy after the
            // logout steps above.
            if (((Application) getApplicationContext()).isDeviceRegisteredInAuthy()) {
                showLogoutWarningDialog();
            }
        }
    }

    @Subscribe
    public void actionBarMenuButtonEvent(ActionBarMenuButtonEvent event) {
        // Logged-out users without a registered device get a plain page switch instead of any 2FA
        // flow.
        if (!AuthManager.isLoggedIn(getApplicationContext()) && !((Application) getApplicationContext()).isDeviceRegisteredInAuthy()) {
            changePage();

        } else {
            // The cached device status picks among three outcomes: a device paired to a different
            // user gets a warning, a registered device opens the requests list, and otherwise the
            // pairing dialog opens.
            int deviceStatus = AuthManager.getOneTouchDeviceStatus(Application.getAppContext());
            if (deviceStatus == OneTouchRegistrationStatus.REGISTERED_FOR_DIFFERENT_USER.getValue()) {
                showPairDeviceWarningDialog();
                refreshOneTouchStatus();

            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        // On Android 13 and later the notification permission is asked for here;
                        // the flow below continues without waiting for the answer, and code 101 is
                        // not matched in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
                    }
                }

                // Both the app-level Authy registration and a stored status other than
                // NOT_REGISTERED are required to open the requests list; either one alone leads to
                // the pairing dialog.
                if (((Application) getApplicationContext()).isDeviceRegisteredInAuthy() && (deviceStatus != OneTouchRegistrationStatus.NOT_REGISTERED.getValue())) {
                    refreshOneTouchStatus();
                    openAuthyRequestsActivity();

                } else {
                    showOneTouchDialog();
                }
            }
        }
    }

    @Subscribe
    public void loadMoreEvent(LoadMoreEvent event) {
        // Same caller-name filter as the logout handler, so load-more events meant for other
        // screens are ignored.
        if ((event.getCallerClassName() != null) && event.getCallerClassName().equals(this.getClass().getSimpleName())) {
            // Logged-out users have no domain list to page through, so the request is dropped.
            if (AuthManager.isLoggedIn(getApplicationContext())) {
                mDomainListFragment.loadMore();
            }
        }
    }

    @Subscribe
    public void logoClickEvent(ActionBarLogoClickEvent event) {
        // Building a dialog once the activity has stopped or begun finishing can throw, so the
        // handler returns early; the catch below still reports any RuntimeException as a warning.
        if(isFinishing() || isOnStopCalled()){
            return;
        }

        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            final EditText edittext = new EditText(MainActivity.this);
            // Number-only input; the text goes as typed to Utility.saveBSBServerID with no check
            // here, so an empty entry is passed on too.
            edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
            builder.setTitle(Application.getAppContext().getResources().getString(R.string.server_switch_title));
            // The message is formatted with the currently saved server ID so the user sees the
            // value being replaced.
            builder.setMessage(Application.getAppContext().getResources().getString(R.string.server_switch_message,Utility.getBSBServerID()));
            builder.setView(edittext);
            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Utility.saveBSBServerID(edittext.getText().toString());
                }
            });
            builder.setNegativeButton("Cancel", null);
            builder.show();
        } catch(RuntimeException e) {
            Bugsnag.notify(e, new OnErrorCallback() {
                @Override
                public boolean onError(Event bugEvent) {
                    bugEvent.setSeverity(Severity.WARNING);
                    return true;
                }
            });
        }
    }

    @Subscribe
    public void accessTokenReceivedEvent(AccessTokenReceivedEvent event) {
        // On a new access token the list loads data and the pager animates to it, then the status
        // check and the registration-token request are retried with the new credentials.
        mDomainListFragment.loadMore();
        mPager.setCurrentItem(DOMAIN_LIST_FRAGMENT_POSITION, true);

        refreshOneTouchStatus();
        // The token is requested here for the platform ANDROID_ID, while the no-argument overload
        // uses the OneTouch device id stored in AuthManager.
        String device_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        getRegistrationToken(device_id);
        // Cleared once the requests are queued, so the dialog's pollers may send again on their
        // next round.
        mWaitingOnNewAccessToken = false;
    }

    @Subscribe
    public void getDomainAvailabilityEvent(final GetDomainAvailabilityEvent event) {
        // The search is tracked at once but run 500 ms later through a Handler on this thread's
        // looper; the event object is captured so its input is read when the runnable fires.
        trackMixpanelEvent("Search");

        // Search after a short delay
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mDomainSearchFragment.getDomainAvailability(event.getUserInput());
            }
        }, 500);
    }

    @Subscribe
    public void removeHistoryEvent(RemoveHistoryEvent event) {
        // A missing record, for example one already removed, leaves the history as it is;
        // otherwise the record is deleted and the history redrawn.
        DomainSearchHistory record = DomainSearchHistory.findSearchHistoryById(event.getHistoryId());
        if(record != null) {
            record.delete();
            mDomainSearchFragment.showSearchHistory();
        }
    }

    @Subscribe
    public void refreshCartEvent(RefreshCartEvent event) {
        // Cart info is only refreshed while the search page is shown; on the list page the event
        // is ignored.
        if (mPager.getCurrentItem() == SEARCH_FRAGMENT_POSITION) {
            mDomainSearchFragment.updateCartInfo();
        }
    }

    /**
     * Opens LoginActivity to perform login/register actions
     */
    private void openLoginActivity() {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // The extra selects the login variant of the screen; the slide-up animation applies to the
        // entering screen with no exit animation for this one.
        intent.putExtra("com.evroria.login_page_style", LoginActivity.LoginPageStyle.LOGIN);

        startActivity(intent);
        overridePendingTransition(R.anim.slide_up_modal_window, 0);
    }

    @Override
    public Boolean isFullDomainListLoadingDone() {
        // Loading state lives in inherited fields, so DomainListFragment reads and writes it
        // through this activity rather than holding it itself.
        return doneLoading;
    }

    @Override
    public void setFullDomainListLoadingDone(Boolean isDone) {
        doneLoading = isDone;
    }

    @Override
    public void setDomainListLoadingInProgress(Boolean inProgress) {
        loading = inProgress;
    }

    @Override
    public Boolean isDomainListLoadingInProgress() {
        return loading;
    }

    @Override
    public AbsListView.OnScrollListener getListener() {
        // Supplies the inherited scroll listener that the domain list uses to ask for more items.
        return loadMoreListener();
    }

    @Override
    public void showSearchFragment() {
        // Animated switch; the page callback then hides the logout button and syncs the icons.
        mPager.setCurrentItem(SEARCH_FRAGMENT_POSITION, true);
    }

    private void hideLogoutButton() {
        // rightTextButton is inherited; the page callback shows it only on the list page for a
        // logged-in user and hides it on the search page.
        rightTextButton.setVisibility(View.GONE);
    }

    protected void showLogoutButton() {
        rightTextButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void track(String action) {
        trackMixpanelEvent(action);
    }

    private void logout() {
        AuthManager.logout(this);
        updateLeftButtons();
        // Local cart, search history, cached TLD prices, the cart key and cached user info are all
        // wiped so the next user starts empty.
        CartManager.getManager().emptyCart(this);
        DomainSearchHistory.deleteAll();
        TldPrice.deleteAll();
        Utility.removeCartKey(this);
        UserInfoManager.getInstance().clean();

        // Refresh User Interface
        mDomainSearchFragment.clearInputAndShowHistory();
        showSearchFragment();
        mDomainListFragment.resetDomainList();
    }

    /**
     * DurationDialogListener is implemented in the Activity that creates DurationDialog (this Activity),
     * and handles onSelectedDuration event
     */
    @Override
    public void onSelectedDuration(int durationYears) {
        // Forwards the chosen number of years to the search fragment unchanged.
        mDomainSearchFragment.onSelectedDuration(durationYears);
    }

    /**
     * A simple pager adapter that represents the domain list and search fragments in sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStateAdapter {

        public ScreenSlidePagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        /**
         * Returns the instances held in the fields, so calls made through mDomainListFragment and
         * mDomainSearchFragment reach the shown pages. Any position other than 0 yields the search
         * fragment. Pages restored on a recreation are not asked for again; onCreate points the
         * fields at them.
         */
        @Override
        public Fragment createFragment(int position) {
            if (position == DOMAIN_LIST_FRAGMENT_POSITION) {
                return mDomainListFragment;

            } else {
                return mDomainSearchFragment;
            }
        }

        @Override
        public int getItemCount() {
            // Fixed at two; the positions match the page constants above.
            return NUM_PAGES;
        }
    }

    private class ScreenSlidePageChangeListener extends ViewPager2.OnPageChangeCallback{
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);

            // The options menu is rebuilt on every page change so it matches the page now shown.
            invalidateOptionsMenu();
            if (position == DOMAIN_LIST_FRAGMENT_POSITION) {
                // Hide keyboard
                mDomainSearchFragment.dismissKeyboard();

                // Ask user to log in
                if (!AuthManager.isLoggedIn(getApplicationContext())) {
                    // Snapping back to search without animation triggers this callback again for
                    // position 1, which hides the logout button and resyncs the icons.
                    mPager.setCurrentItem(SEARCH_FRAGMENT_POSITION, false);
                    // Window touches are blocked so the user cannot swipe again before the login
                    // screen opens 300 ms later; the runnable clears the flag right after starting
                    // the activity.
                    MainActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                    // Open login after a short delay, blocking touches meanwhile
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openLoginActivity();
                            MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        }
                    }, 300);

                } else {
                    // The logout button appears only on the list page, and only for a logged-in
                    // user.
                    showLogoutButton();
                }

            } else {
                hideLogoutButton();
            }
            // Runs for both pages, and also within the nested callback fired by the snap-back
            // above.
            refreshLeftActionBarButton();
            syncSwitchButton();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Pull-to-refresh on the list is disabled while the pager is dragged or settling, so a
            // horizontal swipe isn't read as a refresh; the null checks cover a fragment whose
            // view isn't created yet.
            if ((mDomainListFragment != null) && (mDomainListFragment.mSwipeRefreshLayout != null))
                mDomainListFragment.mSwipeRefreshLayout.setEnabled(state == ViewPager2.SCROLL_STATE_IDLE);
        }
    };


    /* Switch button Start */

    /**
     * Synchronize switch button position with current page
     */
    private void syncSwitchButton() {
        // Exactly one icon is enabled: the domain icon at position 0, the search icon at position
        // 1.
        boolean isOnDomainPage = mPager.getCurrentItem() == DOMAIN_LIST_FRAGMENT_POSITION;
        mDomainSwitchIconView.setIconEnabled(isOnDomainPage);
        mSearchSwitchIconView.setIconEnabled(!isOnDomainPage);
    }

    /**
     * Switch for next page relative to current page
     */
    private void changePage() {
        // With two pages this toggles: 0 becomes 1, and 1 becomes (1 + 1) % 2 = 0.
        int nextPageNumber = (mPager.getCurrentItem() + 1) % NUM_PAGES;
        mPager.setCurrentItem(nextPageNumber, true);
    }

    /* Switch button End */


    /* 2FA Start */

    private void showOneTouchDialog() {

        // Showing a dialog fragment after onStop can throw, so the call is skipped when the
        // activity is stopped or finishing.
        if(isFinishing() || isOnStopCalled()){
            return;
        }

        // A new dialog replaces any earlier reference, so later UI updates only reach this one.
        mOneTouchDialog = new OneTouchDialog();

        try{
            // show() commits its fragment transaction asynchronously, so the listener set right
            // after is already in place when the dialog's lifecycle callbacks run.
            mOneTouchDialog.show(getSupportFragmentManager(), this.getClass().getName());

            mOneTouchDialog.setOneTouchDialogListener(new OneTouchDialog.OneTouchDialogListener() {
                // Poll intervals: 8 000 ms between token requests and 5 000 ms between status
                // checks.
                private final long DURATION_BETWEEN_TOKEN_ASK = TimeUnit.MILLISECONDS.convert(8, TimeUnit.SECONDS);
                private final long DURATION_BETWEEN_STATUS_CHECK = TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS);
                // One Handler on the looper of the thread that shows the dialog, shared by both
                // pollers so dismissDialog can cancel both.
                private final Handler updateHandler = new Handler();
                private final Runnable oneTouchStatusUpdater = new Runnable() {
                    @Override
                    public void run() {
                        // Reschedules itself every 5 s until OneTouch is stored as enabled, then
                        // stops; a round is skipped, not ended, while a status request is pending
                        // or a new token is awaited.
                        if (!AuthManager.isOneTouchEnabled(Application.getAppContext())) {
                            if ((!mWaitingOnNewAccessToken) && (!mOneTouchStatusRequestInProgress)) {
                                refreshOneTouchStatus();
                            }
                            updateHandler.postDelayed(oneTouchStatusUpdater, DURATION_BETWEEN_STATUS_CHECK);
                        }
                    }
                };
                private final Runnable getRegistrationTokenUpdater = new Runnable() {
                    @Override
                    public void run() {
                        // Reschedules itself every 8 s while registration is pending; it asks for
                        // a token only when no chain is running, no token is awaited and the
                        // device isn't already REGISTERED.
                        if (AuthManager.isOneTouchDeviceRegistrationPending(Application.getAppContext()) ) {
                            if ((!mWaitingOnNewAccessToken) && (!mOneTouchRegistrationInProgress)) {
                                boolean isRegistered = AuthManager.getOneTouchDeviceStatus(Application.getAppContext()) == OneTouchRegistrationStatus.REGISTERED.getValue();
                                if (!isRegistered) {
                                    getRegistrationToken();
                                }
                            }
                            updateHandler.postDelayed(getRegistrationTokenUpdater, DURATION_BETWEEN_TOKEN_ASK);
                        }
                    }
                };
                @Override
                public void onResumeDialog() {
                    // Each dialog resume runs an immediate status check and restarts both pollers
                    // at delay 0; removing first keeps each runnable queued at most once.
                    refreshOneTouchStatus();

                    updateHandler.removeCallbacks(oneTouchStatusUpdater);
                    updateHandler.postDelayed(oneTouchStatusUpdater, 0);

                    updateHandler.removeCallbacks(getRegistrationTokenUpdater);
                    updateHandler.postDelayed(getRegistrationTokenUpdater, 0);
                }

                @Override
                public void onDismissDialog() {
                    dismissDialog();

                    // A pending registration gets one more token request on dismissal, since the
                    // pollers stop with the dialog.
                    if (AuthManager.isOneTouchDeviceRegistrationPending(Application.getAppContext()) ) {
                        getRegistrationToken();
                    }
                }

                @Override
                public void onNextStepClicked() {
                    // The next-step button advances by state: confirmed pairing opens the requests
                    // list, OneTouch not enabled opens the web page, a pending registration just
                    // closes the dialog, a missing nearby-device permission on Android 12+ asks
                    // for it, otherwise registration starts.
                    if (AuthManager.isOneTouchRegistrationConfirmed(Application.getAppContext())) {
                        dismissDialog();
                        openAuthyRequestsActivity();

                    } else {
                        if (!AuthManager.isOneTouchEnabled(Application.getAppContext())) {
                            // Open activation URL in browser
                            try {
                                // If no app can handle the link, a toast and an INFO report
                                // replace it; the dialog closes either way.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.domainshop.example?utm_source=Android&utm_medium=App"));
                                startActivity(browserIntent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                                Toast.makeText(Application.getAppContext(),"can't open www.domainshop.example",Toast.LENGTH_LONG).show();
                                Bugsnag.notify(e, new OnErrorCallback() {
                                    @Override
                                    public boolean onError(Event bugEvent) {
                                        bugEvent.setSeverity(Severity.INFO);
                                        return true;
                                    }
                                });
                            }
                            dismissDialog();

                        } else if (AuthManager.isOneTouchDeviceRegistrationPending(Application.getAppContext())) {
                            dismissDialog();

                        } else if ((ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // The answer arrives in onRequestPermissionsResult, which calls
                            // onNextStepClickedFinalStep through the dialog's stored listener.
                            requestPermission(Manifest.permission.BLUETOOTH_CONNECT, REQUEST_PERMISSION_BL_GRANTED);

                        } else {
                            onNextStepClickedFinalStep();
                        }
                    }
                }

                @Override
                public void onNextStepClickedFinalStep() {
                    // The registration request's own success path also asks for a token; the
                    // poller queued here retries 8 s later and keeps going while registration
                    // stays pending.
                    sendOneTouchDeviceRegistrationRequest();

                    // Ask for the registration token after a delay
                    updateHandler.postDelayed(getRegistrationTokenUpdater, DURATION_BETWEEN_TOKEN_ASK);

                    if (mOneTouchDialog != null) {
                        mOneTouchDialog.forceUpdateUI();
                    }
                }

                private void dismissDialog() {
                    if (mOneTouchDialog != null) {
                        try {
                            // dismiss() can throw IllegalStateException once the state has been
                            // saved; it is reported at INFO level instead of crashing.
                            mOneTouchDialog.dismiss();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            Bugsnag.notify(e, new OnErrorCallback() {
                                @Override
                                public boolean onError(Event bugEvent) {
                                    bugEvent.setSeverity(Severity.INFO);
                                    return true;
                                }
                            });
                        }
                    }

                    // Both pollers are cancelled whether or not the dismiss succeeded.
                    updateHandler.removeCallbacks(oneTouchStatusUpdater);
                    updateHandler.removeCallbacks(getRegistrationTokenUpdater);
                }
            });

        } catch (RuntimeException e) {
            // Any RuntimeException from showing the dialog or attaching its listener is reported
            // as a warning; mOneTouchDialog still refers to the new instance.
            Bugsnag.notify(e, new OnErrorCallback() {
                @Override
                public boolean onError(Event bugEvent) {
                    bugEvent.setSeverity(Severity.WARNING);
                    return true;
                }
            });
        }
    }

    private void requestPermission(String permission, int requestCode) {
        ActivityCompat.requestPermissions(this,
                new String[] { permission },
                requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Only the nearby-device request code is handled; a grant resumes registration through the
        // current dialog's listener, while a denial or an empty result, as from a cancelled
        // request, shows a toast.
        if (requestCode == REQUEST_PERMISSION_BL_GRANTED) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mOneTouchDialog != null) {
                    mOneTouchDialog.getOneTouchDialogListener().onNextStepClickedFinalStep();
                }
            } else {
                Toast.makeText(Application.getAppContext(), "Permission denied. Please allow nearby device access.", Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    private void refreshLeftActionBarButton() {
        // Visibility and icon use different tests: the button is shown only when OneTouch is
        // enabled, and the icon reads on when OneTouch is enabled or the device is registered with
        // Authy.
        boolean useOneTouch = AuthManager.isOneTouchEnabled(getApplicationContext());
        boolean shouldShowAsOn = useOneTouch || ((Application) getApplicationContext()).isDeviceRegisteredInAuthy();

        boolean shouldShowButton = AuthManager.isOneTouchEnabled(getApplicationContext());
        if (shouldShowButton) {
            mOneTouchMenuButton.setVisibility(View.VISIBLE);
        } else {
            mOneTouchMenuButton.setVisibility(View.GONE);
        }

        int iconResource = shouldShowAsOn ? R.drawable.two_fa_on : R.drawable.two_fa_off;
        mOneTouchMenuButton.setImageResource(iconResource);

        // The cast assumes the button's parent uses margin layout params; the left margin is
        // reapplied from the dimension resource on every refresh.
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mOneTouchMenuButton.getLayoutParams();
        marginLayoutParams.leftMargin = (int) getResources().getDimension(R.dimen.action_bar_two_fa_margin_left);
        mOneTouchMenuButton.setLayoutParams(marginLayoutParams);
    }

    private void refreshOneTouchStatus() {
        // Logged-out users get only a button redraw; no request is sent and
        // mFirstOneTouchStatusRequestCompleted keeps its value, so onResume tries again.
        if (!AuthManager.isLoggedIn(Application.getAppContext())) {
            refreshLeftActionBarButton();
            return;
        }

        try {
            // Marked completed before sending; the error and failure paths below undo it so a
            // later onResume retries.
            mFirstOneTouchStatusRequestCompleted = true;
            mOneTouchStatusRequestInProgress = true;
            ApiRequest apiRequest = new ApiRequest(this);
            apiRequest.get("auth/isonetouchenabled",
                    new OneTouchEnabledParams(this, getMobileDeviceId()),
                    new JsonApiResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            ErrorParser errorParser = new ErrorParser();
                            errorParser.parseResponse(response);

                            // An error code, or an error that the utility handles, ends the
                            // attempt with both flags cleared and stored state untouched.
                            if (errorParser.getFirstErrorCode() > 0 || Utility.handleErrorFromSuccessResponse(response)) {
                                mFirstOneTouchStatusRequestCompleted = false;
                                mOneTouchStatusRequestInProgress = false;
                                return;
                            }

                            boolean newIsOneTouchEnabledValue = false;
                            int newDeviceStatusValue = 0;
                            try {
                                // A missing is_enabled counts as false, and a false value clears
                                // the stored OneTouch device id, approval and confirmation.
                                newIsOneTouchEnabledValue = response.has("is_enabled") ? response.getBoolean("is_enabled") : false;
                                if (!newIsOneTouchEnabledValue) {
                                    AuthManager.setOneTouchDeviceID(Application.getAppContext(), null);
                                    AuthManager.setOneTouchDeviceApproved(Application.getAppContext(), false);
                                    AuthManager.setOneTouchRegistrationConfirmed(Application.getAppContext(), false);
                                }
                                // A missing device_status counts as 0; a parse error also falls
                                // back to 0 and makes onResume retry.
                                newDeviceStatusValue = response.has("device_status") ? response.getInt("device_status") : 0;

                            } catch (JSONException e) {
                                e.printStackTrace();
                                mFirstOneTouchStatusRequestCompleted = false;
                                newDeviceStatusValue = 0;
                            }

                            boolean oneTouchEnabled = AuthManager.isOneTouchEnabled(Application.getAppContext());
                            // Stored values are only written when they differ from the reply, so
                            // the dialog refresh and the status-changed event fire only on a real
                            // change.
                            if (oneTouchEnabled != newIsOneTouchEnabledValue) {
                                oneTouchEnabled = newIsOneTouchEnabledValue;
                                AuthManager.setOneTouchEnabled(Application.getAppContext(), oneTouchEnabled);
                                if ((mOneTouchDialog != null) && mOneTouchDialog.isVisible()) {
                                    mOneTouchDialog.updateUI();
                                }
                            }

                            int currentDeviceStatus = AuthManager.getOneTouchDeviceStatus(Application.getAppContext());
                            if (currentDeviceStatus != newDeviceStatusValue) {
                                currentDeviceStatus = newDeviceStatusValue;
                                AuthManager.setOneTouchDeviceStatus(Application.getAppContext(), currentDeviceStatus);
                                // The event carries no data; subscribers read the new status from
                                // AuthManager.
                                EventBus.getBus().post(new OneTouchDeviceStatusChangedEvent());
                            }

                            refreshLeftActionBarButton();

                            mOneTouchStatusRequestInProgress = false;
                            // A successful status reply shows the token works, so the pollers may
                            // send again.
                            mWaitingOnNewAccessToken = false;
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);

                            failureHandling(statusCode);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);

                            failureHandling(statusCode);
                        }

                        private void failureHandling(int statusCode) {
                            mFirstOneTouchStatusRequestCompleted = false;
                            mOneTouchStatusRequestInProgress = false;
                            // 401 and 403 pause both pollers until a new access token or a later
                            // success clears the flag; other codes leave the next poll round free
                            // to retry.
                            if (statusCode == 401 || statusCode == 403) {
                                // Token becomes invalid, mark it as waiting for new
                                mWaitingOnNewAccessToken = true;
                            }
                        }
                    });

        } catch (AccessTokenExpiredException e) {
            // One of the request calls throws this when the stored token has expired; nothing is
            // sent, so only the in-progress flag is cleared and
            // mFirstOneTouchStatusRequestCompleted stays true.
            refreshLeftActionBarButton();
            mOneTouchStatusRequestInProgress = false;
        }
    }

    private void sendOneTouchDeviceRegistrationRequest() {
        String deviceName = "";
        // The Bluetooth adapter name is sent as the device name; with no adapter, or when reading
        // the name throws a SecurityException, an empty name is sent.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            try {
                deviceName = mBluetoothAdapter.getName();
            } catch (SecurityException securityException) {

            }
        }
        // The id from Utility is both sent with the request and, on success, stored as the
        // OneTouch device id.
        String device_id = getMobileDeviceId();

        try {
            ApiRequest apiRequest = new ApiRequest(this);
            apiRequest.post("auth/registeronetouchdevice",
                    new RegisterDeviceParams(this, deviceName, device_id),
                    new JsonApiResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            ErrorParser errorParser = new ErrorParser();
                            errorParser.parseResponse(response);
                            if (errorParser.getFirstErrorCode() > 0 || Utility.handleErrorFromSuccessResponse(response)) {
                                return;
                            }

                            String oneTouchDeviceId = AuthManager.getOneTouchDeviceID(Application.getAppContext());
                            if (oneTouchDeviceId != device_id) {
                                oneTouchDeviceId = device_id;
                                AuthManager.setOneTouchDeviceID(Application.getAppContext(), oneTouchDeviceId);
                            }

                            // A missing is_approved counts as false, and the stored approval is
                            // overwritten only when it differs.
                            boolean isOneTouchDeviceApproved = false;
                            try {
                                isOneTouchDeviceApproved = response.has("is_approved") ? response.getBoolean("is_approved") : false;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            boolean isApproved = AuthManager.isOneTouchDeviceApproved(Application.getAppContext());
                            if (isApproved != isOneTouchDeviceApproved) {
                                isApproved = isOneTouchDeviceApproved;
                                AuthManager.setOneTouchDeviceApproved(Application.getAppContext(), isApproved);
                            }
                            // A successful registration moves straight to the token request, which
                            // reads the id stored just above.
                            getRegistrationToken();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                        }
                    });

        } catch (AccessTokenExpiredException e) {
            refreshLeftActionBarButton();
        }
    }

    /**
     * Uses the stored OneTouch device id, which a status reply with is_enabled false sets to null.
     */
    private void getRegistrationToken() {
        String device_id = AuthManager.getOneTouchDeviceID(Application.getAppContext());
        getRegistrationToken(device_id);
    }

    private boolean isDeviceCanBeRegisteredAgain() {
        int deviceStatus = AuthManager.getOneTouchDeviceStatus(Application.getAppContext());
        // Statuses that still allow pairing: REGISTERED_POSSIBLE, NOT_REGISTERED or UNKNOWN.
        return (deviceStatus == OneTouchRegistrationStatus.REGISTERED_POSSIBLE.getValue()) ||
               (deviceStatus == OneTouchRegistrationStatus.NOT_REGISTERED.getValue()) ||
               (deviceStatus == OneTouchRegistrationStatus.UNKNOWN.getValue());
    }

    private void getRegistrationToken(final String device_id) {
        // A token is requested when the device isn't registered with Authy, or when its status
        // still allows registering again; otherwise nothing is sent and the in-progress flag is
        // left as it was.
        if (!(((Application) getApplicationContext()).isDeviceRegisteredInAuthy()) || isDeviceCanBeRegisteredAgain()) {
            mOneTouchRegistrationInProgress = true;

            try {
                ApiRequest apiRequest = new ApiRequest(this);
                apiRequest.get("auth/getonetouchregistrationtoken",
                        new GetAuthyRegistrationTokenParams(this, device_id),
                        new JsonApiResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                ErrorParser errorParser = new ErrorParser();
                                errorParser.parseResponse(response);
                                // The error-code check and the utility error check each clear the
                                // in-progress flag and stop, leaving stored state untouched.
                                if (errorParser.getFirstErrorCode() > 0) {
                                    mOneTouchRegistrationInProgress = false;
                                    return;
                                }
                                if (Utility.handleErrorFromSuccessResponse(response)) {
                                    mOneTouchRegistrationInProgress = false;
                                    return;
                                }
                                boolean isApproved = false;
                                boolean isAlreadyRegistered = false;
                                String authyDeviceRegisterToken = null;
                                try {
                                    // Missing keys default to not approved, no token and not
                                    // registered; a parse error keeps whatever was read before it.
                                    isApproved = response.has("is_approved") ? response.getBoolean("is_approved") : false;
                                    authyDeviceRegisterToken = response.has("registration_token") ? response.getString("registration_token") : null;
                                    isAlreadyRegistered = response.has("is_registered") ? response.getBoolean("is_registered") : false;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Registration needs both approval and a non-empty token; for
                                // example is_approved true with an empty token still counts as not
                                // ready.
                                boolean registerDevice = isApproved && authyDeviceRegisterToken != null && authyDeviceRegisterToken.length() > 0;
                                if (registerDevice) {
                                    // Stored first, because the confirmation sends the stored id.
                                    String oneTouchDeviceId = AuthManager.getOneTouchDeviceID(Application.getAppContext());
                                    if (oneTouchDeviceId != device_id) {
                                        oneTouchDeviceId = device_id;
                                        AuthManager.setOneTouchDeviceID(Application.getAppContext(), oneTouchDeviceId);
                                    }

                                    // An Authy-registered device skips the Twilio registration and
                                    // goes straight to confirmation; otherwise registerDevice
                                    // registers it and then confirms.
                                    if (((Application) getApplicationContext()).isDeviceRegisteredInAuthy()) {
                                        mOneTouchRegistrationInProgress = false;
                                        confirmOneTouchRegistration();

                                    } else {
                                        registerDevice(authyDeviceRegisterToken);
                                    }

                                } else {
                                    // With no usable token and is_registered false, the stored
                                    // registration is reset and the status re-read; an
                                    // already-registered device keeps its state.
                                    if (!isAlreadyRegistered) {
                                        AuthManager.resetOneTouchDeviceRegistration(getApplicationContext());
                                        refreshOneTouchStatus();
                                        if ((mOneTouchDialog != null) && mOneTouchDialog.isVisible()) {
                                            mOneTouchDialog.updateUI();
                                        }
                                    }
                                    mOneTouchRegistrationInProgress = false;
                                }
                                // A successful token reply clears the token wait so the pollers
                                // resume.
                                mWaitingOnNewAccessToken = false;
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);

                                failureHandling(statusCode);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                super.onFailure(statusCode, headers, responseString, throwable);

                                failureHandling(statusCode);
                            }

                            private void failureHandling(int statusCode) {
                                // Unlike the status handler, this one leaves
                                // mFirstOneTouchStatusRequestCompleted alone and only ends the
                                // chain.
                                if (statusCode == 401 || statusCode == 403) {
                                    // Token becomes invalid, mark it as waiting for new
                                    mWaitingOnNewAccessToken = true;
                                }
                                mOneTouchRegistrationInProgress = false;
                            }
                        });

            } catch (AccessTokenExpiredException e) {
                mOneTouchRegistrationInProgress = false;
                refreshLeftActionBarButton();
            }
        }
    }

    private void confirmOneTouchRegistration() {
        // Confirmation runs only once the app reports the device registered in Authy; otherwise
        // the chain ends here with the flag cleared.
        if (!(((Application) getApplicationContext()).isDeviceRegisteredInAuthy())) {
            mOneTouchRegistrationInProgress = false;
            return;
        }

        final String device_id = AuthManager.getOneTouchDeviceID(Application.getAppContext());

        try {
            ApiRequest apiRequest = new ApiRequest(this);
            apiRequest.post("auth/confirmonetouchregistration",
                    new ConfirmRegistrationParams(this, device_id, twilioAuth.getDeviceId()),
                    new JsonApiResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            ErrorParser errorParser = new ErrorParser();
                            errorParser.parseResponse(response);
                            if (errorParser.getFirstErrorCode() > 0) {
                                mOneTouchRegistrationInProgress = false;
                                return;
                            }
                            if (Utility.handleErrorFromSuccessResponse(response)) {
                                mOneTouchRegistrationInProgress = false;
                                return;
                            }

                            boolean isSuccess = false;
                            try {
                                // A missing success key, or one that fails to parse, counts as
                                // failure.
                                isSuccess = response.has("success") ? response.getBoolean("success") : false;
                            } catch (JSONException jsonException) {
                                jsonException.printStackTrace();
                            }

                            boolean isOneTouchConfirmed = AuthManager.isOneTouchRegistrationConfirmed(Application.getAppContext());
                            if (isOneTouchConfirmed != isSuccess) {
                                isOneTouchConfirmed = isSuccess;
                                AuthManager.setOneTouchRegistrationConfirmed(Application.getAppContext(), isOneTouchConfirmed);
                                if ((mOneTouchDialog != null) && mOneTouchDialog.isVisible()) {
                                    mOneTouchDialog.updateUI();
                                }
                            }

                            // Success marks the device REGISTERED locally; failure resets the
                            // stored registration and re-reads the status from the server.
                            if (isSuccess) {
                                AuthManager.setOneTouchDeviceStatus(Application.getAppContext(), OneTouchRegistrationStatus.REGISTERED.getValue());
                            } else {
                                AuthManager.resetOneTouchDeviceRegistration(Application.getAppContext());
                                refreshOneTouchStatus();
                            }
                            mOneTouchRegistrationInProgress = false;
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);

                            // Failures only end the chain; neither the status flags nor the token
                            // wait change here.
                            mOneTouchRegistrationInProgress = false;
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);

                            mOneTouchRegistrationInProgress = false;
                        }
                    });

        } catch (AccessTokenExpiredException e) {
            refreshLeftActionBarButton();
            mOneTouchRegistrationInProgress = false;
        }
    }

    private void registerDevice(final String authyDeviceRegisterToken) {
        new AuthyExecutor<Void>(new AuthyActivityListener<Void>() {
            @Override
            public void onSuccess(Void data) {
                // The background task has asked for the confirmation already; the executor holds
                // this listener only weakly, so the confirmation can't wait on it.
            }

            @Override
            public void onError(Exception e) {
                // A registration error ends the chain and tells the user; a BadTokenException from
                // the toast is swallowed.
                mOneTouchRegistrationInProgress = false;

                try {
                    Toast.makeText(Application.getAppContext(),"Error registering the device",Toast.LENGTH_LONG).show();
                } catch (WindowManager.BadTokenException e2) {

                }
            }
        }) {
            @Override
            public Void executeOnBackground() {
                // With no Twilio client nothing is registered and no confirmation follows.
                if (twilioAuth != null) {
                    // The push token from FirebaseInstanceId goes along with the registration
                    // token.
                    twilioAuth.registerDevice(authyDeviceRegisterToken, FirebaseInstanceId.getInstance().getToken());
                    // Confirmation is sent from the main thread since it touches activity fields
                    // and the dialog; it returns early if the device still isn't registered in
                    // Authy.
                    runOnUiThread(() -> confirmOneTouchRegistration());
                }

                return null;
            }
        }.execute();
    }

    private void showLogoutWarningDialog() {
        showWarningDialogById(R.string.dialog_2fa_warning_body);
    }

    private void showPairDeviceWarningDialog() {
        // An empty name is used when no user info is cached.
        String userName = "";
        if (UserInfoManager.getInstance().getUser() != null) {
            userName = UserInfoManager.getInstance().getUser().getUserName();
        }

        showWarningDialog(Application.getAppContext().getResources().getString(R.string.pair_device_is_not_possible, userName));
    }

    /**
     * Both overloads lead to the two-argument builder: a null message means the string resource id
     * is used, otherwise the text is, and the id is ignored.
     */
    private void showWarningDialogById(int messageID) {
        showWarningDialog(messageID, null);
    }

    private void showWarningDialog(CharSequence message) {
        showWarningDialog(0, message);
    }

    private void showWarningDialog(int messageID, CharSequence message) {
        // Same stopped-or-finishing guard as the other dialogs; failures while showing are
        // reported as warnings, not thrown.
        if(isFinishing() || isOnStopCalled()){
            return;
        }

        try{
            WarningDialogFragment warningDialogFragment = new WarningDialogFragment();
            if (message == null) {
                warningDialogFragment.setMessageID(messageID);
            } else {
                warningDialogFragment.setMessage(message);
            }

            warningDialogFragment.show(getSupportFragmentManager(), this.getClass().getName());

        } catch (RuntimeException e) {
            Bugsnag.notify(e, new OnErrorCallback() {
                @Override
                public boolean onError(Event bugEvent) {
                    bugEvent.setSeverity(Severity.WARNING);
                    return true;
                }
            });
        }
    }

    private void openAuthyRequestsActivity() {
        Intent intent = new Intent(this, AuthyRequestsListActivity.class);
        // The result comes back to onActivityResult, which can reopen the pairing dialog.
        startActivityForResult(intent, AUTHY_ACTIVITY_LIST_REQUEST);
        overridePendingTransition(R.anim.slide_up_modal_window, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == AUTHY_ACTIVITY_LIST_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                boolean reopenOneTouchDialog = false;

                if (data != null) {
                    // Only RESULT_OK with this extra set to true reopens the dialog, 500 ms later,
                    // through showOneTouchDialog and its lifecycle guard.
                    if (data.hasExtra("com.evroria.extra.show_one_touch_dialog")) {
                        reopenOneTouchDialog = data.getBooleanExtra("com.evroria.extra.show_one_touch_dialog", false);
                    }
                }

                if (reopenOneTouchDialog) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showOneTouchDialog();
                        }
                    }, 500);
                }
            }
        }
    }

    private String getAuthyDeviceID() {
        String deviceUUID = "";

        if (((Application) getApplicationContext()).isDeviceRegisteredInAuthy()) {
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("AUTHY", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                deviceUUID = sharedPreferences.getString("AUTHY_device_uuid", "");
            }
        }
        return deviceUUID;
    }

    private String getMobileDeviceId() {
        // Delegates to Utility with the app's content resolver; the same id is used for status
        // checks and device registration.
        return Utility.getMobileDeviceId(getApplicationContext().getContentResolver());
    }

    /* 2FA End */

}
