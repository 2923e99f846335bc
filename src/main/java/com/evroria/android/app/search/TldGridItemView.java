/*
 * A grid cell that fills itself from a child layout when constructed, holding a tld text view and
 * a status image. The static inflate needs the inflated layout's root to be this class, or the
 * cast fails. Every constructor ends in the three-argument one, so the children exist however the
 * cell is created.
 */
package com.evroria.android.app.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evroria.android.app.R;

public class TldGridItemView extends RelativeLayout {
    private TextView tldTextView;
    private ImageView tldStatusImageView;

    public static TldGridItemView inflate(ViewGroup parent) {
        return (TldGridItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.tld_grid_item_view, parent, false);
    }

    public TldGridItemView(Context context) {
        this(context, null);
    }

    public TldGridItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TldGridItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Because attachToRoot is true, the children are added directly under this layout, where
        // the findViewById calls below find them.
        inflater.inflate(R.layout.tld_grid_item_view_children, this, true);
        tldTextView = findViewById(R.id.tld_grid_item_tld_text_view);
        tldStatusImageView = findViewById(R.id.tld_grid_item_status_image_view);
    }

    public TextView getTldTextView() {return tldTextView;}
    public ImageView getTldStatusImageView() {return tldStatusImageView;}
}
