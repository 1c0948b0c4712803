/*
 * Wraps the item_remote_button_row layout. The inflate overloads produce a LinearLayout root and
 * hand it to bind, which resolves the action, color-pill and name TextViews beneath it in that
 * order. The first missing one aborts with a NullPointerException naming its resource.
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

public final class ItemRemoteButtonRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnAction;

  @NonNull
  public final TextView btnColorPill;

  @NonNull
  public final TextView btnName;

  private ItemRemoteButtonRowBinding(@NonNull LinearLayout rootView, @NonNull TextView btnAction,
      @NonNull TextView btnColorPill, @NonNull TextView btnName) {
    this.rootView = rootView;
    this.btnAction = btnAction;
    this.btnColorPill = btnColorPill;
    this.btnName = btnName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRemoteButtonRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached row with no parent, so the root gets no parent-derived layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRemoteButtonRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded to the inflater; the row is added afterwards, and addView
    // on a null parent would throw.
    View root = inflater.inflate(R.layout.item_remote_button_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRemoteButtonRowBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets every failed lookup share one exit, with id still set to the view
    // that was missing.
    missingId: {
      id = R.id.btnAction;
      TextView btnAction = ViewBindings.findChildViewById(rootView, id);
      if (btnAction == null) {
        break missingId;
      }

      id = R.id.btnColorPill;
      TextView btnColorPill = ViewBindings.findChildViewById(rootView, id);
      if (btnColorPill == null) {
        break missingId;
      }

      id = R.id.btnName;
      TextView btnName = ViewBindings.findChildViewById(rootView, id);
      if (btnName == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; any other root type throws
      // ClassCastException.
      return new ItemRemoteButtonRowBinding((LinearLayout) rootView, btnAction, btnColorPill,
          btnName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
