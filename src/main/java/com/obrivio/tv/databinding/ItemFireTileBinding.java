/*
 * Holds the views of the item_fire_tile layout: a LinearLayout root with two images, three text
 * views and a FrameLayout. bind finds all six children by id in field order and builds the holder
 * only when each one is found; otherwise it throws a NullPointerException naming the first missing
 * id. Both inflate overloads create the tree, optionally attach it, and end in bind, and the final
 * fields are set once in the constructor.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ItemFireTileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView fireTileImage;

  @NonNull
  public final ImageView fireTileLogo;

  @NonNull
  public final TextView fireTileMeta;

  @NonNull
  public final TextView fireTileRating;

  @NonNull
  public final TextView fireTileTitle;

  /**
   * Typed as FrameLayout, so the view with this id in the layout must be a FrameLayout or a
   * subclass, or bind fails with ClassCastException.
   */
  @NonNull
  public final FrameLayout fireTileWatchedBadge;

  private ItemFireTileBinding(@NonNull LinearLayout rootView, @NonNull ImageView fireTileImage,
      @NonNull ImageView fireTileLogo, @NonNull TextView fireTileMeta,
      @NonNull TextView fireTileRating, @NonNull TextView fireTileTitle,
      @NonNull FrameLayout fireTileWatchedBadge) {
    this.rootView = rootView;
    this.fireTileImage = fireTileImage;
    this.fireTileLogo = fireTileLogo;
    this.fireTileMeta = fireTileMeta;
    this.fireTileRating = fireTileRating;
    this.fireTileTitle = fireTileTitle;
    this.fireTileWatchedBadge = fireTileWatchedBadge;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFireTileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFireTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_fire_tile, parent, false);
    // This is the only place the view is added to the parent. A true flag with a null parent
    // throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFireTileBinding bind(@NonNull View rootView) {
    // id holds the view id looked up last; it names the missing view in the exception.
    int id;
    // There are six lookups, in the order image, logo, meta, rating, title, watched badge. Each
    // sets id before searching, so a break carries the id just tried.
    missingId: {
      id = R.id.fireTileImage;
      ImageView fireTileImage = ViewBindings.findChildViewById(rootView, id);
      if (fireTileImage == null) {
        break missingId;
      }

      id = R.id.fireTileLogo;
      ImageView fireTileLogo = ViewBindings.findChildViewById(rootView, id);
      if (fireTileLogo == null) {
        break missingId;
      }

      id = R.id.fireTileMeta;
      TextView fireTileMeta = ViewBindings.findChildViewById(rootView, id);
      if (fireTileMeta == null) {
        break missingId;
      }

      id = R.id.fireTileRating;
      TextView fireTileRating = ViewBindings.findChildViewById(rootView, id);
      if (fireTileRating == null) {
        break missingId;
      }

      id = R.id.fireTileTitle;
      TextView fireTileTitle = ViewBindings.findChildViewById(rootView, id);
      if (fireTileTitle == null) {
        break missingId;
      }

      id = R.id.fireTileWatchedBadge;
      // The lookup checks only presence and type, not visibility, so a badge that is hidden in the
      // layout is still found.
      FrameLayout fireTileWatchedBadge = ViewBindings.findChildViewById(rootView, id);
      if (fireTileWatchedBadge == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded, so every constructor argument is non-null.
      return new ItemFireTileBinding((LinearLayout) rootView, fireTileImage, fireTileLogo,
          fireTileMeta, fireTileRating, fireTileTitle, fireTileWatchedBadge);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
