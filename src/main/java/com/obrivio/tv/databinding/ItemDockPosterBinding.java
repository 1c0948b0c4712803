/*
 * Binds the item_dock_poster layout: a FrameLayout root, four children found by id, and
 * dockItemRoot, which is the root itself rather than a child. inflate builds the tree and
 * delegates to bind, which looks up dockFocusOverlay, dockLabel, dockPoster and dockWatchedIcon in
 * that order and stops at the first one missing.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ItemDockPosterBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Bound as a plain View, so only View methods such as setVisibility or setBackground apply to it
   * without a cast.
   */
  @NonNull
  public final View dockFocusOverlay;

  /**
   * The same object as rootView and getRoot(), so a change made through either reference shows in
   * both.
   */
  @NonNull
  public final FrameLayout dockItemRoot;

  @NonNull
  public final TextView dockLabel;

  @NonNull
  public final ImageView dockPoster;

  @NonNull
  public final ImageView dockWatchedIcon;

  private ItemDockPosterBinding(@NonNull FrameLayout rootView, @NonNull View dockFocusOverlay,
      @NonNull FrameLayout dockItemRoot, @NonNull TextView dockLabel, @NonNull ImageView dockPoster,
      @NonNull ImageView dockWatchedIcon) {
    this.rootView = rootView;
    this.dockFocusOverlay = dockFocusOverlay;
    this.dockItemRoot = dockItemRoot;
    this.dockLabel = dockLabel;
    this.dockPoster = dockPoster;
    this.dockWatchedIcon = dockWatchedIcon;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDockPosterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDockPosterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the FrameLayout root itself, which bind casts, rather than
    // parent.
    View root = inflater.inflate(R.layout.item_dock_poster, parent, false);
    // Requires a non-null parent when true; addView on null throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDockPosterBinding bind(@NonNull View rootView) {
    // Any missing child leaves the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.dockFocusOverlay;
      View dockFocusOverlay = ViewBindings.findChildViewById(rootView, id);
      if (dockFocusOverlay == null) {
        break missingId;
      }

      // findChildViewById searches only the root's descendants, never the root, so the root's own
      // name is bound by cast; id keeps its previous value since no lookup can fail here, and a
      // root that is not a FrameLayout throws ClassCastException.
      FrameLayout dockItemRoot = (FrameLayout) rootView;

      id = R.id.dockLabel;
      TextView dockLabel = ViewBindings.findChildViewById(rootView, id);
      if (dockLabel == null) {
        break missingId;
      }

      id = R.id.dockPoster;
      ImageView dockPoster = ViewBindings.findChildViewById(rootView, id);
      if (dockPoster == null) {
        break missingId;
      }

      id = R.id.dockWatchedIcon;
      ImageView dockWatchedIcon = ViewBindings.findChildViewById(rootView, id);
      if (dockWatchedIcon == null) {
        break missingId;
      }

      return new ItemDockPosterBinding((FrameLayout) rootView, dockFocusOverlay, dockItemRoot,
          dockLabel, dockPoster, dockWatchedIcon);
    }
    // Only reached by a break, with id naming the first child not found, for example
    // "com.obrivio.tv:id/dockPoster".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
