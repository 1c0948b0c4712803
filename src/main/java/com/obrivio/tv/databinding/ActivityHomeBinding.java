/*
 * Binds the home screen layout, rooted in a FrameLayout, to typed references for its text labels,
 * profile badge views, two RecyclerViews, a backdrop image, a plain fade view, a CardView and a
 * PlayerView. Either inflate method builds the tree and hands the root to bind. bind resolves each
 * required child by id in a fixed order and throws on the first that is absent. The root is held
 * twice, as the private rootView and as the public homeRoot.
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
import androidx.cardview.widget.CardView;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

/**
 * All fields are final and set only by the private constructor, which only bind calls, so a
 * binding always refers to one complete tree.
 */
public final class ActivityHomeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView dockModeLabel;

  @NonNull
  public final RecyclerView favoritesDockList;

  /**
   * Typed as plain View, so any view class carrying this id passes the lookup; only its absence
   * makes bind fail.
   */
  @NonNull
  public final View floorFade;

  @NonNull
  public final ImageView heroBackdrop;

  @NonNull
  public final TextView homeBrand;

  @NonNull
  public final TextView homeMiniLabel;

  @NonNull
  public final CardView homeMiniPlayerCard;

  /**
   * Holds only the view. This binding attaches no player to it, so callers set a Player on the
   * PlayerView themselves.
   */
  @NonNull
  public final PlayerView homePlayerView;

  /**
   * Same object as rootView: bind takes it by casting the root, not by an id lookup.
   */
  @NonNull
  public final FrameLayout homeRoot;

  @NonNull
  public final RecyclerView menuList;

  @NonNull
  public final ImageView profileAvatar;

  @NonNull
  public final LinearLayout profileBadge;

  @NonNull
  public final TextView profileName;

  @NonNull
  public final TextView profileXtreamStatus;

  @NonNull
  public final TextView subStatus;

  @NonNull
  public final LinearLayout topColumn;

  /**
   * Arguments must come in exactly this order. Several share a type (TextView, RecyclerView,
   * ImageView, LinearLayout), so a swap would compile and bind the wrong view.
   */
  private ActivityHomeBinding(@NonNull FrameLayout rootView, @NonNull TextView dockModeLabel,
      @NonNull RecyclerView favoritesDockList, @NonNull View floorFade,
      @NonNull ImageView heroBackdrop, @NonNull TextView homeBrand,
      @NonNull TextView homeMiniLabel, @NonNull CardView homeMiniPlayerCard,
      @NonNull PlayerView homePlayerView, @NonNull FrameLayout homeRoot,
      @NonNull RecyclerView menuList, @NonNull ImageView profileAvatar,
      @NonNull LinearLayout profileBadge, @NonNull TextView profileName,
      @NonNull TextView profileXtreamStatus, @NonNull TextView subStatus,
      @NonNull LinearLayout topColumn) {
    this.rootView = rootView;
    this.dockModeLabel = dockModeLabel;
    this.favoritesDockList = favoritesDockList;
    this.floorFade = floorFade;
    this.heroBackdrop = heroBackdrop;
    this.homeBrand = homeBrand;
    this.homeMiniLabel = homeMiniLabel;
    this.homeMiniPlayerCard = homeMiniPlayerCard;
    this.homePlayerView = homePlayerView;
    this.homeRoot = homeRoot;
    this.menuList = menuList;
    this.profileAvatar = profileAvatar;
    this.profileBadge = profileBadge;
    this.profileName = profileName;
    this.profileXtreamStatus = profileXtreamStatus;
    this.subStatus = subStatus;
    this.topColumn = topColumn;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the inflater can create matching layout params, and false stops the
    // inflater from attaching. addView below attaches only when asked, so attachToParent true
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id so it can be reported.
    int id;
    missingId: {
      // Lookups run in field order, and each one sets id first so the failure path knows which
      // view was missing. A view with the right id but the wrong class fails the typed assignment
      // with ClassCastException rather than the null check.
      id = R.id.dockModeLabel;
      TextView dockModeLabel = ViewBindings.findChildViewById(rootView, id);
      if (dockModeLabel == null) {
        break missingId;
      }

      id = R.id.favoritesDockList;
      RecyclerView favoritesDockList = ViewBindings.findChildViewById(rootView, id);
      if (favoritesDockList == null) {
        break missingId;
      }

      id = R.id.floorFade;
      View floorFade = ViewBindings.findChildViewById(rootView, id);
      if (floorFade == null) {
        break missingId;
      }

      id = R.id.heroBackdrop;
      ImageView heroBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (heroBackdrop == null) {
        break missingId;
      }

      id = R.id.homeBrand;
      TextView homeBrand = ViewBindings.findChildViewById(rootView, id);
      if (homeBrand == null) {
        break missingId;
      }

      id = R.id.homeMiniLabel;
      TextView homeMiniLabel = ViewBindings.findChildViewById(rootView, id);
      if (homeMiniLabel == null) {
        break missingId;
      }

      id = R.id.homeMiniPlayerCard;
      CardView homeMiniPlayerCard = ViewBindings.findChildViewById(rootView, id);
      if (homeMiniPlayerCard == null) {
        break missingId;
      }

      id = R.id.homePlayerView;
      PlayerView homePlayerView = ViewBindings.findChildViewById(rootView, id);
      if (homePlayerView == null) {
        break missingId;
      }

      // If the root is not a FrameLayout, this cast throws ClassCastException, after the first
      // eight lookups have already succeeded.
      FrameLayout homeRoot = (FrameLayout) rootView;

      id = R.id.menuList;
      RecyclerView menuList = ViewBindings.findChildViewById(rootView, id);
      if (menuList == null) {
        break missingId;
      }

      id = R.id.profileAvatar;
      ImageView profileAvatar = ViewBindings.findChildViewById(rootView, id);
      if (profileAvatar == null) {
        break missingId;
      }

      id = R.id.profileBadge;
      LinearLayout profileBadge = ViewBindings.findChildViewById(rootView, id);
      if (profileBadge == null) {
        break missingId;
      }

      id = R.id.profileName;
      TextView profileName = ViewBindings.findChildViewById(rootView, id);
      if (profileName == null) {
        break missingId;
      }

      id = R.id.profileXtreamStatus;
      TextView profileXtreamStatus = ViewBindings.findChildViewById(rootView, id);
      if (profileXtreamStatus == null) {
        break missingId;
      }

      id = R.id.subStatus;
      TextView subStatus = ViewBindings.findChildViewById(rootView, id);
      if (subStatus == null) {
        break missingId;
      }

      id = R.id.topColumn;
      LinearLayout topColumn = ViewBindings.findChildViewById(rootView, id);
      if (topColumn == null) {
        break missingId;
      }

      // The root is cast again for rootView and also passed as homeRoot, so getRoot and homeRoot
      // return the same FrameLayout.
      return new ActivityHomeBinding((FrameLayout) rootView, dockModeLabel, favoritesDockList,
          floorFade, heroBackdrop, homeBrand, homeMiniLabel, homeMiniPlayerCard, homePlayerView,
          homeRoot, menuList, profileAvatar, profileBadge, profileName, profileXtreamStatus,
          subStatus, topColumn);
    }
    // For example, if the layout lacks menuList, the eight earlier lookups and the root cast
    // succeed, and id is R.id.menuList when the break lands here. The message then ends in
    // id/menuList.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps the NonNull contract on every field and on bind's
    // own result.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
