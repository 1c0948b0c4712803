/*
 * Maps the item_fire_search_result layout to typed fields: a LinearLayout root with an image and
 * three text views for title, meta and overview. inflate produces the tree, attaches it only when
 * asked, and passes it to bind. bind finds the four children by id and throws a
 * NullPointerException naming the first one missing. The field names and ids match the browse grid
 * tile binding, while the inflated layout resource differs.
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

public final class ItemFireSearchResultBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView fireSearchResultImage;

  @NonNull
  public final TextView fireSearchResultMeta;

  @NonNull
  public final TextView fireSearchResultOverview;

  @NonNull
  public final TextView fireSearchResultTitle;

  private ItemFireSearchResultBinding(@NonNull LinearLayout rootView,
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
  public static ItemFireSearchResultBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent and no attachment leaves placing the root in a container to the
    // caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFireSearchResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false here makes inflate return the item root, which bind casts to LinearLayout. Passing a
    // true attachToParent straight through would return the parent instead.
    View root = inflater.inflate(R.layout.item_fire_search_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFireSearchResultBinding bind(@NonNull View rootView) {
    // id holds the view id looked up last; it names the missing view in the exception.
    int id;
    // The lookup order decides the reported id: with the image and overview both missing, the
    // message names the image, because the first break wins.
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

      return new ItemFireSearchResultBinding((LinearLayout) rootView, fireSearchResultImage,
          fireSearchResultMeta, fireSearchResultOverview, fireSearchResultTitle);
    }
    // Only the first missing view is named, so after fixing one missing id the next run may report
    // another.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
