/*
 * Binds the splash layout's views to typed fields. `inflate` builds the view tree from
 * R.layout.activity_splash and hands it to `bind`, which looks up the icon by ID and casts the
 * root. The FrameLayout root appears twice, as `rootView` behind `getRoot` and as `splashRoot`,
 * and both hold the same object.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView splashIcon;

  @NonNull
  public final FrameLayout splashRoot;

  private ActivitySplashBinding(@NonNull FrameLayout rootView, @NonNull ImageView splashIcon,
      @NonNull FrameLayout splashRoot) {
    this.rootView = rootView;
    this.splashIcon = splashIcon;
    this.splashRoot = splashRoot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so `parent` only supplies layout params and the view is not added to
    // it. Attaching is done by the `addView` on the next lines, so when attachToParent is true,
    // `parent` must not be null.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.splashIcon;
      ImageView splashIcon = ViewBindings.findChildViewById(rootView, id);
      if (splashIcon == null) {
        break missingId;
      }

      // The root is cast rather than looked up because `findChildViewById` searches only below
      // `rootView`, never `rootView` itself. If the layout's root is not a FrameLayout, this cast
      // throws ClassCastException.
      FrameLayout splashRoot = (FrameLayout) rootView;

      return new ActivitySplashBinding((FrameLayout) rootView, splashIcon, splashRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
