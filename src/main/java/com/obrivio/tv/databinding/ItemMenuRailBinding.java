/*
 * Binds item_menu_rail, a layout whose root is itself a single TextView. There are no child
 * lookups, so bind only checks for null and casts the root.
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

public final class ItemMenuRailBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  /**
   * menuRailTitle and rootView hold the same TextView instance.
   */
  @NonNull
  public final TextView menuRailTitle;

  private ItemMenuRailBinding(@NonNull TextView rootView, @NonNull TextView menuRailTitle) {
    this.rootView = rootView;
    this.menuRailTitle = menuRailTitle;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMenuRailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMenuRailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_menu_rail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMenuRailBinding bind(@NonNull View rootView) {
    // Casting null succeeds in Java, so without this check a binding holding null views could be
    // returned.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a TextView throws ClassCastException here.
    TextView menuRailTitle = (TextView) rootView;

    return new ItemMenuRailBinding((TextView) rootView, menuRailTitle);
  }
}
