/*
 * Runs a domain search screen: a submitted query goes out on the event bus, comes back through
 * getDomainAvailability, is saved to history, and is sent to the DRP ranking service. The ranked
 * names are then checked in batches of ten against the status service, and the combined answers
 * mark each row available or not. Every callback shares mSearchNumber: each new search or switch
 * to history bumps it, and any answer carrying an older number is dropped. Network callbacks are
 * reposted to the main looper before they touch views or adapter state. A tapped name waits in
 * mSelectedDomain until the duration answer arrives in onSelectedDuration, which posts it to the
 * cart endpoint.
 */
package com.evroria.android.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brimezo.api.DRPClient;
import com.brimezo.api.Pick;
import com.brimezo.api.RankResults;
import com.brimezo.api.Result;
import com.evroria.android.api.request.ApiRequest;
import com.evroria.android.api.request.params.UpdateCartParams;
import com.evroria.android.api.response.JsonApiResponseHandler;
import com.evroria.android.app.cart.CartActivity;
import com.evroria.android.app.checkout.DurationDialog;
import com.evroria.android.app.search.DomainSearchHistoryArrayAdapter;
import com.evroria.android.app.search.DomainSearchResultArrayAdapter;
import com.evroria.android.app.search.MoreTldsActivity;
import com.evroria.android.event.EventBus;
import com.evroria.android.event.GetDomainAvailabilityEvent;
import com.evroria.android.model.datastore.DomainSearchHistory;
import com.evroria.android.util.AccessTokenExpiredException;
import com.evroria.android.util.CartManager;
import com.evroria.android.util.Utility;
import com.wrapper.api.DomainStatus;
import com.wrapper.api.DomainStatusResults;
import com.wrapper.api.WrapperClient;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Page 1 of MainActivity: the search form. An empty field shows the search history; a search
 * shows the names the search service suggests, each with its availability and price, and a link
 * to the same name under more extensions. Tapping an available name opens the duration dialog,
 * whose answer (through MainActivity) puts the name in the cart.
 */
public class DomainSearchFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Implemented by the host activity to receive action names for tracking; onAttach picks it up
     * only when the context implements it, and tracking is skipped otherwise.
     */
    public interface MixpanelProvider {
        void track(String action);
    }

    /**
     * Batch size for status requests: checkDomainStatus splits the name list into calls of at most
     * this many names.
     */
    private static final int MAX_DOMAIN_PER_REQUEST = 10;
    /**
     * Sent unchanged as the third getRanks argument on every search.
     */
    private static final String FAST_SEARCH = "1";
    /**
     * Tag for the duration dialog on the activity's fragment manager.
     */
    private static final String DIALOG_TAG = "duration_dialog";

    private MixpanelProvider mMixpanelProvider;

    private EditText mSearchEditText;
    private ListView mListView;
    private Button mMoreTldsButton;
    private TextView mStatusTextView;
    private View mCartLayout;
    private TextView mCartTextView;

    /**
     * Replaced by a new adapter for each search, so rows and statuses from an earlier search never
     * mix with the new one; it stays null until the first search.
     */
    private DomainSearchResultArrayAdapter mResultAdapter;
    /**
     * True while the list shows results rather than history; it decides how onItemClick reads a
     * row and whether Back is consumed.
     */
    private boolean mShowingResults;
    /**
     * The last normalized query, trimmed and lowercased; openMoreTlds does nothing while it is
     * null.
     */
    private String mUserInput;
    /**
     * Set when an available row is tapped and read later by onSelectedDuration, because the
     * dialog's answer comes back through the activity without the domain.
     */
    private String mSelectedDomain;
    /**
     * Counts searches, so answers to an older search are dropped.
     */
    private int mSearchNumber;
    /**
     * Callbacks are reposted to this main-thread handler, so the mSearchNumber checks and the view
     * and adapter updates all happen on the UI thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MixpanelProvider) {
            mMixpanelProvider = (MixpanelProvider) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_domain_search, container, false);

        mSearchEditText = root.findViewById(R.id.domain_search_edit_text);
        mListView = root.findViewById(R.id.domain_search_list_view);
        mMoreTldsButton = root.findViewById(R.id.domain_search_more_tlds_button);
        mStatusTextView = root.findViewById(R.id.domain_search_status_text_view);
        mCartLayout = root.findViewById(R.id.domain_search_cart_layout);
        mCartTextView = root.findViewById(R.id.domain_search_cart_text_view);

        mListView.setOnItemClickListener(this);
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key, or Enter on a hardware keyboard (once, on key down).
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // Both the search key and a hardware Enter go through the same submit path as
                    // the search button.
                    submitSearch();
                    // Returning true consumes the action, so the editor does nothing further with
                    // it.
                    return true;
                }
                return false;
            }
        });
        // Only afterTextChanged does any work; the other two callbacks are required by the
        // interface.
        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field goes back to the history.
                if (s.length() == 0 && mShowingResults) {
                    showSearchHistory();
                }
            }
        });
        root.findViewById(R.id.domain_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitSearch();
            }
        });
        mMoreTldsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMoreTlds();
            }
        });
        mCartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), CartActivity.class));
            }
        });

        // The screen starts on the history list. This also bumps mSearchNumber, although no search
        // is running yet.
        showSearchHistory();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cart may have changed on another screen.
        updateCartInfo();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In history mode each row is a DomainSearchHistory. Its name is put back in the field and
        // submitted, so it takes the same route as a typed query.
        if (!mShowingResults) {
            DomainSearchHistory history = (DomainSearchHistory) parent.getItemAtPosition(position);
            mSearchEditText.setText(history.getDomainName());
            submitSearch();
            return;
        }

        // Only a checked, available name that is not in the cart yet opens the dialog.
        String domain = mResultAdapter.getItem(position).getDomainName();
        // The map holds true, false, or no entry for a name that is still unchecked or got no
        // answer. A missing entry counts as not available, and the null check prevents unboxing a
        // null.
        Boolean available = mResultAdapter.getStatuses().get(domain);
        if (available != null && available && !CartManager.getManager().domainInCart(domain)) {
            mSelectedDomain = domain;
            Bundle args = new Bundle();
            // The key must match what DurationDialog reads; CartActivity passes the extension
            // under the same key.
            args.putString("com.evroria.duration_zone", Utility.getTld(domain));
            DurationDialog durationDialog = new DurationDialog();
            durationDialog.setArguments(args);
            // Shown through the activity, which is the dialog's listener and hands the answer back
            // through onSelectedDuration.
            durationDialog.show(requireActivity().getSupportFragmentManager(), DIALOG_TAG);
        }
    }

    /**
     * True when Back was used to leave the results for the history.
     */
    public boolean backPressedHandle() {
        if (mShowingResults) {
            clearInputAndShowHistory();
            return true;
        }
        return false;
    }

    public void getDomainAvailability(String userInput) {
        // mListView is null until onCreateView, so a search that arrives before the view is built
        // is dropped.
        if (mListView == null) {
            return;
        }
        // Normalized with Locale.US, so for example "  Example.COM " becomes "example.com"
        // whatever the device locale; history, the request and the adapter then all see one
        // spelling.
        final String query = userInput.trim().toLowerCase(Locale.US);
        if (query.isEmpty()) {
            return;
        }
        // History is saved before the request is sent, so a search that later fails still shows up
        // in the history.
        saveHistory(query);

        // The pre-incremented value becomes this search's ticket. Callbacks compare it with the
        // field, so a later search or a switch to history turns them into no-ops.
        final int searchNumber = ++mSearchNumber;
        mUserInput = query;
        mShowingResults = true;
        // A fresh adapter with an empty status map: no row counts as available until answered
        // fills the map.
        mResultAdapter = new DomainSearchResultArrayAdapter(getActivity());
        mResultAdapter.setUserInput(query);
        mResultAdapter.setStatuses(new HashMap<String, Boolean>());
        mListView.setAdapter(mResultAdapter);
        mMoreTldsButton.setVisibility(View.VISIBLE);
        showStatus(R.string.domain_search_searching);

        // The query is percent-encoded with Uri.encode and sent together with the shared DRP
        // session id.
        DRPClient.getService().getRanks(Uri.encode(query), DRPClient.sessionId, FAST_SEARCH)
                .enqueue(new Callback<RankResults>() {
                    @Override
                    public void onResponse(Call<RankResults> call, final Response<RankResults> response) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // isAdded guards against a fragment that was detached while the
                                // call ran. An unsuccessful HTTP response is shown the same way as
                                // a network failure, as a null result.
                                if (searchNumber == mSearchNumber && isAdded()) {
                                    showResults(response.isSuccessful() ? response.body() : null);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<RankResults> call, Throwable t) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (searchNumber == mSearchNumber && isAdded()) {
                                    showResults(null);
                                }
                            }
                        });
                    }
                });
    }

    public void showSearchHistory() {
        if (mListView == null) {
            return;
        }
        // A running search is left to finish unseen.
        mSearchNumber++;
        mShowingResults = false;
        // History is read from storage each time, so a query saved in getDomainAvailability
        // appears on the next switch back.
        mListView.setAdapter(new DomainSearchHistoryArrayAdapter(getActivity(), DomainSearchHistory.all()));
        // The more-extensions button and the status text belong only to results mode.
        mMoreTldsButton.setVisibility(View.GONE);
        mStatusTextView.setVisibility(View.GONE);
    }

    public void clearInputAndShowHistory() {
        if (mSearchEditText == null) {
            return;
        }
        // Clearing the text fires afterTextChanged, which already shows the history while results
        // were up, so showSearchHistory can run twice here; each run only resets state and bumps
        // mSearchNumber.
        mSearchEditText.setText("");
        showSearchHistory();
    }

    /**
     * Shows the cart's count and total, as BaseActivity.cartStatus does, while the cart has items.
     */
    public void updateCartInfo() {
        // Returns quietly before onCreateView or when no activity is attached, since getResources
        // and the cart total both need the activity.
        if (mCartLayout == null || getActivity() == null) {
            return;
        }
        int count = CartManager.getManager().getCartItems().size();
        if (count == 0) {
            mCartLayout.setVisibility(View.GONE);
        } else {
            // The plural text is picked for the count and has it filled in; " $" and the formatted
            // cart total are appended.
            String domainsFor = getResources().getQuantityString(R.plurals.domains_for, count, count);
            mCartTextView.setText(domainsFor + " $" + CartManager.getManager().getCartTotal(getActivity()).getFormattedCurrency());
            mCartLayout.setVisibility(View.VISIBLE);
        }
        // The result rows are asked to redraw after the cart information changes.
        if (mResultAdapter != null) {
            mResultAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Puts the name picked in the list in the cart for the chosen years, as MoreTldsActivity does.
     */
    public void onSelectedDuration(int years) {
        final Context context = getActivity();
        // Returns without a request when detached, when nothing was selected, or when the name is
        // already in the cart, so a repeated dialog answer cannot add the name twice.
        if (context == null || mSelectedDomain == null || CartManager.getManager().domainInCart(mSelectedDomain)) {
            return;
        }
        if (mMixpanelProvider != null) {
            mMixpanelProvider.track("Add to cart");
        }
        UpdateCartParams params = new UpdateCartParams(context);
        // The item is added with the action "register" and the number of years chosen in the
        // dialog.
        params.setAction("register");
        params.setDomain(mSelectedDomain);
        params.setDuration(years);
        // WhoisGuard is requested unless Utility reports that the name's extension does not allow
        // it.
        params.setWhoisGuard(!Utility.tldDoesNotAllowWhoisGuard(context, Utility.getTld(mSelectedDomain)));
        try {
            new ApiRequest(context).post("cart", params, new JsonApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    // A successful status can still carry an error in its body; when
                    // handleErrorFromSuccessResponse returns true, the handler stops before the
                    // cart is touched.
                    if (Utility.handleErrorFromSuccessResponse(response)) {
                        return;
                    }
                    try {
                        // A returned cart_key is stored only when none is stored yet, so a key
                        // that is already stored is never overwritten.
                        if (response.has("cart_key") && Utility.getCartKey(context) == null) {
                            Utility.setCartKey(context, response.getString("cart_key"));
                        }
                        // The cart is read again from the server after the add, instead of being
                        // changed locally.
                        CartManager.getManager().refreshCart(context);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // The alert needs an attached activity, so it is skipped once the fragment is
                    // gone.
                    if (isAdded()) {
                        Utility.showErrorAlert(getActivity(), "Could not add item to cart");
                    }
                }
            });
        } catch (AccessTokenExpiredException ignored) {
        }
    }

    public void dismissKeyboard() {
        if (mSearchEditText == null || getActivity() == null) {
            return;
        }
        // A missing input service is tolerated; otherwise the soft keyboard bound to the search
        // field's window is hidden.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
        }
    }

    private void submitSearch() {
        // Only the trimmed text is posted here; lowercasing waits until getDomainAvailability.
        String input = mSearchEditText.getText().toString().trim();
        if (input.isEmpty()) {
            return;
        }
        dismissKeyboard();
        // MainActivity tracks the search and calls getDomainAvailability.
        EventBus.getBus().post(new GetDomainAvailabilityEvent(input));
    }

    /**
     * A name searched before moves to the top of the history.
     */
    private void saveHistory(String query) {
        // The lookup uses the normalized name, so "Example.com" and "example.com" share one
        // history entry.
        DomainSearchHistory history = DomainSearchHistory.findSearchHistoryByDomainName(query);
        if (history != null) {
            history.setDate(new java.util.Date());
            history.save();
        } else {
            new DomainSearchHistory(query).save();
        }
    }

    /**
     * The exact match comes first, then the service's picks and ranked names, each name once.
     */
    private void showResults(RankResults results) {
        // rows collects the Result objects for the adapter, and names holds the same names in the
        // same order for the status check while also serving as the record of names already taken.
        List<Result> rows = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (results != null) {
            List<Result> all = new ArrayList<>();
            if (results.getExactMatch() != null) {
                all.add(results.getExactMatch());
            }
            // Only picks that are domains are kept; other picks are dropped.
            for (Pick pick : results.getPicks()) {
                if (pick.isDomain()) {
                    all.add(pick);
                }
            }
            all.addAll(results.getRanks());
            for (Result result : all) {
                String name = result.getDomainName();
                // A name already taken by an earlier row is skipped, so an exact match "a.com", a
                // pick "a.com" and a rank "b.com" yield two rows, "a.com" from the exact match and
                // then "b.com".
                if (name != null && !name.isEmpty() && !names.contains(name)) {
                    names.add(name);
                    rows.add(result);
                }
            }
        }
        // Rows go into the adapter made for this search; the caller has already checked that the
        // search is still current.
        mResultAdapter.addAll(rows);
        if (rows.isEmpty()) {
            // A null result means the request failed, while a non-null result with no usable names
            // means nothing was found.
            showStatus(results == null ? R.string.domain_search_failed : R.string.domain_search_no_results);
        } else {
            mStatusTextView.setVisibility(View.GONE);
            // mSearchNumber is still this search's number here, because run calls showResults only
            // when the numbers match.
            checkDomainStatus(names, mSearchNumber);
        }
    }

    /**
     * Asks the status service about the names, at most ten a call. The rows show "checking"
     * until every answer is in.
     */
    private void checkDomainStatus(List<String> names, final int searchNumber) {
        final HashMap<String, Boolean> found = new HashMap<>();
        // The number of batches, rounded up: 23 names give (23 + 9) / 10 = 3 calls. The count sits
        // in a one-element array so that the anonymous callbacks can decrement it.
        final int[] pending = {(names.size() + MAX_DOMAIN_PER_REQUEST - 1) / MAX_DOMAIN_PER_REQUEST};
        for (int from = 0; from < names.size(); from += MAX_DOMAIN_PER_REQUEST) {
            // subList is a view of names, and join reads it at once within the same loop pass.
            List<String> batch = names.subList(from, Math.min(from + MAX_DOMAIN_PER_REQUEST, names.size()));
            // Each batch is sent as one status call with its names joined by commas.
            WrapperClient.getService().status(android.text.TextUtils.join(",", batch))
                    .enqueue(new Callback<DomainStatusResults>() {
                        @Override
                        public void onResponse(Call<DomainStatusResults> call, final Response<DomainStatusResults> response) {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (response.isSuccessful() && response.body() != null) {
                                        for (DomainStatus status : response.body().getStatus()) {
                                            // Only "undelegated inactive" counts as available.
                                            found.put(status.getDomain(), status.getStatus().equalsIgnoreCase("undelegated inactive"));
                                        }
                                    }
                                    // An unsuccessful or empty response adds no statuses, so its
                                    // names stay without an entry, but it still counts as
                                    // answered.
                                    answered(found, pending, searchNumber);
                                }
                            });
                        }

                        @Override
                        public void onFailure(Call<DomainStatusResults> call, Throwable t) {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A failed batch also counts as answered, so one lost call
                                    // does not hold back the results of the others.
                                    answered(found, pending, searchNumber);
                                }
                            });
                        }
                    });
        }
    }

    private void answered(HashMap<String, Boolean> found, int[] pending, int searchNumber) {
        // Every batch decrements the counter, and only the last to answer goes on, and only if its
        // search is still current and the fragment attached. With 3 batches, the first two leave
        // the counter at 2 and then 1; the third reaches 0 and publishes all statuses at once.
        if (--pending[0] > 0 || searchNumber != mSearchNumber || !isAdded()) {
            return;
        }
        // found is merged into the adapter's own map, the map that onItemClick and openMoreTlds
        // read.
        mResultAdapter.getStatuses().putAll(found);
        mResultAdapter.notifyDataSetChanged();
    }

    private void openMoreTlds() {
        // There is no name to extend before the first search.
        if (mUserInput == null) {
            return;
        }
        FragmentActivity activity = requireActivity();
        Intent intent = new Intent(activity, MoreTldsActivity.class);
        // MoreTldsActivity appends each extension to this name.
        intent.putExtra("com.evroria.extra.domain_name_search", Utility.getSLD(mUserInput) + ".");
        // A copy of the status map is passed, so the other screen gets the names already checked
        // without sharing the adapter's live map.
        intent.putExtra("com.evroria.extra.domain_name_result_hash", new HashMap<>(mResultAdapter.getStatuses()));
        startActivity(intent);
        // The new screen slides up, and this one gets no exit animation.
        activity.overridePendingTransition(R.anim.slide_up_modal_window, 0);
    }

    private void showStatus(int textId) {
        mStatusTextView.setText(textId);
        mStatusTextView.setVisibility(View.VISIBLE);
    }
}
