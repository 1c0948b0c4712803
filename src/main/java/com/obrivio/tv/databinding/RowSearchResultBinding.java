/*
 * Binds the row_search_result layout: a LinearLayout root with a title TextView and a meta
 * TextView. inflate creates the view and passes it to bind. bind finds both text views by ID
 * before exposing them as final fields, and searchRowRoot is the root itself.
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

public final class RowSearchResultBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView resultMeta;

  @NonNull
  public final TextView resultTitle;

  @NonNull
  public final LinearLayout searchRowRoot;

  private RowSearchResultBinding(@NonNull LinearLayout rootView, @NonNull TextView resultMeta,
      @NonNull TextView resultTitle, @NonNull LinearLayout searchRowRoot) {
    this.rootView = rootView;
    this.resultMeta = resultMeta;
    this.resultTitle = resultTitle;
    this.searchRowRoot = searchRowRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowSearchResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowSearchResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_search_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowSearchResultBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break out of this labeled block skips the return and falls through to the error path. At
    // that point id names the absent child, checked in the order resultMeta, then resultTitle.
    missingId: {
      id = R.id.resultMeta;
      TextView resultMeta = ViewBindings.findChildViewById(rootView, id);
      if (resultMeta == null) {
        break missingId;
      }

      id = R.id.resultTitle;
      TextView resultTitle = ViewBindings.findChildViewById(rootView, id);
      if (resultTitle == null) {
        break missingId;
      }

      // The root is cast only after both children are found. So a missing child is reported before
      // a root of the wrong type would throw ClassCastException.
      LinearLayout searchRowRoot = (LinearLayout) rootView;

      return new RowSearchResultBinding((LinearLayout) rootView, resultMeta, resultTitle,
          searchRowRoot);
    }
    // For example, if resultTitle is absent, id equals R.id.resultTitle here, and its resource
    // name ends up in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
