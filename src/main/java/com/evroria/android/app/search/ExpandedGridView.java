package com.evroria.android.app.search;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A grid that, once expanded, measures its whole height so that it can sit inside a list header
 * without scrolling on its own.
 */
public class ExpandedGridView extends GridView {
  private boolean expanded = false;

  public ExpandedGridView(Context context) {
    super(context);
  }

  public ExpandedGridView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ExpandedGridView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setExpanded(boolean expanded) {
    this.expanded = expanded;
    requestLayout();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (expanded) {
      // The largest size a spec can carry, so every row is measured.
      int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
      super.onMeasure(widthMeasureSpec, expandSpec);
      getLayoutParams().height = getMeasuredHeight();
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
