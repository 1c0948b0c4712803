/*
 * Binds the row_category layout: a FrameLayout root holding a title TextView and two plain Views
 * for the focus ring and the selected indicator. The inflate overloads inflate the layout and hand
 * the root to bind. bind looks up each child by ID and builds a binding whose fields cannot
 * change. If a child is missing, bind throws a NullPointerException that names that ID.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class RowCategoryBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout categoryRowRoot;

  @NonNull
  public final TextView categoryTitle;

  @NonNull
  public final View focusRing;

  @NonNull
  public final View selectedIndicator;

  private RowCategoryBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout categoryRowRoot,
      @NonNull TextView categoryTitle, @NonNull View focusRing, @NonNull View selectedIndicator) {
    this.rootView = rootView;
    this.categoryRowRoot = categoryRowRoot;
    this.categoryTitle = categoryTitle;
    this.focusRing = focusRing;
    this.selectedIndicator = selectedIndicator;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowCategoryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The root also serves as categoryRowRoot, so both fields point to the same FrameLayout. A
      // root of any other type fails this cast with ClassCastException.
      FrameLayout categoryRowRoot = (FrameLayout) rootView;

      // id is reassigned before each lookup, so after a break it still holds the ID that was not
      // found. Lookups run in the order title, focus ring, indicator, and the first missing one is
      // the one reported.
      id = R.id.categoryTitle;
      TextView categoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (categoryTitle == null) {
        break missingId;
      }

      id = R.id.focusRing;
      View focusRing = ViewBindings.findChildViewById(rootView, id);
      if (focusRing == null) {
        break missingId;
      }

      id = R.id.selectedIndicator;
      View selectedIndicator = ViewBindings.findChildViewById(rootView, id);
      if (selectedIndicator == null) {
        break missingId;
      }

      return new RowCategoryBinding((FrameLayout) rootView, categoryRowRoot, categoryTitle,
          focusRing, selectedIndicator);
    }
    // getResourceName turns the failing ID back into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
