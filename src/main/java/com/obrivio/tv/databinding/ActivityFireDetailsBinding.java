/*
 * Gives typed access to the views of the activity_fire_details layout: six btn-prefixed TextViews,
 * text and image views, row and column containers, three tab TextViews and a RecyclerView. inflate
 * builds the layout and forwards its top view to bind, and bind can also be called on an existing
 * view. bind resolves twenty-three fields by id in a fixed order and takes the twenty-fourth,
 * fireDetailsRoot, straight from the root view. The first missing id aborts with a
 * NullPointerException, so a partly filled binding is never returned.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ActivityFireDetailsBinding implements ViewBinding {
  /**
   * The view bind received; it must be a FrameLayout, since bind casts it twice, once for
   * fireDetailsRoot and once for this field.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Declared as TextView like the other five btn fields; if the layout puts a view that is not a
   * TextView under this id, bind throws ClassCastException.
   */
  @NonNull
  public final TextView btnFireDetailsFavorite;

  @NonNull
  public final TextView btnFireDetailsFollow;

  @NonNull
  public final TextView btnFireDetailsPlay;

  @NonNull
  public final TextView btnFireDetailsResume;

  @NonNull
  public final TextView btnFireDetailsTrailer;

  @NonNull
  public final TextView btnFireDetailsWatchLater;

  @NonNull
  public final TextView fireDetailsContentRating;

  @NonNull
  public final TextView fireDetailsGenres;

  @NonNull
  public final ImageView fireDetailsHeroStill;

  @NonNull
  public final LinearLayout fireDetailsIconRow;

  @NonNull
  public final LinearLayout fireDetailsLeftColumn;

  @NonNull
  public final ImageView fireDetailsLogo;

  @NonNull
  public final TextView fireDetailsMeta;

  /**
   * The only RecyclerView in the binding; the binding holds just the view, so the caller has to
   * set its adapter and layout manager.
   */
  @NonNull
  public final RecyclerView fireDetailsMoreRecycler;

  @NonNull
  public final TextView fireDetailsOverview;

  /**
   * Not a separate child: it refers to the same FrameLayout as rootView and getRoot.
   */
  @NonNull
  public final FrameLayout fireDetailsRoot;

  @NonNull
  public final LinearLayout fireDetailsTabs;

  @NonNull
  public final TextView fireDetailsTagline;

  @NonNull
  public final TextView fireDetailsTitle;

  @NonNull
  public final FrameLayout fireDetailsVisualRegion;

  @NonNull
  public final TextView fireDetailsWatchedBadge;

  /**
   * tabCast, tabPhotos and tabSimilar are looked up last; each is found by id anywhere below the
   * root, and bind does not check that it sits inside fireDetailsTabs.
   */
  @NonNull
  public final TextView tabCast;

  @NonNull
  public final TextView tabPhotos;

  @NonNull
  public final TextView tabSimilar;

  private ActivityFireDetailsBinding(@NonNull FrameLayout rootView,
      @NonNull TextView btnFireDetailsFavorite, @NonNull TextView btnFireDetailsFollow,
      @NonNull TextView btnFireDetailsPlay, @NonNull TextView btnFireDetailsResume,
      @NonNull TextView btnFireDetailsTrailer, @NonNull TextView btnFireDetailsWatchLater,
      @NonNull TextView fireDetailsContentRating, @NonNull TextView fireDetailsGenres,
      @NonNull ImageView fireDetailsHeroStill, @NonNull LinearLayout fireDetailsIconRow,
      @NonNull LinearLayout fireDetailsLeftColumn, @NonNull ImageView fireDetailsLogo,
      @NonNull TextView fireDetailsMeta, @NonNull RecyclerView fireDetailsMoreRecycler,
      @NonNull TextView fireDetailsOverview, @NonNull FrameLayout fireDetailsRoot,
      @NonNull LinearLayout fireDetailsTabs, @NonNull TextView fireDetailsTagline,
      @NonNull TextView fireDetailsTitle, @NonNull FrameLayout fireDetailsVisualRegion,
      @NonNull TextView fireDetailsWatchedBadge, @NonNull TextView tabCast,
      @NonNull TextView tabPhotos, @NonNull TextView tabSimilar) {
    this.rootView = rootView;
    this.btnFireDetailsFavorite = btnFireDetailsFavorite;
    this.btnFireDetailsFollow = btnFireDetailsFollow;
    this.btnFireDetailsPlay = btnFireDetailsPlay;
    this.btnFireDetailsResume = btnFireDetailsResume;
    this.btnFireDetailsTrailer = btnFireDetailsTrailer;
    this.btnFireDetailsWatchLater = btnFireDetailsWatchLater;
    this.fireDetailsContentRating = fireDetailsContentRating;
    this.fireDetailsGenres = fireDetailsGenres;
    this.fireDetailsHeroStill = fireDetailsHeroStill;
    this.fireDetailsIconRow = fireDetailsIconRow;
    this.fireDetailsLeftColumn = fireDetailsLeftColumn;
    this.fireDetailsLogo = fireDetailsLogo;
    this.fireDetailsMeta = fireDetailsMeta;
    this.fireDetailsMoreRecycler = fireDetailsMoreRecycler;
    this.fireDetailsOverview = fireDetailsOverview;
    this.fireDetailsRoot = fireDetailsRoot;
    this.fireDetailsTabs = fireDetailsTabs;
    this.fireDetailsTagline = fireDetailsTagline;
    this.fireDetailsTitle = fireDetailsTitle;
    this.fireDetailsVisualRegion = fireDetailsVisualRegion;
    this.fireDetailsWatchedBadge = fireDetailsWatchedBadge;
    this.tabCast = tabCast;
    this.tabPhotos = tabPhotos;
    this.tabSimilar = tabSimilar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFireDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent; the caller attaches the result itself, for example with
    // setContentView(binding.getRoot()).
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFireDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the layout's own top view rather than parent, which
    // is the view bind needs; parent only contributes layout params.
    View root = inflater.inflate(R.layout.activity_fire_details, parent, false);
    if (attachToParent) {
      // Requires a non-null parent; when attachToParent is true and parent is null, this call
      // throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFireDetailsBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first one missing breaks out to the error below.
    int id;
    // Each step writes id before its lookup, so after a break id identifies that step's view and
    // not the one before it.
    missingId: {
      // Lookups run in the same order as the constructor parameters, so the first absent id in
      // that order is the one reported, even when later ones are also absent.
      id = R.id.btnFireDetailsFavorite;
      TextView btnFireDetailsFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnFireDetailsFavorite == null) {
        break missingId;
      }

      id = R.id.btnFireDetailsFollow;
      TextView btnFireDetailsFollow = ViewBindings.findChildViewById(rootView, id);
      if (btnFireDetailsFollow == null) {
        break missingId;
      }

      id = R.id.btnFireDetailsPlay;
      TextView btnFireDetailsPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnFireDetailsPlay == null) {
        break missingId;
      }

      id = R.id.btnFireDetailsResume;
      TextView btnFireDetailsResume = ViewBindings.findChildViewById(rootView, id);
      if (btnFireDetailsResume == null) {
        break missingId;
      }

      id = R.id.btnFireDetailsTrailer;
      TextView btnFireDetailsTrailer = ViewBindings.findChildViewById(rootView, id);
      if (btnFireDetailsTrailer == null) {
        break missingId;
      }

      id = R.id.btnFireDetailsWatchLater;
      TextView btnFireDetailsWatchLater = ViewBindings.findChildViewById(rootView, id);
      if (btnFireDetailsWatchLater == null) {
        break missingId;
      }

      id = R.id.fireDetailsContentRating;
      TextView fireDetailsContentRating = ViewBindings.findChildViewById(rootView, id);
      if (fireDetailsContentRating == null) {
        break missingId;
      }

      id = R.id.fireDetailsGenres;
      TextView fireDetailsGenres = ViewBindings.findChildViewById(rootView, id);
      if (fireDetailsGenres == null) {
        break missingId;
      }

      id = R.id.fireDetailsHeroStill;
      // The generic lookup casts to the declared type without checking it, so a view of another
      // class under this id fails with ClassCastException instead of the missing-view error.
      ImageView fireDetailsHeroStill = ViewBindings.findChildViewById(rootView, id);
      if (fireDetailsHeroStill == null) {
        break missingId;
      }

      id = R.id.fireDetailsIconRow;
      LinearLayout fireDetailsIconRow = ViewBindings.findChildViewById(rootView, id);
      if (fireDetailsIconRow == null) {
        break missingId;
      }

      id = R.id.fireDetailsLeftColumn;
      LinearLayout fireDetailsLeftColumn = ViewBindings.findChildViewById(rootView, id);
      if (fireDetailsLeftColumn == null) {
        break missingId;
      }

      id = R.id.fireDetailsLogo;
      ImageView fireDetailsLogo = ViewBindings.findChildViewById(rootView, id);
      if (fireDetailsLogo == null) {
        break missingId;
      }

      id = R.id.fireDetailsMeta;
      TextView fireDetailsMeta = ViewBindings.findChildViewById(rootView, id);
      if (fireDetailsMeta == null) {
        break missingId;
      }

      id = R.id.fireDetailsMoreRecycler;
      RecyclerView fireDetailsMoreRecycler = ViewBindings.findChildViewById(rootView, id);
      if (fireDetailsMoreRecycler == null) {
        break missingId;
      }

      id = R.id.fireDetailsOverview;
      TextView fireDetailsOverview = ViewBindings.findChildViewById(rootView, id);
      if (fireDetailsOverview == null) {
        break missingId;
      }

      // fireDetailsRoot needs no lookup and cannot be missing because it is the root itself; id is
      // not updated here, so it still names fireDetailsOverview until the next step.
      FrameLayout fireDetailsRoot = (FrameLayout) rootView;

      id = R.id.fireDetailsTabs;
      LinearLayout fireDetailsTabs = ViewBindings.findChildViewById(rootView, id);
      if (fireDetailsTabs == null) {
        break missingId;
      }

      id = R.id.fireDetailsTagline;
      TextView fireDetailsTagline = ViewBindings.findChildViewById(rootView, id);
      if (fireDetailsTagline == null) {
        break missingId;
      }

      id = R.id.fireDetailsTitle;
      TextView fireDetailsTitle = ViewBindings.findChildViewById(rootView, id);
      if (fireDetailsTitle == null) {
        break missingId;
      }

      id = R.id.fireDetailsVisualRegion;
      FrameLayout fireDetailsVisualRegion = ViewBindings.findChildViewById(rootView, id);
      if (fireDetailsVisualRegion == null) {
        break missingId;
      }

      id = R.id.fireDetailsWatchedBadge;
      TextView fireDetailsWatchedBadge = ViewBindings.findChildViewById(rootView, id);
      if (fireDetailsWatchedBadge == null) {
        break missingId;
      }

      id = R.id.tabCast;
      TextView tabCast = ViewBindings.findChildViewById(rootView, id);
      if (tabCast == null) {
        break missingId;
      }

      id = R.id.tabPhotos;
      TextView tabPhotos = ViewBindings.findChildViewById(rootView, id);
      if (tabPhotos == null) {
        break missingId;
      }

      id = R.id.tabSimilar;
      TextView tabSimilar = ViewBindings.findChildViewById(rootView, id);
      if (tabSimilar == null) {
        break missingId;
      }

      // Reached only when all twenty-three lookups returned non-null; rootView is cast again for
      // the private root field.
      return new ActivityFireDetailsBinding((FrameLayout) rootView, btnFireDetailsFavorite,
          btnFireDetailsFollow, btnFireDetailsPlay, btnFireDetailsResume, btnFireDetailsTrailer,
          btnFireDetailsWatchLater, fireDetailsContentRating, fireDetailsGenres, fireDetailsHeroStill,
          fireDetailsIconRow, fireDetailsLeftColumn, fireDetailsLogo, fireDetailsMeta,
          fireDetailsMoreRecycler, fireDetailsOverview, fireDetailsRoot, fireDetailsTabs,
          fireDetailsTagline, fireDetailsTitle, fireDetailsVisualRegion, fireDetailsWatchedBadge,
          tabCast, tabPhotos, tabSimilar);
    }
    // getResourceName gives the full package:type/name string for the message; a layout with every
    // earlier view but without tabPhotos reports tabPhotos.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
