/*
 * Wraps the FrameLayout root of the screen_fire_home layout in a ViewBinding that exposes no child
 * views, only getRoot.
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

public final class ScreenFireHomeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private ScreenFireHomeBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScreenFireHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenFireHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView afterwards attaches the view exactly once, by
    // addView. A true flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.screen_fire_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenFireHomeBinding bind(@NonNull View rootView) {
    // Checks for a null view even though the parameter is marked NonNull, because that annotation
    // is not enforced at runtime.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ScreenFireHomeBinding((FrameLayout) rootView);
  }
}
