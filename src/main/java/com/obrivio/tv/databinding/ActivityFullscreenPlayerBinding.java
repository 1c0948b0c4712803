/*
 * Binds the full-screen player layout to typed fields. Either inflate method builds the view tree
 * from the layout resource and passes its root to bind. bind looks up the single required
 * PlayerView by id and returns the binding, or throws with that id's name if the view is absent.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ActivityFullscreenPlayerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final PlayerView fullPlayerView;

  private ActivityFullscreenPlayerBinding(@NonNull FrameLayout rootView,
      @NonNull PlayerView fullPlayerView) {
    this.rootView = rootView;
    this.fullPlayerView = fullPlayerView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFullscreenPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFullscreenPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the inflater can build layout params suited to it. Attaching
    // happens on the next lines, so attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_fullscreen_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFullscreenPlayerBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id so it can be reported.
    int id;
    missingId: {
      id = R.id.fullPlayerView;
      PlayerView fullPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (fullPlayerView == null) {
        break missingId;
      }

      // The layout root must be a FrameLayout, or this cast throws ClassCastException.
      return new ActivityFullscreenPlayerBinding((FrameLayout) rootView, fullPlayerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
