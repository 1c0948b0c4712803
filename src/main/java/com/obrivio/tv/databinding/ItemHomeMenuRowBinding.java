/*
 * Gives typed access to the title and hint text views of the item_home_menu_row layout, whose root
 * is a LinearLayout. inflate builds the views, and bind resolves rowHint then rowTitle by id
 * before constructing the binding, which keeps all three views for its lifetime.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ItemHomeMenuRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView rowHint;

  @NonNull
  public final TextView rowTitle;

  private ItemHomeMenuRowBinding(@NonNull LinearLayout rootView, @NonNull TextView rowHint,
      @NonNull TextView rowTitle) {
    this.rootView = rootView;
    this.rowHint = rowHint;
    this.rowTitle = rowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHomeMenuRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomeMenuRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes layout params here; addView below needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_home_menu_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomeMenuRowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // rowHint is looked up first, so when both text views are missing the exception names rowHint.
    missingId: {
      id = R.id.rowHint;
      TextView rowHint = ViewBindings.findChildViewById(rootView, id);
      if (rowHint == null) {
        break missingId;
      }

      id = R.id.rowTitle;
      TextView rowTitle = ViewBindings.findChildViewById(rootView, id);
      if (rowTitle == null) {
        break missingId;
      }

      // The root is cast only here; a root that is not a LinearLayout throws ClassCastException,
      // but only after both lookups have passed.
      return new ItemHomeMenuRowBinding((LinearLayout) rootView, rowHint, rowTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
