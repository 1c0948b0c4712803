/*
 * Holds the label, poster image and root frame of the item_favorite_dock layout. inflate builds
 * the tree and passes it to bind, which finds favLabel and then favPoster by id before
 * constructing the binding. If either child is missing, bind throws a NullPointerException naming
 * the missing id.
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

public final class ItemFavoriteDockBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView favLabel;

  @NonNull
  public final ImageView favPoster;

  /**
   * favRoot is the root view itself, the same object getRoot() returns.
   */
  @NonNull
  public final FrameLayout favRoot;

  private ItemFavoriteDockBinding(@NonNull FrameLayout rootView, @NonNull TextView favLabel,
      @NonNull ImageView favPoster, @NonNull FrameLayout favRoot) {
    this.rootView = rootView;
    this.favLabel = favLabel;
    this.favPoster = favPoster;
    this.favRoot = favRoot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFavoriteDockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFavoriteDockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach off lets the root take layout params suited to that
    // parent without adding it. addView below does the adding when asked, and needs parent to be
    // non-null.
    View root = inflater.inflate(R.layout.item_favorite_dock, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFavoriteDockBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.favLabel;
      TextView favLabel = ViewBindings.findChildViewById(rootView, id);
      if (favLabel == null) {
        break missingId;
      }

      id = R.id.favPoster;
      ImageView favPoster = ViewBindings.findChildViewById(rootView, id);
      if (favPoster == null) {
        break missingId;
      }

      // The cast comes after both lookups, so a missing child is reported first, and only then
      // does a non-FrameLayout root fail here with ClassCastException.
      FrameLayout favRoot = (FrameLayout) rootView;

      return new ItemFavoriteDockBinding((FrameLayout) rootView, favLabel, favPoster, favRoot);
    }
    // id holds whichever lookup failed, for example R.id.favPoster when favLabel was found but
    // favPoster was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
