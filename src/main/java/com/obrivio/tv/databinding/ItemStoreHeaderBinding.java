/*
 * Wraps the item_store_header layout, whose root is a TextView. bind casts that root and stores it
 * as both rootView and storeHeaderLabel, so the label field and getRoot return one view.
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

public final class ItemStoreHeaderBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  /**
   * The same view as rootView, exposed under a public name.
   */
  @NonNull
  public final TextView storeHeaderLabel;

  private ItemStoreHeaderBinding(@NonNull TextView rootView, @NonNull TextView storeHeaderLabel) {
    this.rootView = rootView;
    this.storeHeaderLabel = storeHeaderLabel;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStoreHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStoreHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true requires a non-null parent, since the root is added via addView after
    // inflation.
    View root = inflater.inflate(R.layout.item_store_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStoreHeaderBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any type other than TextView throws ClassCastException here.
    TextView storeHeaderLabel = (TextView) rootView;

    return new ItemStoreHeaderBinding((TextView) rootView, storeHeaderLabel);
  }
}
