/*
 * Binds each Result to a DomainSearchItemView and picks one of four states for the row: checking,
 * taken, exact-match banner or priced. The choice comes from the status map and the text the user
 * typed. Prices come from the TLD price cache; a missing price shows "No data", and a lookup that
 * throws is reported as a warning. setStatuses only swaps the map, so the owner must refresh the
 * adapter itself.
 */
package com.evroria.android.app.search;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Event;
import com.bugsnag.android.OnErrorCallback;
import com.bugsnag.android.Severity;
import com.brimezo.api.Result;
import com.evroria.android.Application;
import com.evroria.android.app.R;
import com.evroria.android.model.Money;
import com.evroria.android.model.datastore.TldPrice;
import com.evroria.android.util.Utility;

import java.util.HashMap;

/**
 * Rows for search results. A map from domain name to availability drives each row: a name not in
 * the map is still being checked, true means available and false means taken.
 */
public class DomainSearchResultArrayAdapter extends ArrayAdapter<Result> {

  /**
   * Starts empty, so every row shows as checking until a map is supplied; getStatuses returns this
   * same instance, so callers can add entries to it in place.
   */
  private HashMap<String, Boolean> statuses = new HashMap<>();
  /**
   * Empty by default, which matches no non-empty domain name in the exact-match test.
   */
  private String userInput = "";

  public DomainSearchResultArrayAdapter(Context context) {
    super(context, 0);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    DomainSearchItemView domainSearchItemView = (DomainSearchItemView) convertView;
    if (domainSearchItemView == null) {
      domainSearchItemView = DomainSearchItemView.inflate(parent);
    }

    Result domainSearchResult = getItem(position);
    domainSearchItemView.setDomainNameText(domainSearchResult.getDomainName());

    // Until its status arrives, a row shows as checking, disabled and without the cart icon.
    if (!statuses.containsKey(domainSearchResult.getDomainName())) {
      domainSearchItemView.setExactMatch(false);
      domainSearchItemView.setEnabled(false);
      domainSearchItemView.setAddToCartIconImageVisibility(false);

      domainSearchItemView.setSubheadText(Application.getAppContext().getResources().getString(R.string.checking));
    } else {
      if (statuses.containsKey(domainSearchResult.getDomainName())) {
        if (statuses.get(domainSearchResult.getDomainName())) {
          // Only position 0 can become the banner, e.g. input "Example.com" with a first row of
          // "example.com"; the same name at any later position gets a priced row instead.
          if (domainSearchResult.getDomainName().equalsIgnoreCase(userInput) && position == 0) {
            domainSearchItemView.setExactMatch(true);
          } else {
            domainSearchItemView.setExactMatch(false);
            domainSearchItemView.setEnabled(true);

            TldPrice tldPrice = null;
            try {
              // A NullPointerException from the cache lookup leaves tldPrice null, so once the
              // error is reported the row falls through to "No data".
              tldPrice = TldPrice.tldInCache(domainSearchResult.getTld());
            } catch (NullPointerException e) {
              e.printStackTrace();
              Bugsnag.notify(new Exception("TLD_error"), new OnErrorCallback() {
                @Override
                public boolean onError(Event event) {
                  try {
                    event.setSeverity(Severity.WARNING);
                    event.addMetadata("Custom", "domain", domainSearchResult.getDomainName());
                  } catch (NullPointerException ex) {
                    Log.e(Utility.getClassName(this), ex.toString());
                  }

                  return true;
                }
              });
            }

            if (tldPrice == null) {
              domainSearchItemView.setAddToCartIconImageVisibility(false);
              domainSearchItemView.setSubheadText("No data");
            } else {
              domainSearchItemView.setAddToCartIconImageVisibility(true);

              // A one-year price gets a "/yr" suffix; any other duration shows the formatted
              // amount with only the dollar sign in front.
              if (tldPrice.getDuration() == 1) {
                domainSearchItemView.setSubheadText("$" + new Money(tldPrice.getPrice()).getFormattedCurrency()
                    + "/yr");
              } else {
                domainSearchItemView.setSubheadText("$" + new Money(tldPrice.getPrice()).getFormattedCurrency());
              }
            }

          }
        } else {
          // Taken rows are disabled, shown in the light colour and have no cart icon.
          domainSearchItemView.setExactMatch(false);
          domainSearchItemView.setEnabled(false);
          domainSearchItemView.setSubheadText("Taken");
          domainSearchItemView.setAddToCartIconImageVisibility(false);
        }

      }
    }
    return domainSearchItemView;
  }

  public void setStatuses(HashMap<String, Boolean> statuses) {
    this.statuses = statuses;
  }

  public HashMap<String, Boolean> getStatuses() {
    return statuses;
  }

  public void setUserInput(String userInput) {
    this.userInput = userInput;
  }
}
