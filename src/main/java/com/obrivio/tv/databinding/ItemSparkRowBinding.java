/*
 * Wraps the item_spark_row layout, a LinearLayout holding a title TextView and a RecyclerView.
 * inflate produces the tree, and bind resolves the recycler first, then the title. If either
 * lookup returns null, bind throws a NullPointerException with the missing resource's name.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ItemSparkRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Only the reference is held; nothing in this class configures the RecyclerView.
   */
  @NonNull
  public final RecyclerView sparkRowRecycler;

  @NonNull
  public final TextView sparkRowTitle;

  private ItemSparkRowBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView sparkRowRecycler, @NonNull TextView sparkRowTitle) {
    this.rootView = rootView;
    this.sparkRowRecycler = sparkRowRecycler;
    this.sparkRowTitle = sparkRowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSparkRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSparkRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so that addView below controls attachment; attachToParent true with a null
    // parent throws.
    View root = inflater.inflate(R.layout.item_spark_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSparkRowBinding bind(@NonNull View rootView) {
    int id;
    // Because id is set before each lookup, a layout lacking both children reports
    // sparkRowRecycler.
    missingId: {
      id = R.id.sparkRowRecycler;
      RecyclerView sparkRowRecycler = ViewBindings.findChildViewById(rootView, id);
      if (sparkRowRecycler == null) {
        break missingId;
      }

      id = R.id.sparkRowTitle;
      TextView sparkRowTitle = ViewBindings.findChildViewById(rootView, id);
      if (sparkRowTitle == null) {
        break missingId;
      }

      // The root is cast to LinearLayout; any other root type throws ClassCastException.
      return new ItemSparkRowBinding((LinearLayout) rootView, sparkRowRecycler, sparkRowTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
