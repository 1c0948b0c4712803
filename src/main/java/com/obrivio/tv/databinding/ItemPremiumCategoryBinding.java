/*
 * Wraps a premium category item whose whole layout is one TextView, exposing it both as the root
 * and as premCatLabel. There are no children to look up, so bind only checks for null and casts
 * the given view.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obrivio.tv.R;

public final class ItemPremiumCategoryBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView premCatLabel;

  private ItemPremiumCategoryBinding(@NonNull TextView rootView, @NonNull TextView premCatLabel) {
    this.rootView = rootView;
    this.premCatLabel = premCatLabel;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPremiumCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPremiumCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_premium_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPremiumCategoryBinding bind(@NonNull View rootView) {
    // A null view is reported under the name rootView instead of failing later at the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No id search happens here; a root that is not a TextView throws ClassCastException.
    TextView premCatLabel = (TextView) rootView;

    return new ItemPremiumCategoryBinding((TextView) rootView, premCatLabel);
  }
}
