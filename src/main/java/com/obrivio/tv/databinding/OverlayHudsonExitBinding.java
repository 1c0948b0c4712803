/*
 * Inflates or wraps the overlay_hudson_exit layout and exposes two TextViews and the FrameLayout
 * root as fields. Both inflate overloads end in bind, the only caller of the private constructor,
 * so an instance never holds a null field. bind checks the two children by id and throws, naming
 * the first one absent.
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

public final class OverlayHudsonExitBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView hudsonExitConfirmBtn;

  @NonNull
  public final FrameLayout hudsonExitOverlay;

  @NonNull
  public final TextView hudsonExitStayBtn;

  private OverlayHudsonExitBinding(@NonNull FrameLayout rootView,
      @NonNull TextView hudsonExitConfirmBtn, @NonNull FrameLayout hudsonExitOverlay,
      @NonNull TextView hudsonExitStayBtn) {
    this.rootView = rootView;
    this.hudsonExitConfirmBtn = hudsonExitConfirmBtn;
    this.hudsonExitOverlay = hudsonExitOverlay;
    this.hudsonExitStayBtn = hudsonExitStayBtn;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayHudsonExitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayHudsonExitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only; the view is added below, and only when
    // attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.overlay_hudson_exit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups search the root's descendants and not the root itself, so the root is obtained by a
   * cast.
   */
  @NonNull
  public static OverlayHudsonExitBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.hudsonExitConfirmBtn;
      TextView hudsonExitConfirmBtn = ViewBindings.findChildViewById(rootView, id);
      if (hudsonExitConfirmBtn == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's root is not a FrameLayout.
      FrameLayout hudsonExitOverlay = (FrameLayout) rootView;

      id = R.id.hudsonExitStayBtn;
      TextView hudsonExitStayBtn = ViewBindings.findChildViewById(rootView, id);
      if (hudsonExitStayBtn == null) {
        break missingId;
      }

      return new OverlayHudsonExitBinding((FrameLayout) rootView, hudsonExitConfirmBtn,
          hudsonExitOverlay, hudsonExitStayBtn);
    }
    // id still holds the id of the lookup that returned null, resolved here to a name of the form
    // package:id/entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
