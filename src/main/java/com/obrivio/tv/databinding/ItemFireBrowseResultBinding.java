/*
 * Binds item_fire_browse_result, a LinearLayout row with an image and three text views, to final
 * fields. inflate creates the tree and bind resolves the four children by id in the order image,
 * meta, overview, title. The constructor runs only once all four are found.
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

public final class ItemFireBrowseResultBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The four view fields are set once in the constructor and never reassigned, so each binding
   * stays tied to the one row it was built from.
   */
  @NonNull
  public final ImageView fireSearchResultImage;

  @NonNull
  public final TextView fireSearchResultMeta;

  @NonNull
  public final TextView fireSearchResultOverview;

  @NonNull
  public final TextView fireSearchResultTitle;

  private ItemFireBrowseResultBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView fireSearchResultImage, @NonNull TextView fireSearchResultMeta,
      @NonNull TextView fireSearchResultOverview, @NonNull TextView fireSearchResultTitle) {
    this.rootView = rootView;
    this.fireSearchResultImage = fireSearchResultImage;
    this.fireSearchResultMeta = fireSearchResultMeta;
    this.fireSearchResultOverview = fireSearchResultOverview;
    this.fireSearchResultTitle = fireSearchResultTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFireBrowseResultBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout params have nothing to be built against, and the row
    // is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFireBrowseResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_fire_browse_result, parent, false);
    // If attachToParent is true and parent is null, addView throws, so callers that attach must
    // also pass the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFireBrowseResultBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in a fixed order, and the first null result leaves the block. If meta and title
    // are both missing, only meta is named in the exception.
    missingId: {
      id = R.id.fireSearchResultImage;
      ImageView fireSearchResultImage = ViewBindings.findChildViewById(rootView, id);
      if (fireSearchResultImage == null) {
        break missingId;
      }

      id = R.id.fireSearchResultMeta;
      TextView fireSearchResultMeta = ViewBindings.findChildViewById(rootView, id);
      if (fireSearchResultMeta == null) {
        break missingId;
      }

      id = R.id.fireSearchResultOverview;
      TextView fireSearchResultOverview = ViewBindings.findChildViewById(rootView, id);
      if (fireSearchResultOverview == null) {
        break missingId;
      }

      id = R.id.fireSearchResultTitle;
      TextView fireSearchResultTitle = ViewBindings.findChildViewById(rootView, id);
      if (fireSearchResultTitle == null) {
        break missingId;
      }

      // The LinearLayout cast happens only here, after every lookup has succeeded. A root of
      // another type therefore throws ClassCastException rather than the missing-id error.
      return new ItemFireBrowseResultBinding((LinearLayout) rootView, fireSearchResultImage,
          fireSearchResultMeta, fireSearchResultOverview, fireSearchResultTitle);
    }
    // getResourceName returns the full package:type/entry form, for example
    // com.obrivio.tv:id/fireSearchResultMeta.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
