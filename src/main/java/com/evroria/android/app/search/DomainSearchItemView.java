/*
 * Row view shared by the search-history and search-result lists. It inflates its child layout into
 * itself, keeps references to the name, subhead, exact-match and icon views, and exposes setters
 * that adapters call each time a row is bound. The row alternates between a normal layout and an
 * exact-match banner, and it keeps the bound history id so its remove button can post a
 * RemoveHistoryEvent carrying that id on the event bus.
 */
package com.evroria.android.app.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evroria.android.app.R;
import com.evroria.android.event.EventBus;
import com.evroria.android.event.RemoveHistoryEvent;

public class DomainSearchItemView extends LinearLayout {

  private long historyId;

  private LinearLayout normalLayout;
  private LinearLayout exactMatchLayout;
  private TextView subheadTextView;
  private TextView domainNameTextView;
  private TextView domainExactMatchTextView;
  private ImageView addToCartIconImageView;
  private ImageView removeSearchHistoryButton;

  /**
   * Inflates with attachToRoot false so the list can attach the row itself; the cast holds only if
   * that layout's root is this class, whose constructor then adds the children.
   */
  public static DomainSearchItemView inflate(ViewGroup parent) {
    return (DomainSearchItemView) LayoutInflater.from(parent.getContext())
        .inflate(R.layout.domain_search_item, parent, false);
  }

  public DomainSearchItemView(Context context) {
    this(context, null);
  }

  public DomainSearchItemView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public DomainSearchItemView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // The children are attached straight to this LinearLayout, so setupViews can find them with
    // findViewById right after this call.
    LayoutInflater.from(context).inflate(R.layout.domain_search_item_children, this, true);

    setupViews();
  }

  public long getHistoryId() {
    return historyId;
  }

  public void setHistoryId(long historyId) {
    this.historyId = historyId;
  }

  public void setSubheadText(String subheadText) {
    subheadTextView.setText(subheadText);
  }

  public void setDomainNameText(String domainName) {
    domainNameTextView.setText(domainName);
  }

  /**
   * Appends a fixed message to the given name, e.g. "example.com" becomes "example.com is
   * available!".
   */
  public void setDomainExactMatchText(String domainName) {
    domainExactMatchTextView.setText(domainName + " is available!");
  }

  /**
   * Enabled state is shown only through the domain name colour: the normal text colour for true,
   * the light colour for false.
   */
  @Override
  public void setEnabled(boolean enabled) {
    if (enabled) {
      domainNameTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color));
    } else {
      domainNameTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.light_text_color));
    }
  }

  /**
   * The banner text is built from the name the row shows now, so setDomainNameText must be called
   * first; only one of the two layouts is visible at a time.
   */
  public void setExactMatch(boolean exactValue) {
    if (exactValue) {
      setDomainExactMatchText(domainNameTextView.getText().toString());
      normalLayout.setVisibility(GONE);
      exactMatchLayout.setVisibility(VISIBLE);
    } else {
      normalLayout.setVisibility(VISIBLE);
      exactMatchLayout.setVisibility(GONE);
    }
  }

  public void setAddToCartIconImageVisibility(boolean visibility) {
    if (visibility) {
      addToCartIconImageView.setVisibility(View.VISIBLE);
    } else {
      addToCartIconImageView.setVisibility(View.GONE);
    }
  }

  /**
   * Showing the remove button also hides the cart icon, so a history row never shows both; a false
   * argument leaves both views as they are.
   */
  public void setRemoveSearchHistoryButtonVisibility(boolean visibility) {
    if(visibility) {
      addToCartIconImageView.setVisibility(GONE);
      removeSearchHistoryButton.setVisibility(View.VISIBLE);
    }
  }

  private void setupViews() {
    normalLayout = findViewById(R.id.domain_search_normal_layout);
    exactMatchLayout = findViewById(R.id.domain_search_exact_match_layout);

    subheadTextView = findViewById(R.id.domain_search_subhead_text_view);
    domainNameTextView = findViewById(R.id.domain_search_domain_name_text_view);
    domainExactMatchTextView = findViewById(R.id.domain_search_domain_name_exact_match_text_view);
    addToCartIconImageView = findViewById(R.id.domain_search_add_to_cart_image_view);

    removeSearchHistoryButton = findViewById(R.id.domain_search_remove_search_button);
    removeSearchHistoryButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // historyId is read at click time rather than at setup, so a recycled row reports the id
        // it was last bound to.
        EventBus.getBus().post(new RemoveHistoryEvent(historyId));
      }
    });
  }

}
