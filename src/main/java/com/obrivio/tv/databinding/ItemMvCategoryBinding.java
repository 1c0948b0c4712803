/*
 * Caches the arrow, count and name text views of a category item so a holder can update them
 * without searching the view tree each time. inflate creates the layout and defers to bind. bind
 * looks up the three children in a fixed order and stops at the first absent one, naming it in the
 * thrown exception.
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

public final class ItemMvCategoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mvCatArrow;

  @NonNull
  public final TextView mvCatCount;

  @NonNull
  public final TextView mvCatName;

  private ItemMvCategoryBinding(@NonNull LinearLayout rootView, @NonNull TextView mvCatArrow,
      @NonNull TextView mvCatCount, @NonNull TextView mvCatName) {
    this.rootView = rootView;
    this.mvCatArrow = mvCatArrow;
    this.mvCatCount = mvCatCount;
    this.mvCatName = mvCatName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMvCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    // This form inflates with no parent, so the root gets no parent-derived layout params and
    // stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMvCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_mv_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMvCategoryBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Each failed lookup breaks out of this block with id still holding the id it was looking for,
    // so the code after the block reports exactly that view; when every lookup succeeds, the
    // method returns from inside the block.
    missingId: {
      id = R.id.mvCatArrow;
      TextView mvCatArrow = ViewBindings.findChildViewById(rootView, id);
      if (mvCatArrow == null) {
        break missingId;
      }

      id = R.id.mvCatCount;
      TextView mvCatCount = ViewBindings.findChildViewById(rootView, id);
      if (mvCatCount == null) {
        break missingId;
      }

      id = R.id.mvCatName;
      TextView mvCatName = ViewBindings.findChildViewById(rootView, id);
      if (mvCatName == null) {
        break missingId;
      }

      return new ItemMvCategoryBinding((LinearLayout) rootView, mvCatArrow, mvCatCount, mvCatName);
    }
    // getResourceName gives the full package:type/entry form, so an absent count view is reported
    // with the entry name mvCatCount.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
