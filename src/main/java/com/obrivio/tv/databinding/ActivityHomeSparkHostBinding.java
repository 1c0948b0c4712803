/*
 * Wraps the activity_home_spark_host layout, exposing its root FrameLayout and two FrameLayout
 * children found by id. inflate builds the tree and delegates to bind, which must find both
 * children or throw, so a returned binding never holds a null field.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ActivityHomeSparkHostBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout sparkHeroMeta;

  @NonNull
  public final FrameLayout sparkHomeHostContainer;

  private ActivityHomeSparkHostBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout sparkHeroMeta, @NonNull FrameLayout sparkHomeHostContainer) {
    this.rootView = rootView;
    this.sparkHeroMeta = sparkHeroMeta;
    this.sparkHomeHostContainer = sparkHomeHostContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeSparkHostBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeSparkHostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params here; attaching happens below and needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_home_spark_host, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeSparkHostBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup writes its id before searching, so breaking out of this block leaves id set to
    // the first view not found; e.g. if sparkHeroMeta exists but sparkHomeHostContainer does not,
    // the exception names sparkHomeHostContainer.
    missingId: {
      id = R.id.sparkHeroMeta;
      FrameLayout sparkHeroMeta = ViewBindings.findChildViewById(rootView, id);
      if (sparkHeroMeta == null) {
        break missingId;
      }

      id = R.id.sparkHomeHostContainer;
      FrameLayout sparkHomeHostContainer = ViewBindings.findChildViewById(rootView, id);
      if (sparkHomeHostContainer == null) {
        break missingId;
      }

      return new ActivityHomeSparkHostBinding((FrameLayout) rootView, sparkHeroMeta,
          sparkHomeHostContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
