/*
 * Wraps the root FrameLayout of the new4 layout in a ViewBinding that holds no child references.
 * Both inflate overloads end in bind, which checks the view and wraps it, and getRoot returns that
 * same view.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obrivio.tv.R;

public final class New4Binding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private New4Binding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static New4Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static New4Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attachToParent false lets the parent supply only layout parameters. Attaching
    // happens in addView below, so passing true needs a non-null parent.
    View root = inflater.inflate(R.layout.new4, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static New4Binding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new New4Binding((FrameLayout) rootView);
  }
}
