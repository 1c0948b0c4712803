/*
 * Binds the item_search_result layout to fields for its icon, meta text and title, plus the root
 * LinearLayout. inflate creates the views and calls bind, which looks the children up in icon,
 * meta, title order. It throws a NullPointerException carrying the resource name of the first one
 * absent. resultRow and rootView hold the same object.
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

public final class ItemSearchResultBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView resultIcon;

  @NonNull
  public final TextView resultMeta;

  /**
   * Filled from the root cast rather than a child lookup, so it is the same view getRoot returns.
   */
  @NonNull
  public final LinearLayout resultRow;

  @NonNull
  public final TextView resultTitle;

  private ItemSearchResultBinding(@NonNull LinearLayout rootView, @NonNull ImageView resultIcon,
      @NonNull TextView resultMeta, @NonNull LinearLayout resultRow,
      @NonNull TextView resultTitle) {
    this.rootView = rootView;
    this.resultIcon = resultIcon;
    this.resultMeta = resultMeta;
    this.resultRow = resultRow;
    this.resultTitle = resultTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSearchResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSearchResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater take layout parameters from the parent without
    // attaching the row yet.
    View root = inflater.inflate(R.layout.item_search_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSearchResultBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so the code after the block knows which one failed.
    missingId: {
      id = R.id.resultIcon;
      ImageView resultIcon = ViewBindings.findChildViewById(rootView, id);
      if (resultIcon == null) {
        break missingId;
      }

      id = R.id.resultMeta;
      TextView resultMeta = ViewBindings.findChildViewById(rootView, id);
      if (resultMeta == null) {
        break missingId;
      }

      // No lookup happens here, so id still names resultMeta. This step can only fail with
      // ClassCastException, if the root is not a LinearLayout.
      LinearLayout resultRow = (LinearLayout) rootView;

      id = R.id.resultTitle;
      TextView resultTitle = ViewBindings.findChildViewById(rootView, id);
      if (resultTitle == null) {
        break missingId;
      }

      return new ItemSearchResultBinding((LinearLayout) rootView, resultIcon, resultMeta,
          resultRow, resultTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
