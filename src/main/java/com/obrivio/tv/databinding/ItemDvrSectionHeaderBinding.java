/*
 * Binds the item_dvr_section_header layout, whose root is a LinearLayout, to three children found
 * by id plus dvrSectionRoot, which is the root itself. inflate builds the tree and delegates to
 * bind, which looks up dvrSectionCount, dvrSectionLabel and dvrSectionRule in that order and
 * throws at the first one missing.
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

public final class ItemDvrSectionHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dvrSectionCount;

  @NonNull
  public final TextView dvrSectionLabel;

  /**
   * The same object as rootView and getRoot().
   */
  @NonNull
  public final LinearLayout dvrSectionRoot;

  /**
   * A plain View, so only View methods apply to it without a cast.
   */
  @NonNull
  public final View dvrSectionRule;

  private ItemDvrSectionHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView dvrSectionCount, @NonNull TextView dvrSectionLabel,
      @NonNull LinearLayout dvrSectionRoot, @NonNull View dvrSectionRule) {
    this.rootView = rootView;
    this.dvrSectionCount = dvrSectionCount;
    this.dvrSectionLabel = dvrSectionLabel;
    this.dvrSectionRoot = dvrSectionRoot;
    this.dvrSectionRule = dvrSectionRule;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDvrSectionHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDvrSectionHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the header's LinearLayout rather than parent, as the cast in bind
    // needs.
    View root = inflater.inflate(R.layout.item_dvr_section_header, parent, false);
    // Requires a non-null parent when true, else addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDvrSectionHeaderBinding bind(@NonNull View rootView) {
    // Any missing child leaves the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.dvrSectionCount;
      TextView dvrSectionCount = ViewBindings.findChildViewById(rootView, id);
      if (dvrSectionCount == null) {
        break missingId;
      }

      id = R.id.dvrSectionLabel;
      TextView dvrSectionLabel = ViewBindings.findChildViewById(rootView, id);
      if (dvrSectionLabel == null) {
        break missingId;
      }

      // The root is bound by cast because findChildViewById looks only below it; no lookup runs,
      // so id still holds R.id.dvrSectionLabel, and a root that is not a LinearLayout throws
      // ClassCastException.
      LinearLayout dvrSectionRoot = (LinearLayout) rootView;

      id = R.id.dvrSectionRule;
      View dvrSectionRule = ViewBindings.findChildViewById(rootView, id);
      if (dvrSectionRule == null) {
        break missingId;
      }

      // Reached once all three lookups succeed; dvrSectionRoot and the first argument are the same
      // view.
      return new ItemDvrSectionHeaderBinding((LinearLayout) rootView, dvrSectionCount,
          dvrSectionLabel, dvrSectionRoot, dvrSectionRule);
    }
    // Only reached by a break, with id naming the failed lookup, for example
    // "com.obrivio.tv:id/dvrSectionRule".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
