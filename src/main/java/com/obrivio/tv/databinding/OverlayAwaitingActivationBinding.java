/*
 * Inflates or wraps the overlay_awaiting_activation layout and exposes its views as typed fields:
 * five TextViews, two Buttons and the LinearLayout root. inflate always finishes through bind, and
 * bind alone calls the private constructor, so every field of an instance is non-null. bind casts
 * the root first and then finds each child by id in a fixed order, stopping with an exception at
 * the first absent one. When inflate is not asked to attach, the caller adds getRoot to its
 * container.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class OverlayAwaitingActivationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout awaitingActivationOverlay;

  @NonNull
  public final TextView awaitingBrand;

  @NonNull
  public final Button awaitingBtnManual;

  @NonNull
  public final Button awaitingBtnRetry;

  @NonNull
  public final TextView awaitingCloudStatus;

  @NonNull
  public final TextView awaitingDeviceId;

  @NonNull
  public final TextView awaitingDiagnostic;

  @NonNull
  public final TextView awaitingLastAttempt;

  private OverlayAwaitingActivationBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout awaitingActivationOverlay, @NonNull TextView awaitingBrand,
      @NonNull Button awaitingBtnManual, @NonNull Button awaitingBtnRetry,
      @NonNull TextView awaitingCloudStatus, @NonNull TextView awaitingDeviceId,
      @NonNull TextView awaitingDiagnostic, @NonNull TextView awaitingLastAttempt) {
    this.rootView = rootView;
    this.awaitingActivationOverlay = awaitingActivationOverlay;
    this.awaitingBrand = awaitingBrand;
    this.awaitingBtnManual = awaitingBtnManual;
    this.awaitingBtnRetry = awaitingBtnRetry;
    this.awaitingCloudStatus = awaitingCloudStatus;
    this.awaitingDeviceId = awaitingDeviceId;
    this.awaitingDiagnostic = awaitingDiagnostic;
    this.awaitingLastAttempt = awaitingLastAttempt;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayAwaitingActivationBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root is built without container layout parameters and stays
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayAwaitingActivationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters during inflation; attaching happens separately
    // below, and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.overlay_awaiting_activation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup searches the root's descendants through ViewBindings.findChildViewById. A match of
   * the wrong class throws ClassCastException at the assignment instead of reaching the
   * missing-view message.
   */
  @NonNull
  public static OverlayAwaitingActivationBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      // The cast comes before any lookup, so a root that is not a LinearLayout throws
      // ClassCastException before any child is checked. The root is cast rather than looked up
      // because the lookup never returns the root.
      LinearLayout awaitingActivationOverlay = (LinearLayout) rootView;

      // id is updated just before every lookup so the failing one is known after a break; if
      // awaitingBtnRetry alone is missing, the brand and manual-button lookups pass and the
      // message names awaitingBtnRetry.
      id = R.id.awaitingBrand;
      TextView awaitingBrand = ViewBindings.findChildViewById(rootView, id);
      if (awaitingBrand == null) {
        break missingId;
      }

      id = R.id.awaitingBtnManual;
      Button awaitingBtnManual = ViewBindings.findChildViewById(rootView, id);
      if (awaitingBtnManual == null) {
        break missingId;
      }

      id = R.id.awaitingBtnRetry;
      Button awaitingBtnRetry = ViewBindings.findChildViewById(rootView, id);
      if (awaitingBtnRetry == null) {
        break missingId;
      }

      id = R.id.awaitingCloudStatus;
      TextView awaitingCloudStatus = ViewBindings.findChildViewById(rootView, id);
      if (awaitingCloudStatus == null) {
        break missingId;
      }

      id = R.id.awaitingDeviceId;
      TextView awaitingDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (awaitingDeviceId == null) {
        break missingId;
      }

      id = R.id.awaitingDiagnostic;
      TextView awaitingDiagnostic = ViewBindings.findChildViewById(rootView, id);
      if (awaitingDiagnostic == null) {
        break missingId;
      }

      id = R.id.awaitingLastAttempt;
      TextView awaitingLastAttempt = ViewBindings.findChildViewById(rootView, id);
      if (awaitingLastAttempt == null) {
        break missingId;
      }

      return new OverlayAwaitingActivationBinding((LinearLayout) rootView,
          awaitingActivationOverlay, awaitingBrand, awaitingBtnManual, awaitingBtnRetry,
          awaitingCloudStatus, awaitingDeviceId, awaitingDiagnostic, awaitingLastAttempt);
    }
    // Runs only after a break, when id is the id of the first missing child; getResourceName gives
    // a readable form such as package:id/entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
