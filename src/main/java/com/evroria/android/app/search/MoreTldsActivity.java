/*
 * Lists further top-level domains for one searched name and lets the user add an available one to
 * the cart. It starts from the name and status map passed in the intent, shows the grid TLDs in
 * the list header and the rest, fetched from the price endpoint, in the list below.
 * AddTldToLookUpQueueEvent messages queue TLDs, which are sent in status calls of up to ten
 * domains whose results go back into the shared map. Tapping an available domain that is not yet
 * in the cart opens a duration dialog, and the chosen duration posts a register request to the
 * cart.
 */
package com.evroria.android.app.search;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Event;
import com.bugsnag.android.OnErrorCallback;
import com.bugsnag.android.Severity;
import com.evroria.android.Application;
import com.evroria.android.api.request.ApiRequest;
import com.evroria.android.api.request.params.UpdateCartParams;
import com.evroria.android.api.response.JsonApiResponseHandler;
import com.evroria.android.app.BaseActivity;
import com.evroria.android.app.R;
import com.evroria.android.app.checkout.DurationDialog;
import com.evroria.android.event.AddTldToLookUpQueueEvent;
import com.evroria.android.event.EventBus;
import com.evroria.android.event.RefreshCartEvent;
import com.evroria.android.util.AccessTokenExpiredException;
import com.evroria.android.util.CartManager;
import com.evroria.android.util.Config;
import com.evroria.android.util.SSLHelper;
import com.evroria.android.util.SSLWrapper;
import com.evroria.android.util.Utility;
import com.squareup.otto.Subscribe;
import com.wrapper.api.DomainStatus;
import com.wrapper.api.DomainStatusResults;
import com.wrapper.api.WrapperClient;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

@SuppressWarnings("unused")
public class MoreTldsActivity extends BaseActivity
    implements View.OnClickListener, AdapterView.OnItemClickListener, DurationDialog.DurationDialogListener {
  private ImageButton closeButton;
  private TextView domainTextView;
  private ListView tldListView;
  private ExpandedGridView tldGridView;
  private TldGridAdapter tldGridAdapter;
  private MoreTldsArrayAdapter moreTldsArrayAdapter;
  /**
   * Maps domain name to availability and is shared with both adapters; status responses write into
   * it in place.
   */
  private HashMap<String, Boolean> statuses;
  private String domainName;
  /**
   * Set by the last item click and read again in onSelectedDuration, so the dialog's result
   * applies to the TLD that opened it.
   */
  private String selectedTld;
  /**
   * Batch size for status requests: 23 queued TLDs become calls of 10, 10 and 3 domains.
   */
  private static final int MAX_DOMAIN_PER_REQUEST = 10;
  /**
   * TLDs waiting for a status check; a TLD already queued is refused, and processQueue empties the
   * queue.
   */
  private List<String> lookupQueue;
  /**
   * Created before setupViews hands it to the list adapter, and later filled in place on the main
   * thread once the price list arrives.
   */
  private List<String> mAllTldsList;

  private static final String DIALOG_TAG = "duration_dialog";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getSupportActionBar().hide();

    setContentView(R.layout.activity_more_tlds);
    tldListView = findViewById(R.id.more_tlds_list_view);
    tldListView.setOnItemClickListener(this);
    closeButton = findViewById(R.id.grid_view_close_button);
    closeButton.setOnClickListener(this);

    Bundle extras = null;
    if (getIntent() != null) {
      extras = getIntent().getExtras();
    }
    if (extras != null) {
      domainName = extras.getString("com.evroria.extra.domain_name_search");
      //noinspection unchecked
      statuses = (HashMap<String, Boolean>) extras.getSerializable("com.evroria.extra.domain_name_result_hash");
    } else {
      // Without extras the screen starts with an empty name and no known statuses.
      domainName = "";
      statuses = new HashMap<>();
    }
    domainTextView = findViewById(R.id.grid_view_domain_text_view);
    // Every dot is removed for display, e.g. "my.site" shows as "mysite" inside quotes.
    domainTextView.setText("\"" + domainName.replace(".", "") + "\"");
    lookupQueue = new ArrayList<>();
    mAllTldsList = new ArrayList<>();
    setupViews();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Registered only while started, so lookup and cart events that arrive while the screen is
    // stopped are not received.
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
    // Plays the same slide-down exit animation as the close button.
    overridePendingTransition(0, R.anim.slide_down_modal_window);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.grid_view_close_button:
        finish();
        overridePendingTransition(0, R.anim.slide_down_modal_window);
        break;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    selectedTld = null;
    // The list view has a header, so its positions are shifted by one
    int tpos = position - 1;

    switch (parent.getId()) {
      case R.id.grid_view_tld_grid_view:
        // Grid positions map straight onto the grid's TLD list because the grid has no header.
        selectedTld = tldGridAdapter.getTldList().get(position);
        break;
      case R.id.more_tlds_list_view:
        // Position 0 is the header row, which holds no TLD.
        if (tpos >= 0) {
          selectedTld = moreTldsArrayAdapter.getTldList().get(tpos);
        }
        break;
    }
    if (selectedTld != null) {
      String domain = domainName + selectedTld;
      // The dialog opens only for a domain with a known true status that is not already in the
      // cart; unknown, taken or carted domains ignore the tap.
      if (statuses.containsKey(domain) && !CartManager.getManager().domainInCart(domain)) {
        if (statuses.get(domain)) {
          Bundle args = new Bundle();
          args.putString("com.evroria.duration_zone", selectedTld);
          DurationDialog durationDialog = new DurationDialog();
          durationDialog.setArguments(args);
          // No dialog is shown once the activity is finishing or isOnStopCalled reports true, and
          // a runtime exception from show is reported as a warning instead of crashing.
          if (!this.isFinishing() && !isOnStopCalled()) {
            try {
              durationDialog.show(getSupportFragmentManager(), DIALOG_TAG);
            } catch (java.lang.RuntimeException e) {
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
      }
    }
  }

  @Override
  public void onSelectedDuration(int duration) {
    String domain = domainName + selectedTld;
    // The cart is checked again because it may have changed while the dialog was open.
    if (!CartManager.getManager().domainInCart(domain)) {
      // setWhoisGuard gets the negation, so it is true unless Utility reports that this TLD does
      // not allow it.
      boolean wgInExtensionNotAllowed = Utility.tldDoesNotAllowWhoisGuard(this, Utility.getTld(domain));
      UpdateCartParams params = new UpdateCartParams(this);
      params.setAction("register");
      params.setDomain(domain);
      params.setDuration(duration);
      params.setWhoisGuard(!wgInExtensionNotAllowed);
      try {
        updateCart(params);
      } catch (AccessTokenExpiredException e) {
        Utility.showErrorAlert(this, "Could not add item to cart");
      }
    }
  }

  private void updateCart(UpdateCartParams params) throws AccessTokenExpiredException {
    new ApiRequest(this).post("cart", params, new JsonApiResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        super.onSuccess(statusCode, headers, response);
        // A success status can still carry an API error; the helper handles it and the cart is
        // left untouched.
        if (Utility.handleErrorFromSuccessResponse(response)) {
          return;
        }

        try {
          if (response.has("cart_key")) {
            // A cart key from the server is stored only when none is saved yet, so an existing key
            // is never replaced.
            if (Utility.getCartKey(MoreTldsActivity.this) == null) {
              Utility.setCartKey(MoreTldsActivity.this, response.getString("cart_key"));
            }
          }
          CartManager.getManager().refreshCart(MoreTldsActivity.this);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        super.onFailure(statusCode, headers, throwable, errorResponse);
        Utility.showErrorAlert(MoreTldsActivity.this, "Could not add item to cart");
      }
    });
  }

  @Subscribe
  public void addTldToLookUpQueue(AddTldToLookUpQueueEvent event) {
    // A TLD already waiting is ignored, but each accepted TLD schedules its own processQueue run
    // after 500 ms; the first run drains the queue, and later runs find it empty and return.
    if (lookupQueue.contains(event.getTld())) {
      return;
    }
    lookupQueue.add(event.getTld());
    Handler h = new Handler();
    h.postDelayed(new Runnable() {
      @Override
      public void run() {
        processQueue();
      }
    }, 500);
  }

  @Subscribe
  public void refreshCartEvent(RefreshCartEvent event) {
    // Redraws both lists so their rows reflect the refreshed cart.
    tldGridAdapter.notifyDataSetChanged();
    moreTldsArrayAdapter.notifyDataSetChanged();
  }

  private void setupViews() {
    // The header holds the TLD grid and is added before setAdapter on the list, as older Android
    // versions require; it shifts list positions by one, which onItemClick handles.
    final View header_view = View.inflate(this, R.layout.more_tlds_header_view, null);
    tldGridView = header_view.findViewById(R.id.grid_view_tld_grid_view);
    tldGridView.setOnItemClickListener(this);
    tldGridView.setExpanded(true);

    tldGridAdapter =
        new TldGridAdapter(domainName, Arrays.asList(getResources().getStringArray(R.array.grid_tld)));
    // The grid gets the same map instance, so statuses passed in through the intent apply to it
    // directly.
    tldGridAdapter.setStatuses(statuses);
    tldGridView.setAdapter(tldGridAdapter);

    tldListView.addHeaderView(header_view);

    moreTldsArrayAdapter = new MoreTldsArrayAdapter(this,
        R.layout.more_tlds_list_view_item, domainName, mAllTldsList);
    tldListView.setAdapter(moreTldsArrayAdapter);

    setupWholeList();
  }

  private void processQueue() {
    if (lookupQueue.size() == 0) {
      return;
    }
    // The queue is copied and cleared first, so TLDs queued while these requests run go into a
    // later batch.
    List<String> q = new ArrayList<>(lookupQueue);
    lookupQueue.clear();
    java.util.Collections.reverse(q); // most recently queued first
    int counter = 0;
    StringBuilder domains = new StringBuilder();
    for (String tld : q) {
      // Builds a comma-separated list of full names, e.g. domainName "x" with TLDs "A" and "B"
      // gives "xA,xB".
      if (domains.length() > 0) {
        domains.append(",");
      }
      domains.append(domainName).append(tld);
      counter++;

      // Every tenth domain sends a request and resets the builder; the remainder is sent after the
      // loop, and an exact multiple of ten leaves it empty, which checkDomainStatus ignores.
      if (counter % MAX_DOMAIN_PER_REQUEST == 0) {
        checkDomainStatus(domains.toString());
        domains.delete(0, domains.length());
      }
    }
    checkDomainStatus(domains.toString());
  }

  private void checkDomainStatus(String domains) {
    if (domains == null || domains.length() == 0) {
      return;
    }
    Call<DomainStatusResults> call = WrapperClient.getService().status(domains);
    call.enqueue(new retrofit2.Callback<DomainStatusResults>() {
      @Override
      public void onResponse(Call<DomainStatusResults> call, Response<DomainStatusResults> response) {
        if (!response.isSuccessful()) {
          return;
        }
        DomainStatusResults result = response.body();
        for (DomainStatus status : result.getStatus()) {
          // A domain counts as available only when its status text equals "undelegated inactive",
          // ignoring case; any other status is stored as false, meaning taken.
          statuses.put(status.getDomain(), status.getStatus().equalsIgnoreCase("undelegated inactive"));
        }
        // Both adapters get the map again and redraw; unsuccessful or failed calls leave those
        // domains absent from the map.
        tldGridAdapter.setStatuses(statuses);
        tldGridAdapter.notifyDataSetChanged();
        moreTldsArrayAdapter.setStatuses(statuses);
        moreTldsArrayAdapter.notifyDataSetChanged();
      }

      @Override
      public void onFailure(Call<DomainStatusResults> call, Throwable t) {
        t.printStackTrace();
      }
    });
  }

  private void setupWholeList() {
    // Grid TLDs are left out of the fetched list so that no TLD appears in both the grid and the
    // list.
    final List<String> gridTlds = Arrays.asList(getResources().getStringArray(R.array.grid_tld));

    final SSLWrapper sslWrapper = SSLHelper.sslWrapper();

    // Create client and request.
    OkHttpClient client = new OkHttpClient.Builder()
        .connectTimeout(25, TimeUnit.SECONDS)
        .addInterceptor(new HttpLoggingInterceptor().setLevel(Config.LOGGING_LEVEL))
        .sslSocketFactory(sslWrapper.sslSocketFactory, sslWrapper.trustManager)
        .build();
    Request request = new Request.Builder()
        .url("https://api.example/api/v1/prices?category=register")
        .header("User-Agent", Utility.getCustomUserAgentValue())
        .addHeader("Accept", "application/json")
        .addHeader("Accept-Language", "en, en-US")
        .build();
    // When server switching is enabled in Config, an extra header selects the server environment.
    if (Config.SERVER_SWITCH_ENABLED) {
      request = request.newBuilder()
          .addHeader("x-bsb-env", Utility.getBSBServerID())
          .build();
    }
    client.newCall(request).enqueue(new okhttp3.Callback() {
      @Override
      public void onFailure(okhttp3.Call call, IOException e) {
        e.printStackTrace();
      }

      // Runs on an OkHttp background thread, so the parsed names are handed to the main thread at
      // the end instead of touching views here.
      @Override
      public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
        final List<String> tldNames = new ArrayList<>();
        final JsonReader jsonReader = new JsonReader(response.body().charStream());

        try {
          // Expects a top-level object. Only the keys of a non-null "prices" object are read, and
          // each is kept unless its value is null or it is a grid TLD, e.g.
          // {"prices":{"a":{},"b":null}} keeps only "a".
          jsonReader.beginObject();

          while (jsonReader.hasNext()) {
            final String name = jsonReader.nextName();
            final boolean isNull = jsonReader.peek() == JsonToken.NULL;

            if (name.equals("prices") && !isNull) {
              jsonReader.beginObject();
              while (jsonReader.hasNext()) {
                final String tld = jsonReader.nextName();
                final boolean tldIsNull = jsonReader.peek() == JsonToken.NULL;

                if (!tldIsNull && !gridTlds.contains(tld)) {
                  tldNames.add(tld);
                }

                // The price value is skipped whether or not its TLD was kept, since only the key
                // is used.
                jsonReader.skipValue();
              }
              jsonReader.endObject();
            } else if (name.equals("error_code") || name.equals("error_message") || name.equals("error_public")) {
              // Only error_public reaches the user, as a long toast posted to the main thread;
              // error_code and error_message are skipped.
              if (name.equals("error_public")) {
                final String publicErrorStr = jsonReader.nextString();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                  @Override
                  public void run() {
                    try {
                      Toast.makeText(Application.getAppContext(), publicErrorStr, Toast.LENGTH_LONG).show();
                    } catch (WindowManager.BadTokenException ignored) {
                    }
                  }
                });
              } else {
                jsonReader.skipValue();
              }
            } else {
              // Any other field, or a null prices value, is skipped too.
              jsonReader.skipValue();
            }
          }

          jsonReader.endObject();
        } catch (IOException | IllegalStateException io) {
          // A malformed body stops parsing but keeps the TLDs read so far, which are still sorted
          // and shown.
          io.printStackTrace();
        } finally {
          try {
            jsonReader.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

        // Case-insensitive order, e.g. "Net" and "com" sort as "com", "Net".
        java.util.Collections.sort(tldNames, new Comparator<String>() {
          @Override
          public int compare(String o1, String o2) {
            return o1.compareToIgnoreCase(o2);
          }
        });

        // Pass tlds to main thread.
        Handler mainHandler = new Handler(MoreTldsActivity.this.getMainLooper());
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            // The list is changed only on the main thread, where the adapter reads it.
            mAllTldsList.addAll(tldNames);
            moreTldsArrayAdapter.notifyDataSetChanged();
          }
        });
      }
    });
  }
}
