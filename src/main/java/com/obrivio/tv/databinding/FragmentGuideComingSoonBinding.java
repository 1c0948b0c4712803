/*
 * Wraps the guide "coming soon" layout. Its binding holds only the FrameLayout root and no child
 * views, so `bind` does no ID lookups and cannot fail for a missing view.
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

public final class FragmentGuideComingSoonBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private FragmentGuideComingSoonBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGuideComingSoonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGuideComingSoonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_guide_coming_soon, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGuideComingSoonBinding bind(@NonNull View rootView) {
    // A cast of null succeeds, so without this check a null `rootView` would be stored and only
    // surface later from `getRoot`. The cast below throws ClassCastException for a root that is
    // not a FrameLayout.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new FragmentGuideComingSoonBinding((FrameLayout) rootView);
  }
}
