/*
 * Holds typed references to the views of the view_fire_hero_container layout so callers can reach
 * them without their own id lookups. Either inflate overload builds the view tree, then hands its
 * root to bind, which looks up all twenty child views by id. bind returns a holder only when every
 * lookup succeeds; otherwise it throws, naming the first id that was not found. Every field is
 * final and set once in the private constructor, so a returned binding always has all its views
 * present.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ViewFireHeroContainerBinding implements ViewBinding {
  /**
   * Top-level view of the layout, returned by getRoot; every public field is a view found beneath
   * it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView fireActionFavorite;

  @NonNull
  public final TextView fireActionFollow;

  @NonNull
  public final TextView fireActionPlay;

  @NonNull
  public final TextView fireActionTrailer;

  @NonNull
  public final TextView fireActionWatchLater;

  @NonNull
  public final LinearLayout fireHeroActionStack;

  @NonNull
  public final ImageView fireHeroBackdrop;

  @NonNull
  public final TextView fireHeroDebugOverlay;

  @NonNull
  public final LinearLayout fireHeroLeftColumn;

  @NonNull
  public final ImageView fireHeroLogo;

  @NonNull
  public final TextView fireHeroMeta;

  @NonNull
  public final TextView fireHeroOverview;

  @NonNull
  public final TextView fireHeroStarring;

  @NonNull
  public final TextView fireHeroTitle;

  @NonNull
  public final TextView fireHeroTrailerStatus;

  @NonNull
  public final FrameLayout fireHeroVisualRegion;

  @NonNull
  public final LinearLayout heroMiniPlayerOverlay;

  @NonNull
  public final TextView heroMiniPlayerStop;

  @NonNull
  public final PlayerView heroMiniPlayerView;

  @NonNull
  public final TextView heroNowPlayingLabel;

  /**
   * Private, so bind is the only way to create an instance, and its null checks are what keep
   * every field non-null.
   */
  private ViewFireHeroContainerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView fireActionFavorite, @NonNull TextView fireActionFollow,
      @NonNull TextView fireActionPlay, @NonNull TextView fireActionTrailer,
      @NonNull TextView fireActionWatchLater, @NonNull LinearLayout fireHeroActionStack,
      @NonNull ImageView fireHeroBackdrop, @NonNull TextView fireHeroDebugOverlay,
      @NonNull LinearLayout fireHeroLeftColumn, @NonNull ImageView fireHeroLogo,
      @NonNull TextView fireHeroMeta, @NonNull TextView fireHeroOverview,
      @NonNull TextView fireHeroStarring, @NonNull TextView fireHeroTitle,
      @NonNull TextView fireHeroTrailerStatus, @NonNull FrameLayout fireHeroVisualRegion,
      @NonNull LinearLayout heroMiniPlayerOverlay, @NonNull TextView heroMiniPlayerStop,
      @NonNull PlayerView heroMiniPlayerView, @NonNull TextView heroNowPlayingLabel) {
    this.rootView = rootView;
    this.fireActionFavorite = fireActionFavorite;
    this.fireActionFollow = fireActionFollow;
    this.fireActionPlay = fireActionPlay;
    this.fireActionTrailer = fireActionTrailer;
    this.fireActionWatchLater = fireActionWatchLater;
    this.fireHeroActionStack = fireHeroActionStack;
    this.fireHeroBackdrop = fireHeroBackdrop;
    this.fireHeroDebugOverlay = fireHeroDebugOverlay;
    this.fireHeroLeftColumn = fireHeroLeftColumn;
    this.fireHeroLogo = fireHeroLogo;
    this.fireHeroMeta = fireHeroMeta;
    this.fireHeroOverview = fireHeroOverview;
    this.fireHeroStarring = fireHeroStarring;
    this.fireHeroTitle = fireHeroTitle;
    this.fireHeroTrailerStatus = fireHeroTrailerStatus;
    this.fireHeroVisualRegion = fireHeroVisualRegion;
    this.heroMiniPlayerOverlay = heroMiniPlayerOverlay;
    this.heroMiniPlayerStop = heroMiniPlayerStop;
    this.heroMiniPlayerView = heroMiniPlayerView;
    this.heroNowPlayingLabel = heroNowPlayingLabel;
  }

  /**
   * Returns the concrete LinearLayout type rather than View, so callers need no cast to use
   * layout-specific methods.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent with no attach, so the returned root is not placed in any hierarchy.
   */
  @NonNull
  public static ViewFireHeroContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewFireHeroContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, passing parent only so the root's layout params
    // can be built from it. When attachToParent is true, parent must be non-null, because it is
    // used directly on the next line.
    View root = inflater.inflate(R.layout.view_fire_hero_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binds against the inflated root, not the parent, so lookups stay inside this layout's own
    // tree even after it is attached.
    return bind(root);
  }

  /**
   * Looks up each required child of rootView, in a fixed order, and fails on the first one that is
   * absent. Because the constructor takes a LinearLayout, rootView must be one.
   */
  @NonNull
  public static ViewFireHeroContainerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name below.
    int id;
    // Any break leaves this block and skips the return, falling through to the throw with id still
    // holding the lookup that failed. Lookups after the failing one are never run, so only the
    // first missing view is reported.
    missingId: {
      id = R.id.fireActionFavorite;
      // Yields null when no view under rootView carries this id. That null is the only failure
      // this block checks for.
      TextView fireActionFavorite = ViewBindings.findChildViewById(rootView, id);
      if (fireActionFavorite == null) {
        break missingId;
      }

      id = R.id.fireActionFollow;
      TextView fireActionFollow = ViewBindings.findChildViewById(rootView, id);
      if (fireActionFollow == null) {
        break missingId;
      }

      id = R.id.fireActionPlay;
      TextView fireActionPlay = ViewBindings.findChildViewById(rootView, id);
      if (fireActionPlay == null) {
        break missingId;
      }

      id = R.id.fireActionTrailer;
      TextView fireActionTrailer = ViewBindings.findChildViewById(rootView, id);
      if (fireActionTrailer == null) {
        break missingId;
      }

      id = R.id.fireActionWatchLater;
      TextView fireActionWatchLater = ViewBindings.findChildViewById(rootView, id);
      if (fireActionWatchLater == null) {
        break missingId;
      }

      id = R.id.fireHeroActionStack;
      LinearLayout fireHeroActionStack = ViewBindings.findChildViewById(rootView, id);
      if (fireHeroActionStack == null) {
        break missingId;
      }

      id = R.id.fireHeroBackdrop;
      ImageView fireHeroBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (fireHeroBackdrop == null) {
        break missingId;
      }

      id = R.id.fireHeroDebugOverlay;
      TextView fireHeroDebugOverlay = ViewBindings.findChildViewById(rootView, id);
      if (fireHeroDebugOverlay == null) {
        break missingId;
      }

      id = R.id.fireHeroLeftColumn;
      LinearLayout fireHeroLeftColumn = ViewBindings.findChildViewById(rootView, id);
      if (fireHeroLeftColumn == null) {
        break missingId;
      }

      id = R.id.fireHeroLogo;
      ImageView fireHeroLogo = ViewBindings.findChildViewById(rootView, id);
      if (fireHeroLogo == null) {
        break missingId;
      }

      id = R.id.fireHeroMeta;
      TextView fireHeroMeta = ViewBindings.findChildViewById(rootView, id);
      if (fireHeroMeta == null) {
        break missingId;
      }

      id = R.id.fireHeroOverview;
      TextView fireHeroOverview = ViewBindings.findChildViewById(rootView, id);
      if (fireHeroOverview == null) {
        break missingId;
      }

      id = R.id.fireHeroStarring;
      TextView fireHeroStarring = ViewBindings.findChildViewById(rootView, id);
      if (fireHeroStarring == null) {
        break missingId;
      }

      id = R.id.fireHeroTitle;
      TextView fireHeroTitle = ViewBindings.findChildViewById(rootView, id);
      if (fireHeroTitle == null) {
        break missingId;
      }

      id = R.id.fireHeroTrailerStatus;
      TextView fireHeroTrailerStatus = ViewBindings.findChildViewById(rootView, id);
      if (fireHeroTrailerStatus == null) {
        break missingId;
      }

      id = R.id.fireHeroVisualRegion;
      FrameLayout fireHeroVisualRegion = ViewBindings.findChildViewById(rootView, id);
      if (fireHeroVisualRegion == null) {
        break missingId;
      }

      id = R.id.heroMiniPlayerOverlay;
      LinearLayout heroMiniPlayerOverlay = ViewBindings.findChildViewById(rootView, id);
      if (heroMiniPlayerOverlay == null) {
        break missingId;
      }

      id = R.id.heroMiniPlayerStop;
      TextView heroMiniPlayerStop = ViewBindings.findChildViewById(rootView, id);
      if (heroMiniPlayerStop == null) {
        break missingId;
      }

      id = R.id.heroMiniPlayerView;
      // The lookup is typed as PlayerView, so the view with this id must be a PlayerView for the
      // assignment to hold.
      PlayerView heroMiniPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (heroMiniPlayerView == null) {
        break missingId;
      }

      id = R.id.heroNowPlayingLabel;
      TextView heroNowPlayingLabel = ViewBindings.findChildViewById(rootView, id);
      if (heroNowPlayingLabel == null) {
        break missingId;
      }

      // Reached only after all twenty lookups returned non-null. The LinearLayout cast throws
      // ClassCastException if bind was given a root of any other type.
      return new ViewFireHeroContainerBinding((LinearLayout) rootView, fireActionFavorite,
          fireActionFollow, fireActionPlay, fireActionTrailer, fireActionWatchLater,
          fireHeroActionStack, fireHeroBackdrop, fireHeroDebugOverlay, fireHeroLeftColumn,
          fireHeroLogo, fireHeroMeta, fireHeroOverview, fireHeroStarring, fireHeroTitle,
          fireHeroTrailerStatus, fireHeroVisualRegion, heroMiniPlayerOverlay, heroMiniPlayerStop,
          heroMiniPlayerView, heroNowPlayingLabel);
    }
    // Turns the numeric id into its full resource name. For example, a missing fireHeroMeta gives
    // a name ending in "id/fireHeroMeta", which is more useful in the error than the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException signals a layout that lacks a required view; the message carries the
    // name resolved above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
