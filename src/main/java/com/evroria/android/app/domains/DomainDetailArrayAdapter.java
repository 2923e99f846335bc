/*
 * Builds the rows of the domain detail list, where each item is a row-kind constant rather than
 * data, so the activity chooses which rows appear and in what order. getView reuses row views
 * through a ViewHolder, then fills title and subtitle for that kind; the three toggle rows also
 * show a switch set from the shared Domain and tagged with the row constant. A switch change posts
 * a DomainDetailSwitchEvent with that tag and the new checked state, which the activity turns into
 * a server request.
 */
package com.evroria.android.app.domains;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.evroria.android.app.R;
import com.evroria.android.event.DomainDetailSwitchEvent;
import com.evroria.android.event.EventBus;
import com.evroria.android.model.Domain;

import java.util.List;

public class DomainDetailArrayAdapter extends ArrayAdapter<Integer> {
    /**
     * These values are both the list items and the switch tags that come back in the event.
     */
    public static final int DNS_ROW = 0;
    public static final int WHOIS_ROW = 1;
    public static final int WHOIS_GUARD_ROW = 2;
    public static final int AUTO_RENEW_ROW = 3;
    public static final int REGISTRAR_LOCK_ROW = 4;

    private Context context;
    private int resourceId;
    private List<Integer> objects;

    /**
     * Set only by the four-argument constructor; the three toggle rows read it.
     */
    private Domain domain;

    public DomainDetailArrayAdapter(Context context, int resourceId, List<Integer> objects, Domain domain) {
        this(context, resourceId, objects);
        this.domain = domain;
    }

    public DomainDetailArrayAdapter(Context context, int resourceId, List<Integer> objects) {
        super(context, resourceId, objects);
        this.context = context;
        this.resourceId = resourceId;
        this.objects = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;

        // A new row view is inflated only when there is none to reuse; its ViewHolder is kept in
        // the view tag so a reused view skips findViewById.
        if(convertView == null) {

            // Casts the context, so the adapter must be given an Activity.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();

            convertView = inflater.inflate(resourceId, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.title = convertView.findViewById(R.id.domain_detail_list_item_title_text_view);
            viewHolder.subtitle = convertView.findViewById(R.id.domain_detail_list_item_subtitle_text_view);
            viewHolder.aSwitch = convertView.findViewById(R.id.domain_detail_list_item_switch);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The row kind comes from the item at this position, not from the position itself.
        int row = objects.get(position);

        switch (row){

            case DNS_ROW:
                dnsRow(viewHolder);
                break;
            case WHOIS_ROW:
                whoisRow(viewHolder);
                break;
            case WHOIS_GUARD_ROW:
                whoisGuardRow(viewHolder);
                break;
            case AUTO_RENEW_ROW:
                autoRenewRow(viewHolder);
                break;
            case REGISTRAR_LOCK_ROW:
                registrarLockRow(viewHolder);
                break;
            default:
                break;
        }

        return convertView;
    }

    private void dnsRow(ViewHolder viewHolder) {
        viewHolder.title.setText(context.getString(R.string.dns));
        viewHolder.subtitle.setText(context.getString(R.string.update_dns_settings));
        // Hidden explicitly because a reused view may come from a row that showed its switch.
        viewHolder.aSwitch.setVisibility(View.GONE);
    }

    private void whoisRow(ViewHolder viewHolder) {
        viewHolder.title.setText(context.getString(R.string.whois));
        viewHolder.subtitle.setText(context.getString(R.string.update_contact_information));
        viewHolder.aSwitch.setVisibility(View.GONE);
    }

    private void whoisGuardRow(ViewHolder viewHolder) {
        viewHolder.title.setText(context.getResources().getString(R.string.whois_guard));
        viewHolder.subtitle.setText(context.getString(R.string.hide_your_contact_info));
        viewHolder.aSwitch.setVisibility(View.VISIBLE);
        // The tag tells the shared listener which setting this switch controls.
        viewHolder.aSwitch.setTag(WHOIS_GUARD_ROW);
        // The listener is removed before setChecked, so setting the stored value does not post an
        // event; it is attached again afterwards.
        viewHolder.aSwitch.setOnCheckedChangeListener(null);

        viewHolder.aSwitch.setChecked(domain.getHasWhoisGuard());
        viewHolder.aSwitch.setOnCheckedChangeListener(onCheckedChangeListener());
    }

    private void autoRenewRow(ViewHolder viewHolder) {
        viewHolder.title.setText(context.getString(R.string.auto_renew));
        viewHolder.subtitle.setText(context.getString(R.string.use_your_saved_info));
        viewHolder.aSwitch.setVisibility(View.VISIBLE);
        viewHolder.aSwitch.setTag(AUTO_RENEW_ROW);
        viewHolder.aSwitch.setOnCheckedChangeListener(null);

        viewHolder.aSwitch.setChecked(domain.getAutoRenew());
        viewHolder.aSwitch.setOnCheckedChangeListener(onCheckedChangeListener());
    }

    private void registrarLockRow(ViewHolder viewHolder) {
        viewHolder.title.setText(context.getString(R.string.registrar_lock_title));
        viewHolder.subtitle.setText(context.getString(R.string.registrar_lock_subtitle));
        viewHolder.aSwitch.setVisibility(View.VISIBLE);
        viewHolder.aSwitch.setTag(REGISTRAR_LOCK_ROW);
        viewHolder.aSwitch.setOnCheckedChangeListener(null);

        viewHolder.aSwitch.setChecked(domain.getRegistrarLock());
        viewHolder.aSwitch.setOnCheckedChangeListener(onCheckedChangeListener());
    }

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener() {
        return new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unboxes the Integer tag set by the row methods.
                int tag = (int) buttonView.getTag();
                EventBus.getBus().post(new DomainDetailSwitchEvent(tag, isChecked));
            }
        };
    }

    static class ViewHolder {
        TextView title;
        TextView subtitle;
        Switch aSwitch;
    }
}
