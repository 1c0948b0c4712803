/*
 * Binds the two text views of a menu row to fields, resolving them once from a row root that must
 * be a LinearLayout. The inflate overloads build the row from its layout and pass it to bind. bind
 * looks up each child by id in turn and, at the first missing one, throws a NullPointerException
 * carrying that view's resource name.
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

public final class ItemMenuRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView rowHint;

  @NonNull
  public final TextView rowTitle;

  private ItemMenuRowBinding(@NonNull LinearLayout rootView, @NonNull TextView rowHint,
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
  public static ItemMenuRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMenuRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root layout params of the parent's
    // type; addView then attaches it only when asked.
    View root = inflater.inflate(R.layout.item_menu_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMenuRowBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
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

      // Both children were found; the root cast throws ClassCastException if the row root is not a
      // LinearLayout.
      return new ItemMenuRowBinding((LinearLayout) rootView, rowHint, rowTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
