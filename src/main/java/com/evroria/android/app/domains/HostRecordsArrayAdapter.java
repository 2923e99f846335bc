/*
 * Renders each Host of a list as a row showing its type, name, value and TTL. getView inflates a
 * row only when there is no recycled view to reuse, caches its four TextViews in a ViewHolder
 * stored as the row's tag, and on later calls takes them from the tag instead of looking them up
 * again. The list given to the constructor is also handed to the superclass, so changes made
 * through the adapter appear in the rows.
 */
package com.evroria.android.app.domains;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evroria.android.app.R;
import com.evroria.android.model.Host;

import java.util.List;

public class HostRecordsArrayAdapter extends ArrayAdapter<Host> {

    private Context context;
    private int resource;
    private List<Host> data;

    public HostRecordsArrayAdapter(Context context, int resource, List<Host> data) {
        super(context, resource, data);
        this.context = context;
        this.resource = resource;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // The context is cast to Activity to get its inflater, so the adapter must be built
            // with an Activity.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            // Passing the parent with attachToRoot false keeps the row layout's parameters without
            // adding the row to the list view, which the list view does itself.
            convertView = inflater.inflate(resource, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.typeTextView = convertView.findViewById(R.id.dns_record_item_type_text_view);
            viewHolder.hostTextView = convertView.findViewById(R.id.dns_record_item_host_text_view);
            viewHolder.valueTextView = convertView.findViewById(R.id.dns_record_item_value_text_view);
            viewHolder.ttlTextView = convertView.findViewById(R.id.dns_record_item_ttl_text_view);

            // Stores the holder on the row so that a reused row skips all four findViewById calls.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Host host = data.get(position);

        viewHolder.typeTextView.setText(host.getType());
        viewHolder.hostTextView.setText(host.getName());
        viewHolder.valueTextView.setText(host.getValue());
        // The TTL is shown as a decimal string, for example 300 becomes "300"; setText would read
        // a bare int as a resource id.
        viewHolder.ttlTextView.setText(String.valueOf(host.getTtl()));

        return convertView;
    }

    static class ViewHolder {
        TextView typeTextView;
        TextView hostTextView;
        TextView valueTextView;
        TextView ttlTextView;
    }
}
