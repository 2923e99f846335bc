/*
 * Binds each tld in the list to a row that shows the searched name with the tld in bold, plus a
 * status icon or a spinner. getView checks the shared cart first, then this adapter's status map.
 * For a name with no known status, it shows a spinner and posts a lookup request on the event bus.
 * Results reach rows only through the status map, and a row changes only when getView runs again
 * for it.
 */
package com.evroria.android.app.search;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evroria.android.app.R;
import com.evroria.android.event.AddTldToLookUpQueueEvent;
import com.evroria.android.event.EventBus;
import com.evroria.android.util.CartManager;

import java.util.HashMap;
import java.util.List;

public class MoreTldsArrayAdapter extends ArrayAdapter<String> {

    private Context context;
    private int resource;
    private String domain;
    private List<String> tldList;
    /**
     * Keyed by the full name (domain plus tld): true shows the enabled icon, false shows the
     * disabled one, and a missing key means no result yet.
     */
    private HashMap<String, Boolean> statuses;

    public MoreTldsArrayAdapter(Context context, int resource, String domain, List<String> tldList) {
        super(context, resource, tldList);
        this.context = context;
        this.resource = resource;
        this.domain = domain;
        this.tldList = tldList;
        this.statuses = new HashMap<>();
    }

    /**
     * Keeps the row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    static class ViewHolder {
        TextView domainNameTextView;
        ImageView iconImageView;
        ProgressBar progressBar;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;

        if (rowView == null) {

//            recyclable view is NULL, we should create new one, then find views

            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            // The constructor's context must be an Activity, or the cast above throws
            // ClassCastException.
            rowView = inflater.inflate(resource, parent, false);

            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.progressBar = rowView.findViewById(R.id.more_tlds_progress_bar);
            viewHolder.iconImageView = rowView.findViewById(R.id.more_tlds_icon_list_item_view);
            viewHolder.domainNameTextView = rowView.findViewById(R.id.more_tlds_domain_name_text_view);

            rowView.setTag(viewHolder);

            holder = viewHolder;
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        String tld = tldList.get(position);
        // No separator is inserted, so domain "shop" with tld ".net" gives "shop.net", the key
        // used for both the cart and status checks.
        String fullDomain = domain + tld;
        Spanned domainName = Html.fromHtml(domain + "<b>" + tld + "</b>");

        holder.domainNameTextView.setText(domainName);

//        check if domain is already added to cart

        if (CartManager.getManager().domainInCart(fullDomain)) {
            // Being in the cart wins over any known status and queues no lookup. Both views are
            // set in every branch because a recycled row may still show another row's spinner or
            // icon.
            holder.progressBar.setVisibility(View.GONE);
            holder.iconImageView.setVisibility(View.VISIBLE);
            holder.iconImageView.setImageResource(R.drawable.tld_status_in_cart);

            return rowView;
        }


//        check if availability status is already known

        if (statuses.containsKey(fullDomain)) {
            holder.progressBar.setVisibility(View.GONE);
            holder.iconImageView.setVisibility(View.VISIBLE);

            if (statuses.get(fullDomain)) {
                holder.iconImageView.setImageResource(R.drawable.tld_status_enabled);
            } else {
                holder.iconImageView.setImageResource(R.drawable.tld_status_disabled);
            }

        } else {

//            status isn't known yet. Queue the tld for an availability lookup
            holder.iconImageView.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
            // This is posted each time an unresolved row is bound, so rebinding posts again; the
            // event carries only the tld, not the full name.
            EventBus.getBus().post(new AddTldToLookUpQueueEvent(tld));
        }

        return rowView;
    }


    /**
     * Returns the live map rather than a copy, so entries added through it are seen by the next
     * getView.
     */
    public HashMap<String, Boolean> getStatuses() {
        return statuses;
    }

    /**
     * Replaces the whole map; rows already on screen keep their old icons until they are bound
     * again.
     */
    public void setStatuses(HashMap<String, Boolean> statuses) {
        this.statuses = statuses;
    }

    public List<String> getTldList() {
        return tldList;
    }
}
