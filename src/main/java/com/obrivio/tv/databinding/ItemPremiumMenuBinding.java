/*
 * Binds the icon and label of a premium menu entry and also exposes the entry's root LinearLayout
 * as premMenuItemRoot. inflate creates the entry from its layout and passes it to bind. bind finds
 * the icon and then the label by id and throws a NullPointerException naming whichever is missing
 * first. Both root fields refer to one view.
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

public final class ItemPremiumMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView premMenuItemIcon;

  @NonNull
  public final TextView premMenuItemLabel;

  /**
   * Identical to rootView; bind takes it from the root by a cast.
   */
  @NonNull
  public final LinearLayout premMenuItemRoot;

  private ItemPremiumMenuBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView premMenuItemIcon, @NonNull TextView premMenuItemLabel,
      @NonNull LinearLayout premMenuItemRoot) {
    this.rootView = rootView;
    this.premMenuItemIcon = premMenuItemIcon;
    this.premMenuItemLabel = premMenuItemLabel;
    this.premMenuItemRoot = premMenuItemRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPremiumMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPremiumMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is given so the root receives matching layout params, while attaching is left to the
    // step below.
    View root = inflater.inflate(R.layout.item_premium_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPremiumMenuBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.premMenuItemIcon;
      ImageView premMenuItemIcon = ViewBindings.findChildViewById(rootView, id);
      if (premMenuItemIcon == null) {
        break missingId;
      }

      id = R.id.premMenuItemLabel;
      TextView premMenuItemLabel = ViewBindings.findChildViewById(rootView, id);
      if (premMenuItemLabel == null) {
        break missingId;
      }

      // Cast last, after both lookups, so missing children are reported before a wrong root type
      // causes a ClassCastException.
      LinearLayout premMenuItemRoot = (LinearLayout) rootView;

      return new ItemPremiumMenuBinding((LinearLayout) rootView, premMenuItemIcon, premMenuItemLabel,
          premMenuItemRoot);
    }
    // Reached only by a break; id names the lookup that failed and is turned here into its full
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
