/*
 * Inflates or wraps the overlay_aspect_ratio_picker layout and holds typed references to its
 * views: six TextViews, two LinearLayouts and the FrameLayout root. Both inflate overloads end in
 * bind, and bind is the only caller of the private constructor, so every instance holds non-null
 * references to all nine fields. bind looks the children up in a fixed order and throws at the
 * first one that is absent. Callers then read the public fields and add getRoot to a view tree
 * themselves when inflate was not asked to attach it.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class OverlayAspectRatioPickerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView aspectBtn149;

  @NonNull
  public final TextView aspectBtn169;

  @NonNull
  public final TextView aspectBtn43;

  @NonNull
  public final TextView aspectBtnNormal;

  @NonNull
  public final TextView aspectBtnOriginal;

  @NonNull
  public final TextView aspectBtnZoom;

  @NonNull
  public final LinearLayout aspectPickerCard;

  /**
   * Filled by casting the root rather than by an id lookup, so it is always identical to rootView.
   */
  @NonNull
  public final FrameLayout aspectPickerRoot;

  @NonNull
  public final LinearLayout aspectPickerRow;

  private OverlayAspectRatioPickerBinding(@NonNull FrameLayout rootView,
      @NonNull TextView aspectBtn149, @NonNull TextView aspectBtn169, @NonNull TextView aspectBtn43,
      @NonNull TextView aspectBtnNormal, @NonNull TextView aspectBtnOriginal,
      @NonNull TextView aspectBtnZoom, @NonNull LinearLayout aspectPickerCard,
      @NonNull FrameLayout aspectPickerRoot, @NonNull LinearLayout aspectPickerRow) {
    this.rootView = rootView;
    this.aspectBtn149 = aspectBtn149;
    this.aspectBtn169 = aspectBtn169;
    this.aspectBtn43 = aspectBtn43;
    this.aspectBtnNormal = aspectBtnNormal;
    this.aspectBtnOriginal = aspectBtnOriginal;
    this.aspectBtnZoom = aspectBtnZoom;
    this.aspectPickerCard = aspectPickerCard;
    this.aspectPickerRoot = aspectPickerRoot;
    this.aspectPickerRow = aspectPickerRow;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayAspectRatioPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout parameters from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayAspectRatioPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root receives layout parameters generated by it; false
    // keeps the inflater from adding the view, which the next step does instead. With
    // attachToParent true the parent must be non-null, because addView is called on it.
    View root = inflater.inflate(R.layout.overlay_aspect_ratio_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Uses ViewBindings.findChildViewById, which searches below the root but never returns the root
   * itself. A child whose id matches but whose class does not fails with ClassCastException on
   * assignment, not with the missing-view error.
   */
  @NonNull
  public static OverlayAspectRatioPickerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      // id is set before each lookup so that after a break it still holds the id that failed. For
      // example, if only aspectBtn43 is absent, the first two lookups succeed and the exception
      // names aspectBtn43.
      id = R.id.aspectBtn149;
      TextView aspectBtn149 = ViewBindings.findChildViewById(rootView, id);
      if (aspectBtn149 == null) {
        break missingId;
      }

      id = R.id.aspectBtn169;
      TextView aspectBtn169 = ViewBindings.findChildViewById(rootView, id);
      if (aspectBtn169 == null) {
        break missingId;
      }

      id = R.id.aspectBtn43;
      TextView aspectBtn43 = ViewBindings.findChildViewById(rootView, id);
      if (aspectBtn43 == null) {
        break missingId;
      }

      id = R.id.aspectBtnNormal;
      TextView aspectBtnNormal = ViewBindings.findChildViewById(rootView, id);
      if (aspectBtnNormal == null) {
        break missingId;
      }

      id = R.id.aspectBtnOriginal;
      TextView aspectBtnOriginal = ViewBindings.findChildViewById(rootView, id);
      if (aspectBtnOriginal == null) {
        break missingId;
      }

      id = R.id.aspectBtnZoom;
      TextView aspectBtnZoom = ViewBindings.findChildViewById(rootView, id);
      if (aspectBtnZoom == null) {
        break missingId;
      }

      id = R.id.aspectPickerCard;
      LinearLayout aspectPickerCard = ViewBindings.findChildViewById(rootView, id);
      if (aspectPickerCard == null) {
        break missingId;
      }

      // The root is cast because the lookup cannot return it; a root that is not a FrameLayout
      // throws ClassCastException here.
      FrameLayout aspectPickerRoot = (FrameLayout) rootView;

      id = R.id.aspectPickerRow;
      LinearLayout aspectPickerRow = ViewBindings.findChildViewById(rootView, id);
      if (aspectPickerRow == null) {
        break missingId;
      }

      return new OverlayAspectRatioPickerBinding((FrameLayout) rootView, aspectBtn149, aspectBtn169,
          aspectBtn43, aspectBtnNormal, aspectBtnOriginal, aspectBtnZoom, aspectPickerCard,
          aspectPickerRoot, aspectPickerRow);
    }
    // Reached only by a break, so id holds the first missing child's id; getResourceName turns it
    // into a name of the form package:id/entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
