/*
 * Hosts a PayPal checkout page in a JavaScript-enabled WebView, loading the URL passed as an
 * intent extra. The web client checks each navigation for a PayerID query parameter and posts an
 * event carrying its value on the app's event bus. The activity is registered on the bus only
 * between onStart and onStop, so it receives the event only while it is started. It then returns
 * the payer id as a RESULT_OK extra and finishes.
 */
package com.evroria.android.app.checkout;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evroria.android.app.BaseActivity;
import com.evroria.android.app.R;
import com.evroria.android.event.EventBus;
import com.evroria.android.event.PaypalUrlContainsPayerIdEvent;
import com.squareup.otto.Subscribe;

/**
 * An {@link android.app.Activity} to host a {@link android.webkit.WebView} for a Paypal Checkout.
 * Once a loaded url carries a payer id, the payer id is returned as the activity result.
 */
public class PaypalPaymentActivity extends BaseActivity {

    private WebView webView;

    /**
     * Query parameter name, matched exactly; for example, "...?token=x&PayerID=ABC" yields "ABC".
     */
    private static final String PARAM_PAYER_ID = "PayerID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paypal_payment);

        Bundle args = null;
        if (getIntent() != null) {
            args = getIntent().getExtras();
        }

        // Stays null if the intent has no extras or no URL extra.
        String paypalUrl = null;
        if (args != null) {
            if (args.containsKey("com.evroria.extra.paypal_url")) {
                paypalUrl = args.getString("com.evroria.extra.paypal_url");
            }
        }

        this.webView = findViewById(R.id.paypal_payment_webview);
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        this.webView.loadUrl(paypalUrl);
        // This client handles later navigations started from the page.
        this.webView.setWebViewClient(new PaypalWebViewClient());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so events are delivered only while
        // the activity is started.
        EventBus.getBus().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getBus().unregister(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_paypal_payment, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Invoked by the bus when the web client posts the event; it sets the result and closes the
     * checkout.
     */
    @Subscribe
    public void onPayerIdEvent(PaypalUrlContainsPayerIdEvent event) {
        Intent intent = new Intent();
        intent.putExtra("com.evroria.extra.payer_id", event.getPayerId());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * A {@link WebViewClient} that fires a {@link PaypalUrlContainsPayerIdEvent} if the
     * requested url does in fact contain a payer id parameter.
     */
    private class PaypalWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);

            // Returns null when the URL has no PayerID parameter, in which case no event is
            // posted.
            String payerId =  uri.getQueryParameter(PARAM_PAYER_ID);

            if (payerId != null) {
                EventBus.getBus().post(new PaypalUrlContainsPayerIdEvent(payerId));
            }

            //keep loading inside this web view
            view.loadUrl(url);

            // Returning true tells the WebView not to handle this navigation itself, since the
            // load above has already started it.
            return true;
        }
    }


}
