package com.github.zagum.switchicon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Small replacement for the SwitchIconView library (com.github.zagum), which no registry here
 * serves: an icon with an enabled and a disabled look. Only the members the app calls.
 * Enabled shows the icon as drawn; disabled greys it out and fades it.
 */
public class SwitchIconView extends ImageView {
    private static final float DISABLED_ALPHA = 0.4f;
    private static final int DISABLED_COLOR = Color.GRAY;

    private boolean iconEnabled = true;

    public SwitchIconView(Context context) {
        this(context, null);
    }

    public SwitchIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isIconEnabled() {
        return iconEnabled;
    }

    public void setIconEnabled(boolean enabled) {
        iconEnabled = enabled;
        if (enabled) {
            clearColorFilter();
            setAlpha(1f);
        } else {
            setColorFilter(DISABLED_COLOR, PorterDuff.Mode.SRC_IN);
            setAlpha(DISABLED_ALPHA);
        }
    }
}
