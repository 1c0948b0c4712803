/*
 * Wraps one poster tile from item_vod_poster: an image, a title and a favourite badge under a
 * LinearLayout root. inflate creates the layout and passes it to bind, which resolves all three
 * children or throws, so every public field is set once an instance exists.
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

public final class ItemVodPosterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView vodFavoriteBadge;

  @NonNull
  public final ImageView vodPosterImage;

  @NonNull
  public final TextView vodPosterTitle;

  private ItemVodPosterBinding(@NonNull LinearLayout rootView,
      @NonNull TextView vodFavoriteBadge, @NonNull ImageView vodPosterImage,
      @NonNull TextView vodPosterTitle) {
    this.rootView = rootView;
    this.vodFavoriteBadge = vodFavoriteBadge;
    this.vodPosterImage = vodPosterImage;
    this.vodPosterTitle = vodPosterTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVodPosterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVodPosterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The row is inflated unattached and only added to parent afterwards, so the object that is
    // returned is the tile's own root whichever way attachToParent is set.
    View root = inflater.inflate(R.layout.item_vod_poster, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVodPosterBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order: badge, image, title. If both the image and the title were
    // absent, the message would name vodPosterImage, because the lookup stops at the first gap.
    missingId: {
      id = R.id.vodFavoriteBadge;
      TextView vodFavoriteBadge = ViewBindings.findChildViewById(rootView, id);
      if (vodFavoriteBadge == null) {
        break missingId;
      }

      id = R.id.vodPosterImage;
      ImageView vodPosterImage = ViewBindings.findChildViewById(rootView, id);
      if (vodPosterImage == null) {
        break missingId;
      }

      id = R.id.vodPosterTitle;
      TextView vodPosterTitle = ViewBindings.findChildViewById(rootView, id);
      if (vodPosterTitle == null) {
        break missingId;
      }

      // rootView is cast without a check, so the layout root must be a LinearLayout.
      return new ItemVodPosterBinding((LinearLayout) rootView, vodFavoriteBadge, vodPosterImage,
          vodPosterTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
