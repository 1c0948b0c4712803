/*
 * Wraps the item_spark_top_tab layout, whose root is a single TextView. inflate passes it to bind,
 * which only casts it, so the binding exposes nothing beyond getRoot.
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

public final class ItemSparkTopTabBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ItemSparkTopTabBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSparkTopTabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSparkTopTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, if given, supplies layout parameters. addView below handles attachment and needs
    // parent to be non-null.
    View root = inflater.inflate(R.layout.item_spark_top_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSparkTopTabBinding bind(@NonNull View rootView) {
    // The explicit null check gives a NullPointerException with message rootView before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemSparkTopTabBinding((TextView) rootView);
  }
}
