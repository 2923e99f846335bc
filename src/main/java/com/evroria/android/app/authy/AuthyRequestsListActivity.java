/*
 * Shows this device's Authy approval requests in one list and lets the user approve or deny each
 * one. Between onStart and onStop a handler fetches the requests every 20 seconds, but only while
 * the device stays registered in Authy. Swipe-to-refresh, bus events and each finished approve or
 * deny also start a fetch. Each fetch runs through an AuthyExecutor, stores its result in
 * mApprovalRequests and rebuilds the adapter's list from it. When a call fails and the device is
 * no longer registered, the one-touch registration is reset and the screen closes.
 */
package com.evroria.android.app.authy;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zendetra.commonandroid.external.TwilioException;
import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Event;
import com.bugsnag.android.OnErrorCallback;
import com.bugsnag.android.Severity;
import com.evroria.android.app.BaseActivity;
import com.evroria.android.app.HeaderActionBarView;
import com.evroria.android.app.R;
import com.evroria.android.event.EventBus;
import com.evroria.android.event.HeaderActionBarCloseEvent;
import com.evroria.android.event.OneTouchDeviceStatusChangedEvent;
import com.evroria.android.event.ReceiveApprovalRequestsEvent;
import com.evroria.android.util.AuthManager;
import com.evroria.android.util.AuthyActivityListener;
import com.evroria.android.util.AuthyExecutor;
import com.squareup.otto.Subscribe;
import com.twilio.auth.TwilioAuth;
import com.twilio.auth.external.ApprovalRequest;
import com.twilio.auth.external.ApprovalRequestStatus;
import com.twilio.auth.external.ApprovalRequests;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AuthyRequestsListActivity extends BaseActivity implements ApprovalRequestSelectedListener {
    /**
     * Selects which status groups are shown. The on-screen order comes from the fixed sequence of
     * checks in updateApprovalRequestList, not from the order of this list.
     */
    private static List<ApprovalRequestStatus> sStatusList = Arrays.asList(ApprovalRequestStatus.pending,
            ApprovalRequestStatus.approved,
            ApprovalRequestStatus.denied,
            ApprovalRequestStatus.expired);
    /**
     * 20 seconds converted to milliseconds, so 20000, which is the delay passed to postDelayed.
     */
    private final long DURATION_BETWEEN_CHECK = TimeUnit.MILLISECONDS.convert(20L, TimeUnit.SECONDS);
    private SwipeRefreshLayout mSwipeRefresh;
    private ApprovalRequestsAdapter approvalRequestsAdapter;
    private final Handler updateHandler = new Handler();
    /**
     * Polls by re-posting itself 20000 ms after each fetch. The chain ends on its own once the
     * device is no longer registered, and onStop removes any pending run.
     */
    private final Runnable approvalRequestsUpdater = new Runnable() {
        @Override
        public void run() {
            if (((com.evroria.android.Application) getApplicationContext()).isDeviceRegisteredInAuthy()) {
                fetchApprovalRequests();
                updateHandler.postDelayed(this, DURATION_BETWEEN_CHECK);
            }
        }
    };

    /**
     * Starts as an empty instance so the first render in onCreate has an object to read. Each
     * successful fetch replaces it whole.
     */
    private ApprovalRequests mApprovalRequests = new ApprovalRequests();
    private TwilioAuth twilioAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Can be null. fetchApprovalRequests returns early in that case, and the approve and deny
        // tasks skip their call.
        twilioAuth = ((com.evroria.android.Application) getApplicationContext()).getTwilioAuth();

        setContentView(R.layout.activity_authy_requests_list);

        getSupportActionBar().hide();
        mSwipeRefresh = findViewById(R.id.swipeRefresh);

        HeaderActionBarView headerActionBarView = findViewById(R.id.authy_action_bar_view);
        headerActionBarView.setTitle("Approval requests");

        approvalRequestsAdapter = new ApprovalRequestsAdapter(this, this);

        RecyclerView approvalRequests = findViewById(R.id.approvalRequests);
        approvalRequests.setAdapter(approvalRequestsAdapter);
        approvalRequests.setLayoutManager(new LinearLayoutManager(this));

        initRefreshListener();
        // At this point it renders the still-empty mApprovalRequests. Real data arrives with the
        // first poll posted in onStart.
        updateApprovalRequestList();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_down_modal_window);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getBus().register(this);

        // Removing before posting keeps a single poll chain if a run is still queued. The zero
        // delay runs the first fetch on a later pass of the message loop, not inside onStart.
        updateHandler.removeCallbacks(approvalRequestsUpdater);
        updateHandler.postDelayed(approvalRequestsUpdater, 0);

        Toast.makeText(com.evroria.android.Application.getAppContext(), "Updating...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops polling while the activity is not visible. It mirrors onStart, as does the bus
        // unregistration below.
        updateHandler.removeCallbacks(approvalRequestsUpdater);
        EventBus.getBus().unregister(this);
    }

    @Subscribe
    public void closeFromHeader(HeaderActionBarCloseEvent e) {
        this.finish();
        overridePendingTransition(0, R.anim.slide_down_modal_window);
    }

    private void fetchApprovalRequests() {
        if (twilioAuth == null) {
            return;
        }

        // Asks the server for all four statuses. The order here only shapes the request; it does
        // not set the display order.
        final List<ApprovalRequestStatus> statusList = Arrays.asList(ApprovalRequestStatus.approved, ApprovalRequestStatus.denied, ApprovalRequestStatus.expired, ApprovalRequestStatus.pending);

        new AuthyExecutor<ApprovalRequests>(
                new AuthyActivityListener<ApprovalRequests>() {
                    @Override
                    public void onSuccess(ApprovalRequests requests) {
                        // Stored before the finishing check, so the latest result is kept even
                        // when the views are no longer updated.
                        mApprovalRequests = requests;
                        if (AuthyRequestsListActivity.this.isFinishing()) {
                            return;
                        }

                        updateApprovalRequestList();
                        // Clears the swipe spinner whether this fetch came from a pull or from the
                        // poll.
                        AuthyRequestsListActivity.this.mSwipeRefresh.setRefreshing(false);
                    }

                    @Override
                    public void onError(Exception e) {
                        AuthyRequestsListActivity.this.mSwipeRefresh.setRefreshing(false);

                        Log.e("AuthyRequestsListActivity", "Error while getting approval requests for device", e);

                        String message = "Unable to fetch approval requests";
                        if (e instanceof TwilioException) {
                            // For a TwilioException the body text replaces the generic message.
                            message = ((TwilioException) e).getBody();
                        }

                        // BadTokenException from showing the toast is swallowed so it cannot
                        // escape the callback.
                        try {
                            Toast.makeText(com.evroria.android.Application.getAppContext(), message, Toast.LENGTH_LONG).show();
                        } catch (WindowManager.BadTokenException ignore) {
                        }

                        // Registration is checked again after the failure. If it is gone, the
                        // local one-touch registration is reset and the screen closes; otherwise
                        // nothing more happens until the next trigger.
                        if (!((com.evroria.android.Application) getApplicationContext()).isDeviceRegisteredInAuthy()) {
                            AuthManager.resetOneTouchDeviceRegistration(com.evroria.android.Application.getAppContext());
                            finish();
                        }
                    }
                }
        ) {
            @Override
            public ApprovalRequests executeOnBackground() {
                return twilioAuth.getApprovalRequests(statusList, null);
            }
        }.execute();
    }

    private void initRefreshListener() {
        // A pull only starts a fetch. The spinner is cleared in that fetch's onSuccess or onError.
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                fetchApprovalRequests();
            }
        });
    }

    private void updateApprovalRequestList() {
        updateApprovalRequestList(new ApprovalRequestsUpdateInfo(mApprovalRequests, sStatusList));
    }

    /**
     * Flattens the grouped requests into one list. For example, with every status selected and a
     * result of 2 pending and 3 expired, the list has 5 rows: the two pending ones first, then the
     * three expired.
     */
    private void updateApprovalRequestList(ApprovalRequestsUpdateInfo updateInfo) {
        List<ApprovalRequest> requests = new ArrayList<ApprovalRequest>();
        List<ApprovalRequestStatus> statuses = updateInfo.getStatusList();
        if (statuses.contains(ApprovalRequestStatus.pending)) {
            requests.addAll(updateInfo.getApprovalRequests().getPending());
        }
        if (statuses.contains(ApprovalRequestStatus.approved)) {
            requests.addAll(updateInfo.getApprovalRequests().getApproved());
        }
        if (statuses.contains(ApprovalRequestStatus.denied)) {
            requests.addAll(updateInfo.getApprovalRequests().getDenied());
        }
        if (statuses.contains(ApprovalRequestStatus.expired)) {
            requests.addAll(updateInfo.getApprovalRequests().getExpired());
        }
        approvalRequestsAdapter.setApprovalRequests(requests);
        // The adapter's contents are replaced whole, so the entire list is redrawn.
        approvalRequestsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onApproveRequest(final ApprovalRequest request) {
        new AuthyExecutor<Void>(
                new AuthyActivityListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        trackMixpanelEvent("Authy Approve Request ok");

                        try {
                            Toast.makeText(com.evroria.android.Application.getAppContext(), getString(R.string.approve_success),
                                    Toast.LENGTH_LONG).show();
                        } catch (WindowManager.BadTokenException ignore) {
                        }

                        // Refetches so the list shows the server's state after the approval.
                        fetchApprovalRequests();
                    }

                    @Override
                    public void onError(Exception e) {
                        handleUpdateApprovalRequestError(e, true);
                    }
                }
        ) {
            @Override
            public Void executeOnBackground() {
                // With no twilioAuth, no call is made and the task still completes normally, so
                // onSuccess runs.
                if (twilioAuth != null) {
                    twilioAuth.approveRequest(request);
                }
                return null;
            }
        }.execute();
    }

    @Override
    public void onDenyRequest(final ApprovalRequest request) {
        new AuthyExecutor<Void>(
                new AuthyActivityListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        // Same flow as approve: track the event, show a toast, then refetch.
                        trackMixpanelEvent("Authy Deny Request ok");

                        try {
                            Toast.makeText(com.evroria.android.Application.getAppContext(), getString(R.string.deny_success),
                                    Toast.LENGTH_LONG).show();
                        } catch (WindowManager.BadTokenException ignore) {
                        }

                        fetchApprovalRequests();
                    }

                    @Override
                    public void onError(Exception e) {
                        // false selects the deny wording for tracking and for the fallback
                        // message.
                        handleUpdateApprovalRequestError(e, false);
                    }
                }
        ) {
            @Override
            public Void executeOnBackground() {
                if (twilioAuth != null) {
                    twilioAuth.denyRequest(request);
                }
                return null;
            }
        }.execute();
    }

    @Override
    public void onShowInfo(String userName) {
        show2FAInfoDialog(userName);
    }

    /**
     * Shared failure path for approve and deny. It reports to Bugsnag at INFO severity and tracks
     * an action-specific event. It then picks a message: a TwilioException flagged as a connection
     * error gets the retry text, and anything else gets a generic approve or deny text.
     */
    private void handleUpdateApprovalRequestError(Exception e, final boolean isApprove) {
        Bugsnag.notify(e, new OnErrorCallback() {
            @Override
            public boolean onError(Event event) {
                event.setSeverity(Severity.INFO);
                // Returning true keeps the event, so the report is sent with the adjusted
                // severity.
                return true;
            }
        });
        trackMixpanelEvent(isApprove ? "Authy Approve Request Error" : "Authy Deny Request Error");

        String message = null;
        if (e instanceof TwilioException) {
            boolean isConnectionError = ((TwilioException) e).isConnectionError();
            if (isConnectionError) {
                message = "Connection problem, please try one more time.";
            }
        }
        if (message == null) {
            message = isApprove ? "Exception while approving request" : "Exception while denying request";
        }

        Log.e("AuthyRequestsListActivity", message, e);
        try {
            Toast.makeText(com.evroria.android.Application.getAppContext(), message, Toast.LENGTH_LONG).show();
        } catch (WindowManager.BadTokenException ignore) {
        }

        // Unlike a failed fetch, a failed action with the device still registered triggers an
        // immediate refetch to resync the list.
        if (!((com.evroria.android.Application) getApplicationContext()).isDeviceRegisteredInAuthy()) {
            AuthManager.resetOneTouchDeviceRegistration(com.evroria.android.Application.getAppContext());
            finish();
        } else {
            fetchApprovalRequests();
        }
    }

    private void show2FAInfoDialog(String userName) {
        // The dialog is shown only while the activity is neither finishing nor stopped. Any
        // RuntimeException thrown while showing it is reported to Bugsnag as a warning instead of
        // being rethrown.
        if (!this.isFinishing() && !isOnStopCalled()) {
            try {
                WarningDialogFragment warningDialogFragment = new WarningDialogFragment();
                warningDialogFragment.setMessageID(R.string.dialog_2fa_warning_info);
                warningDialogFragment.setMessage(this.getResources().getString(R.string.dialog_2fa_warning_info_without_user_name));
                warningDialogFragment.show(getSupportFragmentManager(), getClass().getName());
            } catch (RuntimeException e) {
                Bugsnag.notify(e, new OnErrorCallback() {
                    @Override
                    public boolean onError(Event event) {
                        event.setSeverity(Severity.WARNING);
                        return true;
                    }
                });
            }
        }
    }

    @Override
    public void onRegisterDevice() {
        // Marks the device NOT_REGISTERED, then closes with RESULT_OK and a boolean extra set to
        // true for the calling screen to read.
        AuthManager.setOneTouchDeviceStatus(com.evroria.android.Application.getAppContext(), OneTouchRegistrationStatus.NOT_REGISTERED.getValue());

        Intent resultIntent = new Intent();
        resultIntent.putExtra("com.evroria.extra.show_one_touch_dialog", true);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Subscribe
    public void onRefreshApprovalRequestEvent(ReceiveApprovalRequestsEvent event) {
        // NotificationTokenService posts this event for each approval-request push. The request it
        // carries is ignored, and a full list fetch runs instead.
        fetchApprovalRequests();
    }

    @Subscribe
    public void onChangeOneTouchDeviceStatusEvent(OneTouchDeviceStatusChangedEvent event) {
        // Re-renders from the cached mApprovalRequests without a network call.
        updateApprovalRequestList();
    }

}
