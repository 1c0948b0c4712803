/*
 * Binds a channel item's name, show, star and playing-indicator views to final fields. inflate
 * builds the item and passes its root to bind. bind resolves the four children by id one after
 * another and, if the layout lacks any, throws an exception naming the first missing id. The
 * fields are set once at construction, so one binding always refers to the same views.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ItemMvChannelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mvChName;

  /**
   * Declared as a plain View, so the layout may use any view type at this id; callers get only
   * View methods unless they cast.
   */
  @NonNull
  public final View mvChPlaying;

  @NonNull
  public final TextView mvChShow;

  @NonNull
  public final TextView mvChStar;

  private ItemMvChannelBinding(@NonNull LinearLayout rootView, @NonNull TextView mvChName,
      @NonNull View mvChPlaying, @NonNull TextView mvChShow, @NonNull TextView mvChStar) {
    this.rootView = rootView;
    this.mvChName = mvChName;
    this.mvChPlaying = mvChPlaying;
    this.mvChShow = mvChShow;
    this.mvChStar = mvChStar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMvChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMvChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false gives the root the parent's layout params while
    // leaving it detached until the explicit addView.
    View root = inflater.inflate(R.layout.item_mv_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMvChannelBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.mvChName;
      TextView mvChName = ViewBindings.findChildViewById(rootView, id);
      if (mvChName == null) {
        break missingId;
      }

      // Lookups run in field order; if both mvChPlaying and mvChShow were absent, only mvChPlaying
      // would be reported, because the first failure ends the block.
      id = R.id.mvChPlaying;
      View mvChPlaying = ViewBindings.findChildViewById(rootView, id);
      if (mvChPlaying == null) {
        break missingId;
      }

      id = R.id.mvChShow;
      TextView mvChShow = ViewBindings.findChildViewById(rootView, id);
      if (mvChShow == null) {
        break missingId;
      }

      id = R.id.mvChStar;
      TextView mvChStar = ViewBindings.findChildViewById(rootView, id);
      if (mvChStar == null) {
        break missingId;
      }

      return new ItemMvChannelBinding((LinearLayout) rootView, mvChName, mvChPlaying, mvChShow,
          mvChStar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
