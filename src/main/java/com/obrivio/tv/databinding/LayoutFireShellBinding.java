/*
 * Binds layout_fire_shell, a LinearLayout root with one required child of id my_item, exposed as a
 * plain View. With a single lookup, bind tests it directly instead of leaving a labeled block.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class LayoutFireShellBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View myItem;

  private LayoutFireShellBinding(@NonNull LinearLayout rootView, @NonNull View myItem) {
    this.rootView = rootView;
    this.myItem = myItem;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutFireShellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutFireShellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_fire_shell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutFireShellBinding bind(@NonNull View rootView) {
    // The resource id keeps its underscore form my_item while the field is myItem; a missing child
    // gives a message ending in that resource name.
    int id = R.id.my_item;
    View myItem = ViewBindings.findChildViewById(rootView, id);
    if (myItem == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast comes after the lookup, so a missing my_item is reported before a non-LinearLayout
    // root throws ClassCastException.
    return new LayoutFireShellBinding((LinearLayout) rootView, myItem);
  }
}
