/*
 * Binds the view_prem_trailer_player layout, whose root view is itself the PlayerView. No child
 * lookup is done, so getRoot and premTrailerPlayer always return the same object.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;

import com.obrivio.tv.R;

public final class ViewPremTrailerPlayerBinding implements ViewBinding {
  @NonNull
  private final PlayerView rootView;

  @NonNull
  public final PlayerView premTrailerPlayer;

  private ViewPremTrailerPlayerBinding(@NonNull PlayerView rootView,
      @NonNull PlayerView premTrailerPlayer) {
    this.rootView = rootView;
    this.premTrailerPlayer = premTrailerPlayer;
  }

  @Override
  @NonNull
  public PlayerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPremTrailerPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPremTrailerPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_prem_trailer_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPremTrailerPlayerBinding bind(@NonNull View rootView) {
    // Checked explicitly because, with no child lookups, nothing else here would fail on a null
    // root before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is the player itself; the cast throws ClassCastException if the layout's root is
    // not a PlayerView.
    PlayerView premTrailerPlayer = (PlayerView) rootView;

    return new ViewPremTrailerPlayerBinding((PlayerView) rootView, premTrailerPlayer);
  }
}
