/*
 * Binds a list of Domain objects to rows of the given layout, reusing each row's child views
 * through a ViewHolder stored as the row's tag. getView picks a binder by domain type: type 0 goes
 * through domainView, which shows the expiry text and flags domains that are expired or close to
 * expiry. Type 1 goes through transferView, which shows the description and hides the chevron and
 * the icon.
 */
package com.evroria.android.app.domains;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evroria.android.app.R;
import com.evroria.android.model.Domain;
import com.evroria.android.util.TimeAgo;

import java.util.List;

public class DomainListArrayAdapter extends ArrayAdapter<Domain> {
	
	/**
	 * Supplies the layout inflater and the colors; data is the same list given to the super
	 * constructor, and getView reads it by position.
	 */
	private Activity activity;
	private List<Domain> data;
	private int resource;

	public DomainListArrayAdapter(Activity activity, int layoutResourceId, List<Domain> domains) {
		super(activity, layoutResourceId, domains);
		this.activity = activity;
		this.resource = layoutResourceId;
		this.data = domains;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    ViewHolder viewHolder;

	    // convertView is a recycled row; inflating only when it is null and caching the child
	    // lookups in the tag avoids repeated findViewById calls.
	    View row = convertView;
	    if (row == null) {
	        LayoutInflater inflater = activity.getLayoutInflater();
	        row = inflater.inflate(resource, parent, false);
	        viewHolder = new ViewHolder();
	        viewHolder.domainStatusIcon = row.findViewById(R.id.domain_list_item_icon_image_view);
	        viewHolder.domainNameTextView = row.findViewById(R.id.domain_list_item_domain_text_view);
            viewHolder.subtitleTextView = row.findViewById(R.id.domain_list_item_subtitle_text_view);
            viewHolder.chevronImageView = row.findViewById(R.id.domain_list_chevron_image_view);
	        row.setTag(viewHolder);
	      
	    } else {
	        viewHolder = (ViewHolder)row.getTag();
	    }
	    
	    Domain domain = data.get(position);


        // Both binders set all four holder views, so a recycled row never keeps values from a row
        // of the other type.
        if(domain.getType()==0) {
            domainView(viewHolder, domain);
        }else if(domain.getType()==1){
            transferView(viewHolder, domain);
        }

	    return row;
	}

	static class ViewHolder {
        ImageView domainStatusIcon;
		TextView domainNameTextView;
        TextView subtitleTextView;
        ImageView chevronImageView;
    }

    /**
     * A null from getTimeAhead is shown as "Expired". The icon and orange subtitle appear when the
     * domain is flagged expired or has fewer than 30 days left; for example, 12 days left shows
     * them, while 45 days on a domain not flagged expired hides them.
     */
    private void domainView(ViewHolder viewHolder, Domain domain){
        viewHolder.domainNameTextView.setText(domain.getName());
        String expired = TimeAgo.getTimeAhead(domain.getExpiresDate(), activity);
        viewHolder.subtitleTextView.setText(expired == null ? "Expired" : expired);
        viewHolder.chevronImageView.setVisibility(View.VISIBLE);
        int daysLeft = TimeAgo.getDistanceInDays(domain.getExpiresDate());
        if (domain.getIsExpired() || daysLeft < 30) {
            viewHolder.domainStatusIcon.setVisibility(View.VISIBLE);
            viewHolder.subtitleTextView.setTextColor(ContextCompat.getColor(activity, R.color.background_orange));
        } else {
            viewHolder.domainStatusIcon.setVisibility(View.GONE);
            viewHolder.subtitleTextView.setTextColor(ContextCompat.getColor(activity, R.color.ninty_four_grey));
        }
    }

    private void transferView(ViewHolder viewHolder, Domain domain){
        viewHolder.domainNameTextView.setText(domain.getName());
        viewHolder.subtitleTextView.setText(domain.getDescription());
        viewHolder.subtitleTextView.setTextColor(ContextCompat.getColor(activity, R.color.ninty_four_grey));
        viewHolder.chevronImageView.setVisibility(View.GONE);
        viewHolder.domainStatusIcon.setVisibility(View.GONE);
    }

}
