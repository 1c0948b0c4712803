/*
 * Binds the item_fire_cast_headshot layout, a LinearLayout holding an image and two text views.
 * inflate builds the tree and passes it to bind, which finds the children by id and throws a
 * NullPointerException on the first one missing. The root is exposed twice: as the private
 * rootView returned by getRoot, and as the public fireCastRoot field.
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

public final class ItemFireCastHeadshotBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView fireCastImage;

  @NonNull
  public final LinearLayout fireCastRoot;

  @NonNull
  public final TextView fireCastSubtitle;

  @NonNull
  public final TextView fireCastTitle;

  private ItemFireCastHeadshotBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView fireCastImage, @NonNull LinearLayout fireCastRoot,
      @NonNull TextView fireCastSubtitle, @NonNull TextView fireCastTitle) {
    this.rootView = rootView;
    this.fireCastImage = fireCastImage;
    this.fireCastRoot = fireCastRoot;
    this.fireCastSubtitle = fireCastSubtitle;
    this.fireCastTitle = fireCastTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFireCastHeadshotBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFireCastHeadshotBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_fire_cast_headshot, parent, false);
    // The root is added by hand after inflating, so the returned root stays the item view.
    // attachToParent true needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFireCastHeadshotBinding bind(@NonNull View rootView) {
    // id holds the view id looked up last; it names the missing view in the exception.
    int id;
    missingId: {
      id = R.id.fireCastImage;
      ImageView fireCastImage = ViewBindings.findChildViewById(rootView, id);
      if (fireCastImage == null) {
        break missingId;
      }

      // fireCastRoot is the root itself, not a child lookup, so it needs no null check and leaves
      // id unchanged. A later break reports the subtitle or title id.
      LinearLayout fireCastRoot = (LinearLayout) rootView;

      id = R.id.fireCastSubtitle;
      TextView fireCastSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (fireCastSubtitle == null) {
        break missingId;
      }

      id = R.id.fireCastTitle;
      TextView fireCastTitle = ViewBindings.findChildViewById(rootView, id);
      if (fireCastTitle == null) {
        break missingId;
      }

      // rootView is passed twice, once for getRoot and once as fireCastRoot, so both fields refer
      // to the same LinearLayout.
      return new ItemFireCastHeadshotBinding((LinearLayout) rootView, fireCastImage, fireCastRoot,
          fireCastSubtitle, fireCastTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
