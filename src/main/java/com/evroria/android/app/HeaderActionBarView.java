/*
 * A header bar compound view: it inflates header_action_bar_view into itself and keeps references
 * to its title, subtitle, logo and buttons. Taps on the close, next and back buttons become events
 * posted on the shared EventBus, so subscribers decide what each button does. Screens configure
 * the bar through setters for text, colours and visibility, and through setStyle, which applies
 * one of the style constants. Both setStyle and setGreenButton save and restore padding around
 * background changes.
 */
package com.evroria.android.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evroria.android.event.EventBus;
import com.evroria.android.event.HeaderActionBarCloseEvent;
import com.evroria.android.event.HeaderBackButtonEvent;
import com.evroria.android.event.HeaderNextButtonEvent;

public class HeaderActionBarView extends LinearLayout implements View.OnClickListener {
    /**
     * Style codes for setStyle. CHECKOUT_STYLE has no branch there, so it only records the value
     * and leaves the look unchanged.
     */
    public static final int LOGIN_STYLE = 0;
    public static final int CHECKOUT_STYLE = 1;
    public static final int WHITE_STYLE = 2;
    public static final int AUTHY_STYLE = 3;

    private RelativeLayout relativeLayout;
    private TextView titleTextView;
    private TextView subtitleTextView;
    private Button nextButton;
    private ImageButton backButton;
    private ImageView lightNavLogo;
    private ImageButton closeButton;

    private int style;

    public HeaderActionBarView(Context context) {
        this(context, null);
    }

    public HeaderActionBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors end here, so the layout is inflated and setupViews finds its children
     * however the view is created. attachToRoot true makes this LinearLayout the parent of the
     * inflated views.
     */
    public HeaderActionBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context)
                .inflate(R.layout.header_action_bar_view, this, true);
        setupViews();
    }

    /**
     * Each button maps to one event type. The view does nothing else with the tap, so subscribers
     * on the bus decide what back, next and close do.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.header_action_bar_close_button:
                EventBus.getBus().post(new HeaderActionBarCloseEvent());
                break;
            case R.id.header_next_button:
                EventBus.getBus().post(new HeaderNextButtonEvent());
                break;
            case R.id.header_action_bar_back_button:
                EventBus.getBus().post(new HeaderBackButtonEvent());
                break;

        }
    }

    /**
     * A non-empty title hides the light logo. An empty one leaves the logo as it was, and nothing
     * here shows it again.
     */
    public void setTitle(String title) {
        titleTextView.setText(title);
        if (title.length() > 0) {
            lightNavLogo.setVisibility(GONE);
        }
    }

    /**
     * Showing the next button also hides the close button.
     */
    public void setNextButtonTitle(String title) {
        nextButton.setVisibility(VISIBLE);
        nextButton.setText(title);
        closeButton.setVisibility(GONE);
    }

    public void setBackButtonVisibility(boolean isVisible) {
        if (isVisible) {
            backButton.setVisibility(VISIBLE);
        } else {
            backButton.setVisibility(GONE);
        }
    }

    public void setNextButtonEnabled(boolean isEnabled) {
        nextButton.setEnabled(isEnabled);
    }

    public void setNextButtonVisibility(boolean isVisible) {
        nextButton.setVisibility(isVisible ? VISIBLE : GONE);
    }

    /**
     * INVISIBLE keeps the button's space in the layout, unlike setNextButtonVisibility(false),
     * which uses GONE.
     */
    public void hideNextButton() {
        nextButton.setVisibility(View.INVISIBLE);
    }

    public void hideCloseButton() {
        closeButton.setVisibility(GONE);
    }

    public void setNextButtonBackground(int resourceId) {
        nextButton.setBackgroundResource(resourceId);
    }

    public void setNextButtonTextColor(int color) {
        nextButton.setTextColor(color);
    }

    public void setSubtitle(String subtitle) {
        subtitleTextView.setVisibility(VISIBLE);
        subtitleTextView.setText(subtitle);
    }

    /**
     * Padding is read first and restored last because setBackgroundResource can replace a view's
     * padding with that of the new drawable. The result is an order button with a green background
     * and white text.
     */
    public void setGreenButton() {
        int paddingBottom = nextButton.getPaddingBottom();
        int paddingTop = nextButton.getPaddingTop();
        int paddingRight = nextButton.getPaddingRight();
        int paddingLeft = nextButton.getPaddingLeft();

        setNextButtonTitle(getContext().getString(R.string.order));
        setNextButtonBackground(R.drawable.mid_green_with_rounded_corners);
        setNextButtonTextColor(ContextCompat.getColor(getContext(),
                R.color.white));

        nextButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    private void setupViews() {
        relativeLayout = findViewById(R.id.header_action_bar_relative_layout);
        titleTextView = findViewById(R.id.header_action_bar_text_view);
        lightNavLogo = findViewById(R.id.header_action_bar_nav_light);

        closeButton = findViewById(R.id.header_action_bar_close_button);
        closeButton.setOnClickListener(this);

        nextButton = findViewById(R.id.header_next_button);
        nextButton.setOnClickListener(this);

        backButton = findViewById(R.id.header_action_bar_back_button);
        backButton.setOnClickListener(this);

        subtitleTextView = findViewById(R.id.header_action_bar_subtitle_text_view);
    }

    public int getStyle() {
        return style;
    }

    /**
     * Each style is applied on top of the current state, and nothing is reset first. For example,
     * WHITE_STYLE after LOGIN_STYLE leaves the light logo visible. Padding is saved and restored
     * for the same reason as in setGreenButton.
     */
    public void setStyle(int style) {
        this.style = style;

        int paddingBottom = relativeLayout.getPaddingBottom();
        int paddingTop = relativeLayout.getPaddingTop();
        int paddingRight = relativeLayout.getPaddingRight();
        int paddingLeft = relativeLayout.getPaddingLeft();

        if (style == LOGIN_STYLE) {
            relativeLayout.setBackgroundResource(R.drawable.header_action_bar_orange_bottom_border);
            nextButton.setTextColor(ContextCompat.getColor(getContext(),
                    R.color.background_orange));
            lightNavLogo.setVisibility(VISIBLE);
            setBackButtonVisibility(true);

            backButton.setImageResource(R.drawable.close_white);
        } else if (style == WHITE_STYLE) {
            relativeLayout.setBackgroundResource(R.drawable.header_action_bar_white_bottom_border);

            titleTextView.setTextColor(ContextCompat.getColor(getContext(),
                    R.color.text_color));
            nextButton.setTextColor(ContextCompat.getColor(getContext(),
                    R.color.white));
            nextButton.setBackgroundResource(R.drawable.mid_green_with_rounded_corners);

            setBackButtonVisibility(true);
            backButton.setImageResource(R.drawable.close_grey);
        } else if (style == AUTHY_STYLE) {
            // This style hides the back button and gives the close button the grey icon instead.
            relativeLayout.setBackgroundResource(R.color.white);

            titleTextView.setTextColor(ContextCompat.getColor(getContext(),
                    R.color.background_orange));

            closeButton.setImageResource(R.drawable.close_grey);
            setBackButtonVisibility(false);
        }

        relativeLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }
}
