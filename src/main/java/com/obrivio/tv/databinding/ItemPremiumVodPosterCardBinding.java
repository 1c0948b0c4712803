/*
 * Wraps the views of the item_premium_vod_poster_card layout in named final fields for code that
 * fills in poster cards. Inflation through either inflate overload always ends in bind, which can
 * also be used on a tree built elsewhere. bind searches the nine required children in a fixed
 * order, takes the root itself as premVodCardRoot, and throws at the first id it cannot resolve.
 * An instance therefore exists only when the layout contains every expected view, each with a
 * matching type.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ItemPremiumVodPosterCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView premVodCardArt;

  @NonNull
  public final TextView premVodCardBadge;

  @NonNull
  public final ProgressBar premVodCardProgress;

  @NonNull
  public final LinearLayout premVodCardRoot;

  @NonNull
  public final ImageView premVodCardSaved;

  /**
   * Typed as plain View, so any widget with this id satisfies the lookup.
   */
  @NonNull
  public final View premVodCardScrim;

  @NonNull
  public final TextView premVodCardTitle;

  @NonNull
  public final FrameLayout premVodCardTrailer;

  /**
   * A second FrameLayout besides premVodCardTrailer; the two are told apart only by their ids.
   */
  @NonNull
  public final FrameLayout premVodPosterPlate;

  /**
   * Reachable only through bind, which passes non-null views for every parameter.
   */
  private ItemPremiumVodPosterCardBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView premVodCardArt, @NonNull TextView premVodCardBadge,
      @NonNull ProgressBar premVodCardProgress, @NonNull LinearLayout premVodCardRoot,
      @NonNull ImageView premVodCardSaved, @NonNull View premVodCardScrim,
      @NonNull TextView premVodCardTitle, @NonNull FrameLayout premVodCardTrailer,
      @NonNull FrameLayout premVodPosterPlate) {
    this.rootView = rootView;
    this.premVodCardArt = premVodCardArt;
    this.premVodCardBadge = premVodCardBadge;
    this.premVodCardProgress = premVodCardProgress;
    this.premVodCardRoot = premVodCardRoot;
    this.premVodCardSaved = premVodCardSaved;
    this.premVodCardScrim = premVodCardScrim;
    this.premVodCardTitle = premVodCardTitle;
    this.premVodCardTrailer = premVodCardTrailer;
    this.premVodPosterPlate = premVodPosterPlate;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPremiumVodPosterCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPremiumVodPosterCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself. An explicit addView does that when
    // attachToParent is true, and a null parent at that point throws.
    View root = inflater.inflate(R.layout.item_premium_vod_poster_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPremiumVodPosterCardBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each search, so after a break it holds the first id that was not found.
    // Later views are not searched once one is missing.
    missingId: {
      id = R.id.premVodCardArt;
      ImageView premVodCardArt = ViewBindings.findChildViewById(rootView, id);
      if (premVodCardArt == null) {
        break missingId;
      }

      id = R.id.premVodCardBadge;
      TextView premVodCardBadge = ViewBindings.findChildViewById(rootView, id);
      if (premVodCardBadge == null) {
        break missingId;
      }

      id = R.id.premVodCardProgress;
      ProgressBar premVodCardProgress = ViewBindings.findChildViewById(rootView, id);
      if (premVodCardProgress == null) {
        break missingId;
      }

      // Uses the root itself, cast to LinearLayout. No child lookup is made for this field.
      LinearLayout premVodCardRoot = (LinearLayout) rootView;

      id = R.id.premVodCardSaved;
      ImageView premVodCardSaved = ViewBindings.findChildViewById(rootView, id);
      if (premVodCardSaved == null) {
        break missingId;
      }

      id = R.id.premVodCardScrim;
      View premVodCardScrim = ViewBindings.findChildViewById(rootView, id);
      if (premVodCardScrim == null) {
        break missingId;
      }

      id = R.id.premVodCardTitle;
      TextView premVodCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (premVodCardTitle == null) {
        break missingId;
      }

      id = R.id.premVodCardTrailer;
      FrameLayout premVodCardTrailer = ViewBindings.findChildViewById(rootView, id);
      if (premVodCardTrailer == null) {
        break missingId;
      }

      id = R.id.premVodPosterPlate;
      FrameLayout premVodPosterPlate = ViewBindings.findChildViewById(rootView, id);
      if (premVodPosterPlate == null) {
        break missingId;
      }

      // Parameters are positional. Several arguments share a type, so the order must follow the
      // constructor exactly or views end up in the wrong fields without any compile error.
      return new ItemPremiumVodPosterCardBinding((LinearLayout) rootView, premVodCardArt,
          premVodCardBadge, premVodCardProgress, premVodCardRoot, premVodCardSaved, premVodCardScrim,
          premVodCardTitle, premVodCardTrailer, premVodPosterPlate);
    }
    // The missing view's resource name, for example com.obrivio.tv:id/premVodPosterPlate, becomes
    // part of the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
