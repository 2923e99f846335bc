/*
 * Shows the user's transfers followed by their domains in one paged list, fetching PAGE_SIZE items
 * per request from the "transfers" endpoint and then from the "domain" endpoint. loadMore calls
 * loadTransfers or loadDomains depending on mCurrentLoadType. A transfer page shorter than
 * PAGE_SIZE resets the page number and switches to domains, and a short domain page marks the
 * whole list done. The loading flags live in the host activity through LoadingStateProvider, so
 * the host must implement all three provider interfaces. onActivityCreated must run before any
 * response arrives, because the handlers use the list, adapter and views it creates.
 */
package com.evroria.android.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Event;
import com.bugsnag.android.OnErrorCallback;
import com.bugsnag.android.Severity;
import com.evroria.android.Application;
import com.evroria.android.api.json.DomainParser;
import com.evroria.android.api.json.TransferParser;
import com.evroria.android.api.request.ApiRequest;
import com.evroria.android.api.request.params.GetDomainListParams;
import com.evroria.android.api.request.params.GetTransfersParams;
import com.evroria.android.api.request.params.RequestParams;
import com.evroria.android.api.response.JsonApiResponseHandler;
import com.evroria.android.app.domains.DomainDetailActivity;
import com.evroria.android.app.domains.DomainListArrayAdapter;
import com.evroria.android.model.Domain;
import com.evroria.android.util.AccessTokenExpiredException;
import com.evroria.android.util.NotificationManager;
import com.evroria.android.util.Utility;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own search button and to list taps. The three provider fields stay null until
 * onAttach fills them, which is why most methods null-check mLoadingStateProvider.
 */
public class DomainListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Each missing interface fails attachment with a RuntimeException naming the context, so a
        // host lacking one is caught at attach time rather than at the first load.
        if (context instanceof LoadingStateProvider) {
            this.mLoadingStateProvider = (LoadingStateProvider) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement LoadingStateProvider");
        }

        if (context instanceof LoadMoreListenerProvider) {
            this.mLoadMoreProvider = (LoadMoreListenerProvider) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement LoadMoreListenerProvider");
        }

        if (context instanceof MainFragmentProvider) {
            this.mMainFragmentProvider = (MainFragmentProvider) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement MainFragmentProvider");
        }

        // Resets to the first transfer page and clears the host's done flag. No view exists yet at
        // this point, so only counters and the provider flag are touched.
        initialSetup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_domain_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list is created anew each time this runs, so earlier items are dropped. The response
        // handlers add to mDomainList and then call notifyDataSetChanged on this adapter.
        mDomainList = new ArrayList<>();
        mArrayAdapter = new DomainListArrayAdapter(getActivity(),
                R.layout.domain_list_item,
                mDomainList);

        mBlankStateLinearLayout = getView().findViewById(R.id.domain_list_blank_state_linear_layout);
        mDomainListView = getView().findViewById(R.id.list);
        mDomainListView.setOnItemClickListener(this);
        mDomainListView.setAdapter(mArrayAdapter);
        mProgressBar = getView().findViewById(R.id.domain_list_progress_bar);
        mSwipeRefreshLayout = getView().findViewById(R.id.swiperefresh);
        Button searchButton = getView().findViewById(R.id.domain_list_search_button);
        searchButton.setOnClickListener(this);

        // Add listener to ListView for load more items flow
        mDomainListView.setOnScrollListener(mLoadMoreProvider.getListener());

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh is ignored while a page request is in flight, so it cannot interleave
                // with it; that request's answer stops the spinner.
                if (mLoadingStateProvider != null
                        && !mLoadingStateProvider.isDomainListLoadingInProgress()) {
                    refreshDomainList();
                } else {
                    Log.i(DomainListFragment.class.toString(),
                            "Loading state provide is null or a page is still loading.");
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.domain_list_search_button:
                mMainFragmentProvider.showSearchFragment();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only items of type 0 open the detail screen
        Domain selectedDomain = mDomainList.get(position);
        if (selectedDomain != null && selectedDomain.getType().intValue() == 0) {

            // The intent is built with the application context but started through the fragment,
            // so it launches from the host activity.
            Intent intent = new Intent(Application.getAppContext(), DomainDetailActivity.class);
            intent.putExtra("com.evroria.domain_detail", selectedDomain);
            startActivity(intent);
        }
    }

    /**
     * Requests the next transfer page unless the host reports the full list as done. Failures to
     * build or send the request end in handleExpiredAccessToken, which stops further paging until
     * a refresh.
     */
    private void loadTransfers() {
        // Don't make more calls if already done
        if (mLoadingStateProvider != null && !mLoadingStateProvider.isFullDomainListLoadingDone()) {
            mCurrentLoadType = LoadType.TRANSFER;

            // Mark loading as in progress
            mLoadingStateProvider.setDomainListLoadingInProgress(true);
            // Only show the progress bar if the user is not pulling to refresh
            if (mSwipeRefreshLayout == null || !mSwipeRefreshLayout.isRefreshing()) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
            RequestParams requestParams = null;
            try {
                requestParams = getRequestParams();
                getTransfers(requestParams);
            } catch (NullPointerException | AccessTokenExpiredException exception) {
                // A NullPointerException here, for example from getRequestParams, is handled the
                // same way as an expired token: no toast is shown, and the list is marked fully
                // loaded.
                handleExpiredAccessToken();
            }
        }
    }

    /**
     * Fires a GET to "transfers" with the paging params. The callbacks below update the shared
     * list, page number and load type when the answer arrives.
     */
    private void getTransfers(RequestParams requestParams) throws AccessTokenExpiredException {
        ApiRequest apiRequest = new ApiRequest(Application.getAppContext());
        apiRequest.get("transfers",
                requestParams,
                new JsonApiResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // Mark loading as done no matter what response we get
                        domainPageLoadingDone();
                        // When a success response still carries an error, Utility handles it here.
                        // The page counter is left unchanged and the done flag is not set, so the
                        // next loadMore asks for the same page again.
                        if (Utility.handleErrorFromSuccessResponse(response)) {
                            mSwipeRefreshLayout.setRefreshing(false);
                            return;
                        }

                        TransferParser parser = new TransferParser();
                        parser.parseResponse(response);
                        mDomainList.addAll(parser.getTransferList());
                        mArrayAdapter.notifyDataSetChanged();

                        // Load the real domains if we've shown all transfers
                        // Set the page number to 1 again so we reset and load the first page of domain results later
                        if (parser.getTransferList().size() < PAGE_SIZE) {
                            // Example with PAGE_SIZE 20: two pages of 20 transfers move the page
                            // to 3. A third page of 5 resets the page to 1, and loadDomains
                            // switches mCurrentLoadType to DOMAIN. The refresh spinner stays on
                            // until the domain answer stops it.
                            mLoadingPageNumber = 1;
                            loadDomains();
                        } else {
                            mSwipeRefreshLayout.setRefreshing(false);
                            // A full page means more transfers may follow, so the next loadMore
                            // asks for the next transfer page.
                            mLoadingPageNumber++;

                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, e, errorResponse);
                        handleFailureResponse("Could not get list of transfers");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, e, errorResponse);
                        // Only this overload and the String one below give 401 and 403 their own
                        // toast. The JSONObject failure above always shows the generic message.
                        if (statusCode == 401 || statusCode == 403) {
                            handleFailureResponse("Refreshing access token");
                        } else {
                            handleFailureResponse("Could not get list of transfers");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (statusCode == 401 || statusCode == 403) {
                            handleFailureResponse("Refreshing access token");
                        } else {
                            handleFailureResponse("Could not get list of transfers");
                        }
                    }
                });
    }

    /**
     * Unlike loadTransfers, this method does not touch the progress bar, whether it is chained
     * from a short transfer page or called by loadMore for later domain pages.
     */
    private void loadDomains() {
        if (mLoadingStateProvider != null && !mLoadingStateProvider.isFullDomainListLoadingDone()) {
            mCurrentLoadType = LoadType.DOMAIN;

            // Mark loading as in progress
            mLoadingStateProvider.setDomainListLoadingInProgress(true);

            try {
                RequestParams requestParams = getRequestParams();
                getUserDomains(requestParams);
            } catch (NullPointerException | AccessTokenExpiredException e) {
                handleExpiredAccessToken();
            }
        }
    }

    /**
     * GETs the "domain" endpoint. A page comes as an object whose "domains" array holds one object
     * per domain, and a single DomainParser parses the entries one by one.
     */
    private void getUserDomains(RequestParams requestParams) throws AccessTokenExpiredException {
        ApiRequest apiRequest = new ApiRequest(Application.getAppContext());
        apiRequest.get("domain",
                requestParams,
                new JsonApiResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // Mark loading as done no matter what response we get
                        domainPageLoadingDone();

                        if (Utility.handleErrorFromSuccessResponse(response)) {
                            mSwipeRefreshLayout.setRefreshing(false);
                            return;
                        }

                        // Make sure the list is visible
                        mDomainListView.setVisibility(View.VISIBLE);
                        mSwipeRefreshLayout.setRefreshing(false);
                        try {
                            // A response without "domains" changes nothing: the page number stays
                            // the same and the list is not marked done, so the next loadMore
                            // repeats this request.
                            if (response.has("domains")) {
                                JSONArray domainArray = response.getJSONArray("domains");
                                DomainParser parser = new DomainParser();
                                // Stop loading if less than PAGE_SIZE domains were returned, otherwise increment page
                                if (domainArray.length() < PAGE_SIZE) {
                                    // Example: 20 domains on page 1 move the page to 2. Then 13
                                    // domains on page 2 mark the list done, and later loadMore
                                    // calls return at once until initialSetup clears the flag.
                                    mLoadingStateProvider.setFullDomainListLoadingDone(true);
                                } else {
                                    mLoadingPageNumber++;
                                }

                                for (int i = 0; i < domainArray.length(); i++) {
                                    parser.parseResponse(domainArray.getJSONObject(i));
                                    mDomainList.add(parser.getDomain());
                                }
                                refreshDomainListView();
                            }
                        } catch (JSONException | IllegalStateException e) {
                            // A bad entry stops the loop, and the entries added before it stay in
                            // the list without a redraw here. The error goes to Bugsnag as a
                            // warning; returning true lets the event be sent.
                            e.printStackTrace();
                            Bugsnag.notify(e, new OnErrorCallback() {
                                @Override
                                public boolean onError(Event bugsnagEvent) {
                                    bugsnagEvent.setSeverity(Severity.WARNING);
                                    return true;
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        handleFailureResponse("Could not get list of domains");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        handleFailureResponse("Could not get list of domains");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        handleFailureResponse("Could not get list of domains");
                    }
                });
    }

    /**
     * Hands the current list to the app's NotificationManager.sync, then updates the blank state
     * and redraws. Only the domain response path calls this, so transfer pages never reach the
     * sync.
     */
    private void refreshDomainListView() {
        NotificationManager.sync(Application.getAppContext(), mDomainList);
        checkBlankState();
        mArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Pull-to-refresh entry point: resets the page, load type and done flag, empties the list, and
     * starts again from the first transfer page. resetDomainList runs initialSetup again, which
     * leaves the same state.
     */
    private void refreshDomainList() {
        initialSetup();
        resetDomainList();
        loadMore();
    }

    /**
     * Reuses the failure path with no message, so an expired token or null params produce no
     * toast.
     */
    private void handleExpiredAccessToken() {
        handleFailureResponse(null);
    }

    /**
     * Ends every loading state and, by setting the done flag, blocks further loadMore work until
     * initialSetup clears it. The toast shows only while the fragment is added, and a
     * BadTokenException from showing it is ignored.
     */
    private void handleFailureResponse(String message) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

        // Mark loading as done
        domainPageLoadingDone();
        // Display error message
        // It could be null in handleExpiredAccessToken
        // We don't want to display a message here
        if (message != null && isAdded()) {
            try {
                Toast.makeText(Application.getAppContext(), message, Toast.LENGTH_LONG).show();
            } catch (WindowManager.BadTokenException ignored) {
            }
        }
        checkBlankState();
        if (mLoadingStateProvider != null) {
            mLoadingStateProvider.setFullDomainListLoadingDone(true);
        }
    }

    /**
     * The host's in-progress flag is cleared only once mProgressBar exists, that is, after
     * onActivityCreated. The refresh listener starts a new load only while that flag is false.
     */
    private void domainPageLoadingDone() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
            if (mLoadingStateProvider != null) {
                mLoadingStateProvider.setDomainListLoadingInProgress(false);
            }
        }
    }

    /**
     * Puts paging back at transfer page 1 and clears the host's done flag. It touches neither the
     * list nor the views, so it also works from onAttach before any view exists.
     */
    private void initialSetup() {
        // Start from transfers
        mCurrentLoadType = LoadType.TRANSFER;
        mLoadingPageNumber = 1;
        if (mLoadingStateProvider != null) {
            mLoadingStateProvider.setFullDomainListLoadingDone(false);
        }
    }

    /**
     * Shows the blank-state layout only when the list is empty. It uses mBlankStateLinearLayout,
     * so onActivityCreated must have run first.
     */
    private void checkBlankState() {
        int visibility = View.GONE;
        if (mDomainList.size() < 1) {
            visibility = View.VISIBLE;
        }
        mBlankStateLinearLayout.setVisibility(visibility);
    }

    /**
     * Both endpoints take the same paging params: "size" is PAGE_SIZE and "start" is the current
     * page number, for example size 20 and start 3 for the third page. A null mCurrentLoadType
     * makes the switch throw NullPointerException, which the load methods catch.
     */
    private RequestParams getRequestParams() throws NullPointerException {
        RequestParams requestParams;
        switch (mCurrentLoadType) {
            case TRANSFER:
                requestParams = new GetTransfersParams(Application.getAppContext());
                requestParams.add("size", Integer.toString(PAGE_SIZE));
                requestParams.add("start", Integer.toString(mLoadingPageNumber));
                break;
            case DOMAIN:
                requestParams = new GetDomainListParams(Application.getAppContext());
                requestParams.add("size", Integer.toString(PAGE_SIZE));
                requestParams.add("start", Integer.toString(mLoadingPageNumber));
                break;
            default:
                requestParams = null;
                break;
        }

        return requestParams;
    }

    // Loads the next page of transfers or domains
    public void loadMore() {
        // isDetached is true only after an explicit detach. The done and in-progress checks happen
        // inside loadTransfers and loadDomains, not here.
        if (isDetached()) {
            Log.i(DomainListFragment.class.toString(), "Fragment is detached. Can't load more data.");
            return;
        }
        if (mCurrentLoadType == LoadType.DOMAIN) {
            loadDomains();
        } else {
            loadTransfers();
        }
    }

    /**
     * Public so the host can clear the list. It resets paging as well, but starts no load and
     * leaves the blank state as it is. The null checks let it run before onActivityCreated has
     * built the list and adapter.
     */
    public void resetDomainList() {
        initialSetup();
        if (mDomainList != null ) {
            mDomainList.clear();
        }
        if (mArrayAdapter != null) {
            mArrayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Package-private, unlike the other views, and null until onActivityCreated; loadTransfers and
     * handleFailureResponse check it before use.
     */
    SwipeRefreshLayout mSwipeRefreshLayout;

    private LoadMoreListenerProvider mLoadMoreProvider = null;
    private LoadingStateProvider mLoadingStateProvider = null;
    private MainFragmentProvider mMainFragmentProvider = null;

    private DomainListArrayAdapter mArrayAdapter;
    private List<Domain> mDomainList;
    private ListView mDomainListView;
    private ProgressBar mProgressBar;
    private LinearLayout mBlankStateLinearLayout;

    /**
     * Items requested per call from both endpoints. A page shorter than this ends the current
     * phase.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * One-based page number shared by both phases. It is reset to 1 when paging switches from
     * transfers to domains.
     */
    private int mLoadingPageNumber;
    private enum LoadType {DOMAIN, TRANSFER};
    /**
     * Which endpoint loadMore calls next. During paging it only moves from TRANSFER to DOMAIN, and
     * initialSetup sets it back to TRANSFER.
     */
    private LoadType mCurrentLoadType;

    // All the activities which want to use this fragment need to implement this interface
    // The implementer must be able to say if it's done with loading the full list of domains
    interface LoadingStateProvider {
        Boolean isFullDomainListLoadingDone();
        void setFullDomainListLoadingDone(Boolean done);
        /**
         * Set to true before each request and to false by domainPageLoadingDone. The refresh
         * listener starts a new load only while it is false.
         */
        Boolean isDomainListLoadingInProgress();
        void setDomainListLoadingInProgress(Boolean inProgress);
    }

    interface LoadMoreListenerProvider {
        /**
         * The returned listener is attached to the list view in onActivityCreated.
         */
        AbsListView.OnScrollListener getListener();
    }

    interface MainFragmentProvider {
        /**
         * Called when the search button is tapped.
         */
        void showSearchFragment();
    }
}
