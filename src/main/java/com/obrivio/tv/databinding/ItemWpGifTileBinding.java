/*
 * Binds the item_wp_gif_tile layout: a FrameLayout root with one required image. bind checks only
 * that image by id; the root itself fills both rootView and wpGifTileRoot.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ItemWpGifTileBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView wpGifTileImage;

  /**
   * wpGifTileRoot refers to the same FrameLayout that getRoot returns, not to a separate child.
   */
  @NonNull
  public final FrameLayout wpGifTileRoot;

  private ItemWpGifTileBinding(@NonNull FrameLayout rootView, @NonNull ImageView wpGifTileImage,
      @NonNull FrameLayout wpGifTileRoot) {
    this.rootView = rootView;
    this.wpGifTileImage = wpGifTileImage;
    this.wpGifTileRoot = wpGifTileRoot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWpGifTileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWpGifTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_wp_gif_tile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWpGifTileBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.wpGifTileImage;
      ImageView wpGifTileImage = ViewBindings.findChildViewById(rootView, id);
      if (wpGifTileImage == null) {
        break missingId;
      }

      // The root is taken without an id lookup, so only wpGifTileImage can trigger the
      // missing-view error; a root that is not a FrameLayout fails at this cast instead.
      FrameLayout wpGifTileRoot = (FrameLayout) rootView;

      return new ItemWpGifTileBinding((FrameLayout) rootView, wpGifTileImage, wpGifTileRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
