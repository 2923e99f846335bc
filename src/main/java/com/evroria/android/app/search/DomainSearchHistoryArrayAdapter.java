/*
 * Binds each saved search-history entry to a reused DomainSearchItemView row, which shows the
 * domain name with a relative time as its subhead and swaps the cart icon for a remove button. The
 * row keeps the entry's id so that its remove button can report which entry to delete.
 */
package com.evroria.android.app.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evroria.android.model.datastore.DomainSearchHistory;
import com.evroria.android.util.TimeAgo;

import java.util.List;

public class DomainSearchHistoryArrayAdapter extends ArrayAdapter<DomainSearchHistory> {

  private Context context;

  private List<DomainSearchHistory> data;

  public DomainSearchHistoryArrayAdapter(Context context, List<DomainSearchHistory> data) {
    super(context, 0, data);
    this.context = context;
    this.data = data;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // A recycled row is reused and a new one is inflated only when none is given; the setters
    // below overwrite what the row last showed for another entry.
    DomainSearchItemView domainSearchItemView = (DomainSearchItemView) convertView;
    if (domainSearchItemView == null) {
      domainSearchItemView = DomainSearchItemView.inflate(parent);
    }

    DomainSearchHistory domainSearchHistoryItem = data.get(position);
    domainSearchItemView.setHistoryId(domainSearchHistoryItem.getId());
    domainSearchItemView.setRemoveSearchHistoryButtonVisibility(true);
    domainSearchItemView.setSubheadText(TimeAgo.getTimeAgo(domainSearchHistoryItem.getDate(), context));
    domainSearchItemView.setDomainNameText(domainSearchHistoryItem.getDomainName());
    domainSearchItemView.setAddToCartIconImageVisibility(false);

    return domainSearchItemView;
  }


}
