/*
 * Binds the overlay_zap_info_bar layout to typed fields for its channel name and logo, badge, now
 * and next titles and times, next row and progress bar. inflate builds the tree and hands it to
 * bind, which looks up nine children by ID in a fixed order and then wraps them, with the root, in
 * a new instance. A missing child stops construction with an exception that names it, so a
 * returned binding has every field set.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class OverlayZapInfoBarBinding implements ViewBinding {
  /**
   * Returned by getRoot and identical to zapRoot; both point at the LinearLayout given to bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView zapBadge;

  @NonNull
  public final ImageView zapChLogo;

  @NonNull
  public final TextView zapChName;

  @NonNull
  public final LinearLayout zapNextRow;

  @NonNull
  public final TextView zapNextTime;

  @NonNull
  public final TextView zapNextTitle;

  @NonNull
  public final TextView zapNowTime;

  @NonNull
  public final TextView zapNowTitle;

  @NonNull
  public final ProgressBar zapProgress;

  @NonNull
  public final LinearLayout zapRoot;

  private OverlayZapInfoBarBinding(@NonNull LinearLayout rootView, @NonNull TextView zapBadge,
      @NonNull ImageView zapChLogo, @NonNull TextView zapChName,
      @NonNull LinearLayout zapNextRow, @NonNull TextView zapNextTime,
      @NonNull TextView zapNextTitle, @NonNull TextView zapNowTime, @NonNull TextView zapNowTitle,
      @NonNull ProgressBar zapProgress, @NonNull LinearLayout zapRoot) {
    this.rootView = rootView;
    this.zapBadge = zapBadge;
    this.zapChLogo = zapChLogo;
    this.zapChName = zapChName;
    this.zapNextRow = zapNextRow;
    this.zapNextTime = zapNextTime;
    this.zapNextTitle = zapNextTitle;
    this.zapNowTime = zapNowTime;
    this.zapNowTitle = zapNowTitle;
    this.zapProgress = zapProgress;
    this.zapRoot = zapRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so root layout attributes that need a parent are dropped and the
   * view stays detached.
   */
  @NonNull
  public static OverlayZapInfoBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true, since addView is called on it; the
   * inflater itself never attaches the view.
   */
  @NonNull
  public static OverlayZapInfoBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.overlay_zap_info_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayZapInfoBarBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.zapBadge;
      TextView zapBadge = ViewBindings.findChildViewById(rootView, id);
      if (zapBadge == null) {
        break missingId;
      }

      id = R.id.zapChLogo;
      ImageView zapChLogo = ViewBindings.findChildViewById(rootView, id);
      if (zapChLogo == null) {
        break missingId;
      }

      id = R.id.zapChName;
      TextView zapChName = ViewBindings.findChildViewById(rootView, id);
      if (zapChName == null) {
        break missingId;
      }

      id = R.id.zapNextRow;
      LinearLayout zapNextRow = ViewBindings.findChildViewById(rootView, id);
      if (zapNextRow == null) {
        break missingId;
      }

      id = R.id.zapNextTime;
      TextView zapNextTime = ViewBindings.findChildViewById(rootView, id);
      if (zapNextTime == null) {
        break missingId;
      }

      id = R.id.zapNextTitle;
      TextView zapNextTitle = ViewBindings.findChildViewById(rootView, id);
      if (zapNextTitle == null) {
        break missingId;
      }

      id = R.id.zapNowTime;
      TextView zapNowTime = ViewBindings.findChildViewById(rootView, id);
      if (zapNowTime == null) {
        break missingId;
      }

      id = R.id.zapNowTitle;
      TextView zapNowTitle = ViewBindings.findChildViewById(rootView, id);
      if (zapNowTitle == null) {
        break missingId;
      }

      id = R.id.zapProgress;
      ProgressBar zapProgress = ViewBindings.findChildViewById(rootView, id);
      if (zapProgress == null) {
        break missingId;
      }

      // The root is reused rather than looked up, since the child search does not cover the root;
      // a root that is not a LinearLayout throws ClassCastException here, after all nine lookups
      // succeed.
      LinearLayout zapRoot = (LinearLayout) rootView;

      return new OverlayZapInfoBarBinding((LinearLayout) rootView, zapBadge, zapChLogo, zapChName,
          zapNextRow, zapNextTime, zapNextTitle, zapNowTime, zapNowTitle, zapProgress, zapRoot);
    }
    // Converts the ID left in id by the failing lookup into its resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
