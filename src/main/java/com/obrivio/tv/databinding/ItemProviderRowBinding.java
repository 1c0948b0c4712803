/*
 * Exposes the twelve TextViews of the item_provider_row layout as typed fields for code that draws
 * and wires one provider entry. inflate builds the row and ends in bind, which can also take an
 * already inflated tree. bind resolves each control by id in a fixed order and throws at the first
 * one missing, so a returned binding always has every field set. The root must be a LinearLayout.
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

public final class ItemProviderRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The buttons, toggles and status dot are all typed as TextView, so the layout elements with
   * these ids have to be TextViews or subclasses.
   */
  @NonNull
  public final TextView providerBtnBrowse;

  @NonNull
  public final TextView providerBtnDelete;

  @NonNull
  public final TextView providerBtnDown;

  @NonNull
  public final TextView providerBtnEdit;

  @NonNull
  public final TextView providerBtnUp;

  @NonNull
  public final TextView providerName;

  @NonNull
  public final TextView providerStats;

  @NonNull
  public final TextView providerStatusDot;

  @NonNull
  public final TextView providerToggleEnabled;

  @NonNull
  public final TextView providerToggleLive;

  @NonNull
  public final TextView providerToggleVod;

  @NonNull
  public final TextView providerTypeBadge;

  /**
   * Private, so only bind creates instances, and only after every lookup has succeeded.
   */
  private ItemProviderRowBinding(@NonNull LinearLayout rootView,
      @NonNull TextView providerBtnBrowse, @NonNull TextView providerBtnDelete,
      @NonNull TextView providerBtnDown, @NonNull TextView providerBtnEdit,
      @NonNull TextView providerBtnUp, @NonNull TextView providerName,
      @NonNull TextView providerStats, @NonNull TextView providerStatusDot,
      @NonNull TextView providerToggleEnabled, @NonNull TextView providerToggleLive,
      @NonNull TextView providerToggleVod, @NonNull TextView providerTypeBadge) {
    this.rootView = rootView;
    this.providerBtnBrowse = providerBtnBrowse;
    this.providerBtnDelete = providerBtnDelete;
    this.providerBtnDown = providerBtnDown;
    this.providerBtnEdit = providerBtnEdit;
    this.providerBtnUp = providerBtnUp;
    this.providerName = providerName;
    this.providerStats = providerStats;
    this.providerStatusDot = providerStatusDot;
    this.providerToggleEnabled = providerToggleEnabled;
    this.providerToggleLive = providerToggleLive;
    this.providerToggleVod = providerToggleVod;
    this.providerTypeBadge = providerTypeBadge;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProviderRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProviderRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only informs layout parameters here. Adding the row to it depends on
    // attachToParent, and true with a null parent throws.
    View root = inflater.inflate(R.layout.item_provider_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProviderRowBinding bind(@NonNull View rootView) {
    int id;
    // id is set before every lookup, so leaving this block early carries the id of the first
    // missing control to the code after it. The controls after it are not checked.
    missingId: {
      id = R.id.providerBtnBrowse;
      TextView providerBtnBrowse = ViewBindings.findChildViewById(rootView, id);
      if (providerBtnBrowse == null) {
        break missingId;
      }

      id = R.id.providerBtnDelete;
      TextView providerBtnDelete = ViewBindings.findChildViewById(rootView, id);
      if (providerBtnDelete == null) {
        break missingId;
      }

      id = R.id.providerBtnDown;
      TextView providerBtnDown = ViewBindings.findChildViewById(rootView, id);
      if (providerBtnDown == null) {
        break missingId;
      }

      id = R.id.providerBtnEdit;
      TextView providerBtnEdit = ViewBindings.findChildViewById(rootView, id);
      if (providerBtnEdit == null) {
        break missingId;
      }

      id = R.id.providerBtnUp;
      TextView providerBtnUp = ViewBindings.findChildViewById(rootView, id);
      if (providerBtnUp == null) {
        break missingId;
      }

      id = R.id.providerName;
      TextView providerName = ViewBindings.findChildViewById(rootView, id);
      if (providerName == null) {
        break missingId;
      }

      id = R.id.providerStats;
      TextView providerStats = ViewBindings.findChildViewById(rootView, id);
      if (providerStats == null) {
        break missingId;
      }

      id = R.id.providerStatusDot;
      TextView providerStatusDot = ViewBindings.findChildViewById(rootView, id);
      if (providerStatusDot == null) {
        break missingId;
      }

      id = R.id.providerToggleEnabled;
      TextView providerToggleEnabled = ViewBindings.findChildViewById(rootView, id);
      if (providerToggleEnabled == null) {
        break missingId;
      }

      id = R.id.providerToggleLive;
      TextView providerToggleLive = ViewBindings.findChildViewById(rootView, id);
      if (providerToggleLive == null) {
        break missingId;
      }

      id = R.id.providerToggleVod;
      TextView providerToggleVod = ViewBindings.findChildViewById(rootView, id);
      if (providerToggleVod == null) {
        break missingId;
      }

      id = R.id.providerTypeBadge;
      TextView providerTypeBadge = ViewBindings.findChildViewById(rootView, id);
      if (providerTypeBadge == null) {
        break missingId;
      }

      // All twelve child arguments are TextViews. Their order must match the constructor exactly,
      // because swapping two still compiles and silently binds the wrong control to a field.
      return new ItemProviderRowBinding((LinearLayout) rootView, providerBtnBrowse,
          providerBtnDelete, providerBtnDown, providerBtnEdit, providerBtnUp, providerName,
          providerStats, providerStatusDot, providerToggleEnabled, providerToggleLive,
          providerToggleVod, providerTypeBadge);
    }
    // For example, if providerBtnEdit is the first one missing, the message ends with
    // com.obrivio.tv:id/providerBtnEdit.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
