package com.evroria.android.app.address;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.evroria.android.app.R;
import com.evroria.android.model.Address;
import com.evroria.android.util.CustomTypefaceSpan;

import java.util.List;

/**
 * Draws each address as styled text and highlights one row, chosen by list position.
 */
public class AddressListArrayAdapter extends ArrayAdapter<Address> {

    private Context context;
    private int resourceId;
    private List<Address> addressListItems;
    /**
     * A list position. Null means not yet chosen and -1 means none.
     */
    private Integer selectedPosition;
    private int mode;
    private static final int PADDING = 20;

    public AddressListArrayAdapter(Context context, int resourceId, List<Address> addressListItems, int mode) {
        // mode stays 0 with this constructor.
        this(context, resourceId, addressListItems);
        this.mode = mode;
    }

    public AddressListArrayAdapter(Context context, int resourceId, List<Address> addressListItems) {
        super(context, resourceId, addressListItems);

        this.context = context;
        this.resourceId = resourceId;
        this.addressListItems = addressListItems;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // We're using the view holder pattern
        // This class is an internal static class
        ViewHolder viewHolder;

        // If there is no view to reuse we need to create a new one
        if (convertView == null) {
            // We get the new view
            convertView = ((Activity) context).getLayoutInflater().inflate(this.resourceId, parent, false);

            // .. and creating a new instance of the view holder..
            viewHolder = new ViewHolder();

            // .. and get the checkmark item..
            viewHolder.checkMarkImage = convertView.findViewById(R.id.address_list_item_checkmark_image);

            // ... and the linear layout
            viewHolder.addressLayout = convertView.findViewById(R.id.address_list_item_layout);

            // ... and the address item
            viewHolder.addressTextView = convertView.findViewById(R.id.address_list_item_text_view);

            // .. Then we store the holder in the view..
            convertView.setTag(viewHolder);
        } else {
            // and get our old view back...
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // We want to define the first item on the list as the default selected
        if (selectedPosition == null) {
            // While unset, whichever position is drawn first becomes the selected one. That is
            // usually the top row.
            selectedPosition = position;
        }

        // We need to find the address..
        Address address = addressListItems.get(position);

        // ... and set that info into the actual view
        if (selectedPosition == position) {
            // Integer compared with int unboxes, so this compares values. It would throw if the
            // field were still null, but it is set just above.
            viewHolder.addressLayout.setBackgroundResource(getBackgroundResourceForSelectedRow());
            viewHolder.addressTextView.setTextColor(getTextColorForSelectedRow());
        } else {
            viewHolder.addressLayout.setBackgroundResource(getBackgroundResourceForDeselectedRow());
            viewHolder.addressTextView.setTextColor(getTextColorForDeselectedRow());
        }

        // Set padding for the parent control.
        viewHolder.addressLayout.setPadding(PADDING, PADDING, PADDING, PADDING);

        //Formatting text and display it
        CustomTypefaceSpan spanBoldFont = new CustomTypefaceSpan(ResourcesCompat.getFont(context, R.font.museo_sans_700));
        // A null field shows up as the text "null" through string concatenation.
        String name = address.getFirstName() + " " + address.getLastName();
        SpannableStringBuilder text = new SpannableStringBuilder();
        text.append(name + "\n");
        text.append(address.getAddress1() + "\n");
        text.append(address.getAddress2() + "\n");
        text.append(address.getCity() + ", " + address.getStateProvince() + ", " + address.getPostalCode() + "\n");
        text.append(address.getCountry() + "\n");
        text.append(address.getPhone() + "\n");
        text.append(address.getEmailAddress());
        // The bold span covers only the name, without its newline. For example, "Ann Lee" bolds
        // chars 0 to 6.
        text.setSpan(spanBoldFont, 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        viewHolder.addressTextView.setText(text, TextView.BufferType.SPANNABLE);

        return convertView;
    }


    /* Public Methods */

    public void setSelectedPosition(Integer selectedPosition) {
        this.selectedPosition = selectedPosition;
    }


    /* Private Methods */

    private int getBackgroundResourceForDeselectedRow() {
        int resId;

        // Checkout rows sit on a dark background: white outline and white text until selected.
        if (mode == AddressListActivity.CHECKOUT_MODE) {
            resId = R.drawable.rounded_corners_with_white_border;
        } else {
            resId = R.drawable.rounded_corners_with_gray_borders;
        }

        return resId;
    }

    private int getTextColorForDeselectedRow() {
        int color;

        if (mode == AddressListActivity.CHECKOUT_MODE) {
            color = ContextCompat.getColor(context, R.color.white);
        } else {
            color = ContextCompat.getColor(context, R.color.steel_background);
        }

        return color;
    }

    private int getBackgroundResourceForSelectedRow() {
        int resId;

        // When selected, checkout rows are filled white with steel text. Other modes get an orange
        // fill with white text.
        if (mode == AddressListActivity.CHECKOUT_MODE) {
            resId = R.drawable.white_with_rounded_corners;
        } else {
            resId = R.drawable.orange_rounded_corners;
        }
        return resId;
    }

    private int getTextColorForSelectedRow() {
        int color;

        if (mode == AddressListActivity.CHECKOUT_MODE) {
            color = ContextCompat.getColor(context, R.color.steel_background);
        } else {
            color = ContextCompat.getColor(context, R.color.white);
        }

        return color;
    }


    /* Subclasses */

    static class ViewHolder {
        LinearLayout addressLayout;
        TextView addressTextView;
        ImageView checkMarkImage;
    }
}
