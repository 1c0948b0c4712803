/*
 * Wraps the activity_home_fire_host layout, whose root FrameLayout is the only view it exposes:
 * inflate builds the tree and passes it to bind, which wraps the root without any child lookup.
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

public final class ActivityHomeFireHostBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout fireHomeHostContainer;

  private ActivityHomeFireHostBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout fireHomeHostContainer) {
    this.rootView = rootView;
    this.fireHomeHostContainer = fireHomeHostContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeFireHostBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeFireHostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attaching forced off so parent only supplies layout params; attaching is done
    // below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_home_fire_host, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeFireHostBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The container and the root are one object, so both fields point to the same view; a root
    // that is not a FrameLayout throws ClassCastException here.
    FrameLayout fireHomeHostContainer = (FrameLayout) rootView;

    return new ActivityHomeFireHostBinding((FrameLayout) rootView, fireHomeHostContainer);
  }
}
