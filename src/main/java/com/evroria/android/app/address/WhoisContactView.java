/*
 * Compound view that inflates a Whois contact layout into itself and exposes setters for its title
 * and details text. Every constructor ends in setupViews, which looks up the inner layouts and
 * text views once. Click listeners set on this view go to the details layout rather than to the
 * view itself.
 */
package com.evroria.android.app.address;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evroria.android.app.R;

public class WhoisContactView extends LinearLayout {

    private LinearLayout whoisContactLayout;
    private LinearLayout whoisContactDetailsLayout;

    private TextView whoisContactTitleTextView;
    private TextView whoisContactDetailsTextView;
    private Context context;



    public WhoisContactView(Context context) {
        this(context, null);
    }

    public WhoisContactView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WhoisContactView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Keeps the context passed in, while setupViews inflates with getContext() instead.
        this.context = context;
        setupViews();
    }


    /* Private Methods */

    private void setupViews() {
        inflate(getContext(), R.layout.whois_contact_view,this);

        whoisContactLayout = findViewById(R.id.whois_contact_layout);
        whoisContactDetailsLayout = findViewById(R.id.whois_contact_details_layout);

        whoisContactTitleTextView = findViewById(R.id.whois_contact_title_text_view);
        whoisContactDetailsTextView = findViewById(R.id.whois_contact_details_text_view);
    }




    /* Public Methods */

    public void setWhoisContactTitleText(int resId) {
        whoisContactTitleTextView.setText(resId);
    }

    public void setWhoisContactDetailsText(CharSequence text, TextView.BufferType type) {
        // The buffer type is passed straight to TextView.setText, so spannable text can keep its
        // styling spans.
        whoisContactDetailsTextView.setText(text, type);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Only taps on the details layout reach the listener; taps outside it do not.
        whoisContactDetailsLayout.setOnClickListener(listener);
    }
}
