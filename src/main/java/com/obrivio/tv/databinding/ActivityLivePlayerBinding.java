/*
 * Gives typed access to the live-player screen's root and player view. Either inflate overload
 * builds the layout and passes it to bind. bind casts the root, looks up the player view by id and
 * stores both in an immutable holder. If the player view is absent, bind throws instead of
 * returning a partly filled holder.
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

public final class ActivityLivePlayerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout livePlayerRoot;

  @NonNull
  public final PlayerView playerView;

  private ActivityLivePlayerBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout livePlayerRoot, @NonNull PlayerView playerView) {
    this.rootView = rootView;
    // livePlayerRoot and rootView end up as the same FrameLayout object, so either can stand for
    // the top of the tree.
    this.livePlayerRoot = livePlayerRoot;
    this.playerView = playerView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLivePlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLivePlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the tree itself; attachToParent only triggers the addView below,
    // so parent must be non-null whenever the flag is true.
    View root = inflater.inflate(R.layout.activity_live_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLivePlayerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the failure message can name the missing view.
    int id;
    missingId: {
      // The root is taken by cast, not by lookup, because findChildViewById searches only views
      // below rootView; a root that is not a FrameLayout throws ClassCastException here.
      FrameLayout livePlayerRoot = (FrameLayout) rootView;

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      return new ActivityLivePlayerBinding((FrameLayout) rootView, livePlayerRoot, playerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
