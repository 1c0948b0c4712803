/*
 * Binds stub_spark_mini_player, whose root is itself a PlayerView, so there are no child lookups
 * and both fields hold the same view. inflate creates it and bind only checks for null and casts.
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

public final class StubSparkMiniPlayerBinding implements ViewBinding {
  @NonNull
  private final PlayerView rootView;

  /**
   * Same object as rootView and getRoot, kept as a named field.
   */
  @NonNull
  public final PlayerView sparkMiniPlayerView;

  private StubSparkMiniPlayerBinding(@NonNull PlayerView rootView,
      @NonNull PlayerView sparkMiniPlayerView) {
    this.rootView = rootView;
    this.sparkMiniPlayerView = sparkMiniPlayerView;
  }

  @Override
  @NonNull
  public PlayerView getRoot() {
    return rootView;
  }

  @NonNull
  public static StubSparkMiniPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StubSparkMiniPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.stub_spark_mini_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StubSparkMiniPlayerBinding bind(@NonNull View rootView) {
    // There is no labelled block because nothing is looked up; null input is reported here with
    // the message rootView, and a root that is not a PlayerView throws ClassCastException on the
    // next cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    PlayerView sparkMiniPlayerView = (PlayerView) rootView;
    return new StubSparkMiniPlayerBinding((PlayerView) rootView, sparkMiniPlayerView);
  }
}
