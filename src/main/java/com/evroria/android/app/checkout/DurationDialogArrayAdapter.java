/*
 * Renders each Price as a list row, recycling row views through a ViewHolder stored in the row's
 * tag. A Price with neither duration nor price is a placeholder that shows "Loading..." with its
 * price fields hidden. Any other Price shows its duration as a pluralised years string, a per-year
 * price and a total. The context is cast to Activity to get an inflater, so it must be an
 * Activity.
 */
package com.evroria.android.app.checkout;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evroria.android.app.R;
import com.evroria.android.model.Price;

import java.util.List;

/**
 * Populates a {@link android.widget.ListView} with a list of duration options for
 * registering a product.
 */
public class DurationDialogArrayAdapter extends ArrayAdapter<Price> {

    private int layoutResourceId;
    private Context context;
    /**
     * Kept so getView reads rows from the same list that was passed to the superclass.
     */
    private List<Price> data;

    public DurationDialogArrayAdapter(Context context, int layoutResourceId, List<Price> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        DurationDialogArrayAdapter.ViewHolder holder = null;

        if (row == null)
        {
            // The row is inflated without attaching it to the parent; the ListView adds it itself.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent,false);

            holder = new DurationDialogArrayAdapter.ViewHolder();
            holder.durationTextView = row.findViewById(R.id.duration_dialog_duration_text_view);
            holder.durationPriceTextView = row.findViewById(R.id.duration_dialog_price_text_view);
            holder.durationTotalTextView = row.findViewById(R.id.duration_dialog_total_text_view);
            row.setTag(holder);
        }
        else
        {
            // A recycled row already holds its views in the tag, so no lookups are repeated.
            holder = (DurationDialogArrayAdapter.ViewHolder)row.getTag();
        }

        Price item = data.get(position);

        // A placeholder needs both values null; a row with only one null value goes to the else
        // branch.
        if (item.getDuration() == null && item.getPrice() == null) {
            holder.durationTextView.setText("Loading...");
            holder.durationPriceTextView.setVisibility(View.GONE);
            holder.durationTotalTextView.setVisibility(View.GONE);
        } else {
            // The duration selects the plural form and fills the number; for example, 1 uses the
            // singular form and 5 the plural.
            holder.durationTextView.setText(context.getResources().getQuantityString(R.plurals.registered_for_years, item.getDuration().intValue(), item.getDuration()));
            // Prepends "$" and appends "/yr" to the formatted per-year price.
            holder.durationPriceTextView.setText("$" + item.getPrice().getFormattedCurrency() + "/yr");
            holder.durationTotalTextView.setText("$" + item.getTotal().getFormattedCurrency());
            // A recycled placeholder row had these hidden.
            holder.durationPriceTextView.setVisibility(View.VISIBLE);
            holder.durationTotalTextView.setVisibility(View.VISIBLE);
        }

        return row;
    }

    static class ViewHolder
    {
        TextView durationTextView;
        TextView durationPriceTextView;
        TextView durationTotalTextView;
    }
}
