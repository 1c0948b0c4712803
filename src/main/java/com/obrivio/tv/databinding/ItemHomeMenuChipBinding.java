/*
 * Binds the item_home_menu_chip layout: a FrameLayout root holding a plain View and two TextViews.
 * bind finds focusRing, rowHint and rowTitle by id in that order, reuses the root itself as
 * menuChipRoot, and throws a NullPointerException naming the first missing child. inflate creates
 * the tree, optionally attaches it, and then binds it.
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

public final class ItemHomeMenuChipBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed as a plain View, so a view of any class carrying this id satisfies the lookup.
   */
  @NonNull
  public final View focusRing;

  @NonNull
  public final FrameLayout menuChipRoot;

  @NonNull
  public final TextView rowHint;

  @NonNull
  public final TextView rowTitle;

  private ItemHomeMenuChipBinding(@NonNull FrameLayout rootView, @NonNull View focusRing,
      @NonNull FrameLayout menuChipRoot, @NonNull TextView rowHint, @NonNull TextView rowTitle) {
    this.rootView = rootView;
    this.focusRing = focusRing;
    this.menuChipRoot = menuChipRoot;
    this.rowHint = rowHint;
    this.rowTitle = rowTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHomeMenuChipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomeMenuChipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_home_menu_chip, parent, false);
    // Added by hand so that inflate above returns the chip root. A true flag with a null parent
    // fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomeMenuChipBinding bind(@NonNull View rootView) {
    // id holds the view id looked up last; it names the missing view in the exception.
    int id;
    missingId: {
      id = R.id.focusRing;
      View focusRing = ViewBindings.findChildViewById(rootView, id);
      if (focusRing == null) {
        break missingId;
      }

      // Sits between lookups but sets no id, so a break after it names rowHint or rowTitle, never
      // the root.
      FrameLayout menuChipRoot = (FrameLayout) rootView;

      id = R.id.rowHint;
      TextView rowHint = ViewBindings.findChildViewById(rootView, id);
      if (rowHint == null) {
        break missingId;
      }

      id = R.id.rowTitle;
      TextView rowTitle = ViewBindings.findChildViewById(rootView, id);
      if (rowTitle == null) {
        break missingId;
      }

      // rootView appears as both the root and menuChipRoot, so the two fields hold the same
      // FrameLayout.
      return new ItemHomeMenuChipBinding((FrameLayout) rootView, focusRing, menuChipRoot, rowHint,
          rowTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
