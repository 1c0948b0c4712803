/*
 * Inflates or wraps the overlay_hudson_recovery layout and holds its views as typed fields: four
 * TextViews, a ProgressBar and the FrameLayout root. inflate always hands the new view to bind,
 * and bind is the only caller of the private constructor, so all six fields are non-null in any
 * instance. bind looks up each child by id in a fixed order, casts the root along the way, and
 * throws at the first missing child with its resource name.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class OverlayHudsonRecoveryBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView hudsonRecoveryChannel;

  @NonNull
  public final TextView hudsonRecoveryDetail;

  @NonNull
  public final TextView hudsonRecoveryHeadline;

  @NonNull
  public final TextView hudsonRecoveryHint;

  @NonNull
  public final FrameLayout hudsonRecoveryOverlay;

  @NonNull
  public final ProgressBar hudsonRecoverySpinner;

  private OverlayHudsonRecoveryBinding(@NonNull FrameLayout rootView,
      @NonNull TextView hudsonRecoveryChannel, @NonNull TextView hudsonRecoveryDetail,
      @NonNull TextView hudsonRecoveryHeadline, @NonNull TextView hudsonRecoveryHint,
      @NonNull FrameLayout hudsonRecoveryOverlay, @NonNull ProgressBar hudsonRecoverySpinner) {
    this.rootView = rootView;
    this.hudsonRecoveryChannel = hudsonRecoveryChannel;
    this.hudsonRecoveryDetail = hudsonRecoveryDetail;
    this.hudsonRecoveryHeadline = hudsonRecoveryHeadline;
    this.hudsonRecoveryHint = hudsonRecoveryHint;
    this.hudsonRecoveryOverlay = hudsonRecoveryOverlay;
    this.hudsonRecoverySpinner = hudsonRecoverySpinner;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayHudsonRecoveryBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root gets no container layout parameters and is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayHudsonRecoveryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout parameters during inflation; adding the view is a separate
    // step and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.overlay_hudson_recovery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Children are found with ViewBindings.findChildViewById, which searches below the root; a view
   * found under an id but of another class throws ClassCastException rather than the missing-view
   * error.
   */
  @NonNull
  public static OverlayHudsonRecoveryBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      // id is assigned before each lookup so that a break leaves it naming the failed lookup; if
      // hudsonRecoveryHeadline alone is missing, channel and detail resolve and the message names
      // hudsonRecoveryHeadline.
      id = R.id.hudsonRecoveryChannel;
      TextView hudsonRecoveryChannel = ViewBindings.findChildViewById(rootView, id);
      if (hudsonRecoveryChannel == null) {
        break missingId;
      }

      id = R.id.hudsonRecoveryDetail;
      TextView hudsonRecoveryDetail = ViewBindings.findChildViewById(rootView, id);
      if (hudsonRecoveryDetail == null) {
        break missingId;
      }

      id = R.id.hudsonRecoveryHeadline;
      TextView hudsonRecoveryHeadline = ViewBindings.findChildViewById(rootView, id);
      if (hudsonRecoveryHeadline == null) {
        break missingId;
      }

      id = R.id.hudsonRecoveryHint;
      TextView hudsonRecoveryHint = ViewBindings.findChildViewById(rootView, id);
      if (hudsonRecoveryHint == null) {
        break missingId;
      }

      // The lookup cannot return the root, so it is cast; a non-FrameLayout root throws
      // ClassCastException here, after the four text lookups.
      FrameLayout hudsonRecoveryOverlay = (FrameLayout) rootView;

      id = R.id.hudsonRecoverySpinner;
      ProgressBar hudsonRecoverySpinner = ViewBindings.findChildViewById(rootView, id);
      if (hudsonRecoverySpinner == null) {
        break missingId;
      }

      return new OverlayHudsonRecoveryBinding((FrameLayout) rootView, hudsonRecoveryChannel,
          hudsonRecoveryDetail, hudsonRecoveryHeadline, hudsonRecoveryHint, hudsonRecoveryOverlay,
          hudsonRecoverySpinner);
    }
    // Only reachable through a break, with id set to the first missing child; getResourceName
    // yields a form such as package:id/entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
