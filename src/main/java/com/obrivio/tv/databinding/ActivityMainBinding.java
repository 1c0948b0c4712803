/*
 * Gives the home screen typed access to its root and eleven public view fields. inflate builds the
 * layout and hands it to bind, which resolves each view by id in a fixed order and stops at the
 * first one that is absent. Only when all are found does bind construct the immutable holder. The
 * root doubles as mainRoot, so both fields refer to one FrameLayout.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView brandSubtitle;

  @NonNull
  public final TextView brandTitle;

  @NonNull
  public final RecyclerView favoritesDockList;

  @NonNull
  public final ImageView heroBackdrop;

  @NonNull
  public final View heroBackdropFade;

  @NonNull
  public final PlayerView homePlayerView;

  /**
   * Same object as rootView, not a separate child view.
   */
  @NonNull
  public final FrameLayout mainRoot;

  @NonNull
  public final RecyclerView menuList;

  @NonNull
  public final LinearLayout menuOverlay;

  @NonNull
  public final View menuScrim;

  @NonNull
  public final TextView subStatus;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull TextView brandSubtitle,
      @NonNull TextView brandTitle, @NonNull RecyclerView favoritesDockList,
      @NonNull ImageView heroBackdrop, @NonNull View heroBackdropFade,
      @NonNull PlayerView homePlayerView, @NonNull FrameLayout mainRoot,
      @NonNull RecyclerView menuList, @NonNull LinearLayout menuOverlay,
      @NonNull View menuScrim, @NonNull TextView subStatus) {
    this.rootView = rootView;
    this.brandSubtitle = brandSubtitle;
    this.brandTitle = brandTitle;
    this.favoritesDockList = favoritesDockList;
    this.heroBackdrop = heroBackdrop;
    this.heroBackdropFade = heroBackdropFade;
    this.homePlayerView = homePlayerView;
    this.mainRoot = mainRoot;
    this.menuList = menuList;
    this.menuOverlay = menuOverlay;
    this.menuScrim = menuScrim;
    this.subStatus = subStatus;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means no parent layout parameters are applied and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded to the inflater; it only decides the addView call below,
    // which needs a non-null parent when the flag is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the failure message can name the missing view.
    int id;
    missingId: {
      // Lookups run in a fixed order and break at the first miss, so each call reports only one
      // missing view. For example, if brandSubtitle and brandTitle resolve but favoritesDockList
      // does not, id still holds R.id.favoritesDockList when control leaves the block.
      id = R.id.brandSubtitle;
      TextView brandSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (brandSubtitle == null) {
        break missingId;
      }

      id = R.id.brandTitle;
      TextView brandTitle = ViewBindings.findChildViewById(rootView, id);
      if (brandTitle == null) {
        break missingId;
      }

      id = R.id.favoritesDockList;
      RecyclerView favoritesDockList = ViewBindings.findChildViewById(rootView, id);
      if (favoritesDockList == null) {
        break missingId;
      }

      id = R.id.heroBackdrop;
      ImageView heroBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (heroBackdrop == null) {
        break missingId;
      }

      id = R.id.heroBackdropFade;
      View heroBackdropFade = ViewBindings.findChildViewById(rootView, id);
      if (heroBackdropFade == null) {
        break missingId;
      }

      id = R.id.homePlayerView;
      PlayerView homePlayerView = ViewBindings.findChildViewById(rootView, id);
      if (homePlayerView == null) {
        break missingId;
      }

      // The root is cast rather than searched for because findChildViewById only looks below
      // rootView; a root that is not a FrameLayout throws ClassCastException here.
      FrameLayout mainRoot = (FrameLayout) rootView;

      id = R.id.menuList;
      RecyclerView menuList = ViewBindings.findChildViewById(rootView, id);
      if (menuList == null) {
        break missingId;
      }

      id = R.id.menuOverlay;
      LinearLayout menuOverlay = ViewBindings.findChildViewById(rootView, id);
      if (menuOverlay == null) {
        break missingId;
      }

      id = R.id.menuScrim;
      View menuScrim = ViewBindings.findChildViewById(rootView, id);
      if (menuScrim == null) {
        break missingId;
      }

      id = R.id.subStatus;
      TextView subStatus = ViewBindings.findChildViewById(rootView, id);
      if (subStatus == null) {
        break missingId;
      }

      return new ActivityMainBinding((FrameLayout) rootView, brandSubtitle, brandTitle,
          favoritesDockList, heroBackdrop, heroBackdropFade, homePlayerView, mainRoot, menuList,
          menuOverlay, menuScrim, subStatus);
    }
    // getResourceName turns the stored numeric id into a readable name of the form
    // package:id/entry, such as one ending in id/favoritesDockList for the case above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
