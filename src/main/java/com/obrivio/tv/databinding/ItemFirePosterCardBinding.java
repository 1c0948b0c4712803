/*
 * Gives typed access to the item_fire_poster_card layout: a LinearLayout root with an image and
 * two text views. bind casts the root into firePosterRoot, then finds image, meta and title by id,
 * stopping at the first miss with a NullPointerException that names it. inflate creates the tree
 * without attaching, adds it to the parent only on request, and then binds it.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ItemFirePosterCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout firePosterRoot;

  @NonNull
  public final ImageView fireTileImage;

  @NonNull
  public final TextView fireTileMeta;

  @NonNull
  public final TextView fireTileTitle;

  private ItemFirePosterCardBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout firePosterRoot, @NonNull ImageView fireTileImage,
      @NonNull TextView fireTileMeta, @NonNull TextView fireTileTitle) {
    this.rootView = rootView;
    this.firePosterRoot = firePosterRoot;
    this.fireTileImage = fireTileImage;
    this.fireTileMeta = fireTileMeta;
    this.fireTileTitle = fireTileTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFirePosterCardBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the caller must place the returned root into a container and set its
    // layout params there.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFirePosterCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_fire_poster_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFirePosterCardBinding bind(@NonNull View rootView) {
    // id holds the view id looked up last; it names the missing view in the exception.
    int id;
    missingId: {
      // The cast comes before any lookup, so a root that is not a LinearLayout fails here with
      // ClassCastException, not with the missing-view exception.
      LinearLayout firePosterRoot = (LinearLayout) rootView;

      id = R.id.fireTileImage;
      ImageView fireTileImage = ViewBindings.findChildViewById(rootView, id);
      if (fireTileImage == null) {
        break missingId;
      }

      id = R.id.fireTileMeta;
      TextView fireTileMeta = ViewBindings.findChildViewById(rootView, id);
      if (fireTileMeta == null) {
        break missingId;
      }

      id = R.id.fireTileTitle;
      TextView fireTileTitle = ViewBindings.findChildViewById(rootView, id);
      if (fireTileTitle == null) {
        break missingId;
      }

      // firePosterRoot and the first argument are the same object, so getRoot() and firePosterRoot
      // can be used in place of each other.
      return new ItemFirePosterCardBinding((LinearLayout) rootView, firePosterRoot, fireTileImage,
          fireTileMeta, fireTileTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
