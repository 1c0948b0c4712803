/*
 * Binds the item_spark_tile layout: a FrameLayout root with eight children. These are an action
 * popup LinearLayout, an image, meta and title texts, three option TextViews and a watched-badge
 * FrameLayout. inflate builds the tree and calls bind, which resolves the children in field order.
 * bind either returns one holder with all eight or throws a NullPointerException naming the first
 * missing resource.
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

public final class ItemSparkTileBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout sparkTileActionPopup;

  @NonNull
  public final ImageView sparkTileImage;

  @NonNull
  public final TextView sparkTileMeta;

  /**
   * The three option fields are separate lookups. None is optional, so removing any of them from
   * the layout makes bind throw.
   */
  @NonNull
  public final TextView sparkTileOptionClassic;

  @NonNull
  public final TextView sparkTileOptionFav;

  @NonNull
  public final TextView sparkTileOptionLater;

  @NonNull
  public final TextView sparkTileTitle;

  /**
   * Bound as a FrameLayout, like the root, so the typed assignment in bind requires that widget
   * type in the layout.
   */
  @NonNull
  public final FrameLayout sparkTileWatchedBadge;

  private ItemSparkTileBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout sparkTileActionPopup, @NonNull ImageView sparkTileImage,
      @NonNull TextView sparkTileMeta, @NonNull TextView sparkTileOptionClassic,
      @NonNull TextView sparkTileOptionFav, @NonNull TextView sparkTileOptionLater,
      @NonNull TextView sparkTileTitle, @NonNull FrameLayout sparkTileWatchedBadge) {
    this.rootView = rootView;
    this.sparkTileActionPopup = sparkTileActionPopup;
    this.sparkTileImage = sparkTileImage;
    this.sparkTileMeta = sparkTileMeta;
    this.sparkTileOptionClassic = sparkTileOptionClassic;
    this.sparkTileOptionFav = sparkTileOptionFav;
    this.sparkTileOptionLater = sparkTileOptionLater;
    this.sparkTileTitle = sparkTileTitle;
    this.sparkTileWatchedBadge = sparkTileWatchedBadge;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSparkTileBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a tile with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSparkTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; the explicit addView below does. So attachToParent true needs a
    // non-null parent or it throws NullPointerException.
    View root = inflater.inflate(R.layout.item_spark_tile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSparkTileBinding bind(@NonNull View rootView) {
    int id;
    // Eight lookups run in declaration order, and id is updated before each. For example, a layout
    // lacking sparkTileOptionFav and sparkTileTitle gets through popup, image, meta and classic,
    // then reports sparkTileOptionFav.
    missingId: {
      id = R.id.sparkTileActionPopup;
      LinearLayout sparkTileActionPopup = ViewBindings.findChildViewById(rootView, id);
      if (sparkTileActionPopup == null) {
        break missingId;
      }

      id = R.id.sparkTileImage;
      ImageView sparkTileImage = ViewBindings.findChildViewById(rootView, id);
      if (sparkTileImage == null) {
        break missingId;
      }

      id = R.id.sparkTileMeta;
      TextView sparkTileMeta = ViewBindings.findChildViewById(rootView, id);
      if (sparkTileMeta == null) {
        break missingId;
      }

      id = R.id.sparkTileOptionClassic;
      TextView sparkTileOptionClassic = ViewBindings.findChildViewById(rootView, id);
      if (sparkTileOptionClassic == null) {
        break missingId;
      }

      id = R.id.sparkTileOptionFav;
      TextView sparkTileOptionFav = ViewBindings.findChildViewById(rootView, id);
      if (sparkTileOptionFav == null) {
        break missingId;
      }

      id = R.id.sparkTileOptionLater;
      TextView sparkTileOptionLater = ViewBindings.findChildViewById(rootView, id);
      if (sparkTileOptionLater == null) {
        break missingId;
      }

      id = R.id.sparkTileTitle;
      TextView sparkTileTitle = ViewBindings.findChildViewById(rootView, id);
      if (sparkTileTitle == null) {
        break missingId;
      }

      id = R.id.sparkTileWatchedBadge;
      FrameLayout sparkTileWatchedBadge = ViewBindings.findChildViewById(rootView, id);
      if (sparkTileWatchedBadge == null) {
        break missingId;
      }

      // The cast requires the layout root to be a FrameLayout; otherwise it throws
      // ClassCastException.
      return new ItemSparkTileBinding((FrameLayout) rootView, sparkTileActionPopup, sparkTileImage,
          sparkTileMeta, sparkTileOptionClassic, sparkTileOptionFav, sparkTileOptionLater,
          sparkTileTitle, sparkTileWatchedBadge);
    }
    // Reached only through a break, with id holding the missing view's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
