/*
 * Fills a grid with tld cells, each showing the tld through a string format resource and a status
 * image. getView first resets the image to disabled. It then shows the in-cart image if the full
 * name is in the cart, or the enabled image if the status map holds true for it. When no status is
 * known, it posts a lookup event on the bus. Callers share the status map through getStatuses and
 * setStatuses.
 */
package com.evroria.android.app.search;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evroria.android.Application;
import com.evroria.android.app.R;
import com.evroria.android.event.AddTldToLookUpQueueEvent;
import com.evroria.android.event.EventBus;
import com.evroria.android.util.CartManager;

import java.util.HashMap;
import java.util.List;

public class TldGridAdapter extends BaseAdapter {

    private List<String> tldList;
    private String domain;
    private HashMap<String, Boolean> statuses;

    TldGridAdapter(String domain, List<String> tldList) {
        this.tldList = tldList;
        this.domain = domain;
        this.statuses = new HashMap<>();
    }

    @Override
    public int getCount() {
        return tldList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells must be TldGridItemView instances; a new one is inflated only when none
        // is offered.
        TldGridItemView tldGridItemView = (TldGridItemView) convertView;
        if (tldGridItemView == null) {
            tldGridItemView = TldGridItemView.inflate(parent);
        }
        String tld = tldList.get(position);
        tldGridItemView.getTldTextView().setText(Application.getAppContext().getResources().getString(R.string.more_tld_format, tld));
        // The full name is domain plus tld with no separator, the same key the cart and the status
        // map use.
        String fullDomain = domain + tld;
        // The reset matters because a recycled cell may carry another tld's image. A false status
        // and an unknown one both leave this disabled image.
        tldGridItemView.getTldStatusImageView().setImageResource(R.drawable.tld_status_disabled);

        //        check if domain is already added to cart
        if (CartManager.getManager().domainInCart(fullDomain)) {
            tldGridItemView.getTldStatusImageView().setImageResource(R.drawable.tld_status_in_cart);
            return tldGridItemView;
        }

//        check if availability status is already known
        if (statuses.containsKey(fullDomain)) {
            if (statuses.get(fullDomain)) {
                tldGridItemView.getTldStatusImageView().setImageResource(R.drawable.tld_status_enabled);
            }
        } else {
//            status isn't known yet. Queue the tld for an availability lookup
            EventBus.getBus().post(new AddTldToLookUpQueueEvent(tld));
        }
        return tldGridItemView;
    }

    public HashMap<String, Boolean> getStatuses() {
        return statuses;
    }

    public void setStatuses(HashMap<String, Boolean> statuses) {
        this.statuses = statuses;
    }

    public List<String> getTldList() {
        return tldList;
    }
}
