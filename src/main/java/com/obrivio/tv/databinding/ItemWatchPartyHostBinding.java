/*
 * Binds one host entry of item_watch_party_host, which has a name, a title, a viewer count, a
 * poster image and a separate poster fallback text, all under a LinearLayout. Both inflate
 * overloads delegate to bind. bind resolves the five children in declaration order and throws at
 * the first gap, so a binding that is returned has all five views.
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

public final class ItemWatchPartyHostBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView wpHostItemName;

  @NonNull
  public final ImageView wpHostItemPoster;

  @NonNull
  public final TextView wpHostItemPosterFallback;

  @NonNull
  public final TextView wpHostItemTitle;

  @NonNull
  public final TextView wpHostItemViewers;

  private ItemWatchPartyHostBinding(@NonNull LinearLayout rootView,
      @NonNull TextView wpHostItemName, @NonNull ImageView wpHostItemPoster,
      @NonNull TextView wpHostItemPosterFallback, @NonNull TextView wpHostItemTitle,
      @NonNull TextView wpHostItemViewers) {
    this.rootView = rootView;
    this.wpHostItemName = wpHostItemName;
    this.wpHostItemPoster = wpHostItemPoster;
    this.wpHostItemPosterFallback = wpHostItemPosterFallback;
    this.wpHostItemTitle = wpHostItemTitle;
    this.wpHostItemViewers = wpHostItemViewers;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWatchPartyHostBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWatchPartyHostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The entry is inflated detached and added only when attachToParent is true, so the returned
    // binding wraps the entry rather than parent.
    View root = inflater.inflate(R.layout.item_watch_party_host, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWatchPartyHostBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets any of the five lookups jump straight to the error path with the
    // failing id still in id.
    missingId: {
      id = R.id.wpHostItemName;
      TextView wpHostItemName = ViewBindings.findChildViewById(rootView, id);
      if (wpHostItemName == null) {
        break missingId;
      }

      id = R.id.wpHostItemPoster;
      ImageView wpHostItemPoster = ViewBindings.findChildViewById(rootView, id);
      if (wpHostItemPoster == null) {
        break missingId;
      }

      // The fallback text is a TextView distinct from the ImageView poster, and both are required,
      // so a layout that drops either one fails to bind.
      id = R.id.wpHostItemPosterFallback;
      TextView wpHostItemPosterFallback = ViewBindings.findChildViewById(rootView, id);
      if (wpHostItemPosterFallback == null) {
        break missingId;
      }

      id = R.id.wpHostItemTitle;
      TextView wpHostItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (wpHostItemTitle == null) {
        break missingId;
      }

      id = R.id.wpHostItemViewers;
      TextView wpHostItemViewers = ViewBindings.findChildViewById(rootView, id);
      if (wpHostItemViewers == null) {
        break missingId;
      }

      // Casting to LinearLayout requires the root tag of item_watch_party_host to be that type.
      return new ItemWatchPartyHostBinding((LinearLayout) rootView, wpHostItemName, wpHostItemPoster,
          wpHostItemPosterFallback, wpHostItemTitle, wpHostItemViewers);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
