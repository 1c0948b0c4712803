/*
 * Binds the item_spark_search_result layout: a LinearLayout root with a result image and three
 * TextViews for meta, title and type. inflate creates the views and passes the root to bind, which
 * resolves image, meta, title and type in that order. It then builds one holder, or throws a
 * NullPointerException naming the first missing id.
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

public final class ItemSparkSearchResultBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The only child bound as ImageView. The typed assignment in bind throws ClassCastException if
   * the layout puts another widget here.
   */
  @NonNull
  public final ImageView searchResultImage;

  @NonNull
  public final TextView searchResultMeta;

  @NonNull
  public final TextView searchResultTitle;

  @NonNull
  public final TextView searchResultType;

  private ItemSparkSearchResultBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView searchResultImage, @NonNull TextView searchResultMeta,
      @NonNull TextView searchResultTitle, @NonNull TextView searchResultType) {
    this.rootView = rootView;
    this.searchResultImage = searchResultImage;
    this.searchResultMeta = searchResultMeta;
    this.searchResultTitle = searchResultTitle;
    this.searchResultType = searchResultType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSparkSearchResultBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent, so the attach branch is never taken.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSparkSearchResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching; parent, when present, only shapes layout
    // parameters.
    View root = inflater.inflate(R.layout.item_spark_search_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSparkSearchResultBinding bind(@NonNull View rootView) {
    int id;
    // Four lookups share one failure exit. For example, if only searchResultTitle is missing,
    // image and meta succeed, id is left at the title, and the message names it.
    missingId: {
      id = R.id.searchResultImage;
      ImageView searchResultImage = ViewBindings.findChildViewById(rootView, id);
      if (searchResultImage == null) {
        break missingId;
      }

      id = R.id.searchResultMeta;
      TextView searchResultMeta = ViewBindings.findChildViewById(rootView, id);
      if (searchResultMeta == null) {
        break missingId;
      }

      id = R.id.searchResultTitle;
      TextView searchResultTitle = ViewBindings.findChildViewById(rootView, id);
      if (searchResultTitle == null) {
        break missingId;
      }

      id = R.id.searchResultType;
      TextView searchResultType = ViewBindings.findChildViewById(rootView, id);
      if (searchResultType == null) {
        break missingId;
      }

      return new ItemSparkSearchResultBinding((LinearLayout) rootView, searchResultImage,
          searchResultMeta, searchResultTitle, searchResultType);
    }
    // This local String reuses the label's name, which compiles because labels and variables live
    // in separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
