/*
 * Wraps a premium context-action item made of a single TextView, which is returned both by getRoot
 * and as premCtxActionLabel. bind needs no id lookups; it only checks for null and casts the root.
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

public final class ItemPremiumCtxActionBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  /**
   * Same object as rootView, offered under a descriptive name.
   */
  @NonNull
  public final TextView premCtxActionLabel;

  private ItemPremiumCtxActionBinding(@NonNull TextView rootView,
      @NonNull TextView premCtxActionLabel) {
    this.rootView = rootView;
    this.premCtxActionLabel = premCtxActionLabel;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPremiumCtxActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPremiumCtxActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent, but the item stays detached unless attachToParent is true.
    View root = inflater.inflate(R.layout.item_premium_ctx_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPremiumCtxActionBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other view class makes this cast throw ClassCastException.
    TextView premCtxActionLabel = (TextView) rootView;

    return new ItemPremiumCtxActionBinding((TextView) rootView, premCtxActionLabel);
  }
}
