/*
 * Binds a single category row: a FrameLayout root holding a title TextView and two plain Views,
 * `focusRing` and `selectedIndicator`. `inflate` builds R.layout.item_category_row and passes it
 * to `bind`, which casts the root first and then looks up the three children by ID.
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

public final class ItemCategoryRowBinding implements ViewBinding {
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

  private ItemCategoryRowBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout categoryRowRoot, @NonNull TextView categoryTitle,
      @NonNull View focusRing, @NonNull View selectedIndicator) {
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
  public static ItemCategoryRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCategoryRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // `parent` otherwise only supplies layout params, since attachToRoot is false. With
    // attachToParent true, `parent` must be non-null for `addView`.
    View root = inflater.inflate(R.layout.item_category_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCategoryRowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    FrameLayout categoryRowRoot = (FrameLayout) rootView;

    int id;
    // The root cast already happened above this block, so a root of the wrong type throws
    // ClassCastException before any lookup. A missing child instead breaks out with `id` set to
    // its ID.
    missingId: {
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

      // `rootView` and `categoryRowRoot` are passed the same object, so `getRoot()` and
      // `categoryRowRoot` are interchangeable.
      return new ItemCategoryRowBinding((FrameLayout) rootView, categoryRowRoot, categoryTitle,
          focusRing, selectedIndicator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
