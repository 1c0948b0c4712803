/*
 * Holds the title and horizontal list views of the item_premium_vod_row layout. inflate creates
 * the row and calls bind, and bind finds both children by id, throwing if either is absent. The
 * root must be a LinearLayout.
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

public final class ItemPremiumVodRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as RecyclerView, so the layout element with this id must be a RecyclerView or a
   * subclass, or bind fails with ClassCastException.
   */
  @NonNull
  public final RecyclerView premVodRowList;

  @NonNull
  public final TextView premVodRowTitle;

  private ItemPremiumVodRowBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView premVodRowList, @NonNull TextView premVodRowTitle) {
    this.rootView = rootView;
    this.premVodRowList = premVodRowList;
    this.premVodRowTitle = premVodRowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPremiumVodRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPremiumVodRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always left to the explicit addView, which runs only when attachToParent is
    // true and then needs a non-null parent.
    View root = inflater.inflate(R.layout.item_premium_vod_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPremiumVodRowBinding bind(@NonNull View rootView) {
    int id;
    // The list is checked first. If both views are missing, the exception names only
    // premVodRowList.
    missingId: {
      id = R.id.premVodRowList;
      RecyclerView premVodRowList = ViewBindings.findChildViewById(rootView, id);
      if (premVodRowList == null) {
        break missingId;
      }

      id = R.id.premVodRowTitle;
      TextView premVodRowTitle = ViewBindings.findChildViewById(rootView, id);
      if (premVodRowTitle == null) {
        break missingId;
      }

      return new ItemPremiumVodRowBinding((LinearLayout) rootView, premVodRowList,
          premVodRowTitle);
    }
    // Only reached through a break, so id here is always the one whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
