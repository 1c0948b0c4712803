/*
 * Binds the item_spark_addon layout: a LinearLayout root holding six TextViews for action, badge,
 * icon, name, tagline and toggle. inflate builds the tree and defers to bind, which looks each
 * child up in that order. It stops at the first missing one with a NullPointerException naming its
 * resource. The resulting object stores only these references and holds no other state.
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

public final class ItemSparkAddonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView sparkAddonAction;

  @NonNull
  public final TextView sparkAddonBadge;

  /**
   * bind assigns the lookup result to a TextView, so a layout using another widget type for this
   * id would throw ClassCastException.
   */
  @NonNull
  public final TextView sparkAddonIcon;

  @NonNull
  public final TextView sparkAddonName;

  @NonNull
  public final TextView sparkAddonTagline;

  @NonNull
  public final TextView sparkAddonToggle;

  private ItemSparkAddonBinding(@NonNull LinearLayout rootView,
      @NonNull TextView sparkAddonAction, @NonNull TextView sparkAddonBadge,
      @NonNull TextView sparkAddonIcon, @NonNull TextView sparkAddonName,
      @NonNull TextView sparkAddonTagline, @NonNull TextView sparkAddonToggle) {
    this.rootView = rootView;
    this.sparkAddonAction = sparkAddonAction;
    this.sparkAddonBadge = sparkAddonBadge;
    this.sparkAddonIcon = sparkAddonIcon;
    this.sparkAddonName = sparkAddonName;
    this.sparkAddonTagline = sparkAddonTagline;
    this.sparkAddonToggle = sparkAddonToggle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSparkAddonBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form: no parent, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSparkAddonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout parameters come from parent when one is given. Attachment is left to the addView call
    // below, which needs parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_spark_addon, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSparkAddonBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first. A layout missing both badge and name therefore reports only
    // badge, because badge is checked earlier.
    missingId: {
      id = R.id.sparkAddonAction;
      TextView sparkAddonAction = ViewBindings.findChildViewById(rootView, id);
      if (sparkAddonAction == null) {
        break missingId;
      }

      id = R.id.sparkAddonBadge;
      TextView sparkAddonBadge = ViewBindings.findChildViewById(rootView, id);
      if (sparkAddonBadge == null) {
        break missingId;
      }

      id = R.id.sparkAddonIcon;
      TextView sparkAddonIcon = ViewBindings.findChildViewById(rootView, id);
      if (sparkAddonIcon == null) {
        break missingId;
      }

      id = R.id.sparkAddonName;
      TextView sparkAddonName = ViewBindings.findChildViewById(rootView, id);
      if (sparkAddonName == null) {
        break missingId;
      }

      id = R.id.sparkAddonTagline;
      TextView sparkAddonTagline = ViewBindings.findChildViewById(rootView, id);
      if (sparkAddonTagline == null) {
        break missingId;
      }

      id = R.id.sparkAddonToggle;
      TextView sparkAddonToggle = ViewBindings.findChildViewById(rootView, id);
      if (sparkAddonToggle == null) {
        break missingId;
      }

      return new ItemSparkAddonBinding((LinearLayout) rootView, sparkAddonAction, sparkAddonBadge,
          sparkAddonIcon, sparkAddonName, sparkAddonTagline, sparkAddonToggle);
    }
    // getResourceName gives the package:type/entry form, so the message shows which of the six ids
    // was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
