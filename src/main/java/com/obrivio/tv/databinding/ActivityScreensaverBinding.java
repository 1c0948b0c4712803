/*
 * Gives the screensaver screen typed access to its clock, clock panel, hint, title, weather text
 * and two image views, with a FrameLayout root. bind resolves all seven children by id in a fixed
 * order and constructs the immutable holder only when every one exists. The first missing view
 * ends the call with an exception that names it. No public field aliases the root, which is
 * reachable only through getRoot.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ActivityScreensaverBinding implements ViewBinding {
  /**
   * Held privately with no public alias, so getRoot is the only way to reach the layout's root.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView screensaverClock;

  @NonNull
  public final LinearLayout screensaverClockPanel;

  @NonNull
  public final TextView screensaverHint;

  /**
   * The holder carries two image views, and bind requires both, so removing either from the layout
   * makes bind throw.
   */
  @NonNull
  public final ImageView screensaverImageA;

  @NonNull
  public final ImageView screensaverImageB;

  @NonNull
  public final TextView screensaverTitle;

  @NonNull
  public final TextView screensaverWeather;

  private ActivityScreensaverBinding(@NonNull FrameLayout rootView,
      @NonNull TextView screensaverClock, @NonNull LinearLayout screensaverClockPanel,
      @NonNull TextView screensaverHint, @NonNull ImageView screensaverImageA,
      @NonNull ImageView screensaverImageB, @NonNull TextView screensaverTitle,
      @NonNull TextView screensaverWeather) {
    this.rootView = rootView;
    this.screensaverClock = screensaverClock;
    this.screensaverClockPanel = screensaverClockPanel;
    this.screensaverHint = screensaverHint;
    this.screensaverImageA = screensaverImageA;
    this.screensaverImageB = screensaverImageB;
    this.screensaverTitle = screensaverTitle;
    this.screensaverWeather = screensaverWeather;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScreensaverBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScreensaverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to the inflater; it only gates the addView below, so a true
    // flag requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_screensaver, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScreensaverBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the failure message can name the missing view.
    int id;
    missingId: {
      // For example, if the clock, clock panel and hint resolve but screensaverImageA does not,
      // control breaks out with id equal to R.id.screensaverImageA. The B image, title and weather
      // lookups then never run.
      id = R.id.screensaverClock;
      TextView screensaverClock = ViewBindings.findChildViewById(rootView, id);
      if (screensaverClock == null) {
        break missingId;
      }

      id = R.id.screensaverClockPanel;
      LinearLayout screensaverClockPanel = ViewBindings.findChildViewById(rootView, id);
      if (screensaverClockPanel == null) {
        break missingId;
      }

      id = R.id.screensaverHint;
      TextView screensaverHint = ViewBindings.findChildViewById(rootView, id);
      if (screensaverHint == null) {
        break missingId;
      }

      id = R.id.screensaverImageA;
      ImageView screensaverImageA = ViewBindings.findChildViewById(rootView, id);
      if (screensaverImageA == null) {
        break missingId;
      }

      id = R.id.screensaverImageB;
      ImageView screensaverImageB = ViewBindings.findChildViewById(rootView, id);
      if (screensaverImageB == null) {
        break missingId;
      }

      id = R.id.screensaverTitle;
      TextView screensaverTitle = ViewBindings.findChildViewById(rootView, id);
      if (screensaverTitle == null) {
        break missingId;
      }

      id = R.id.screensaverWeather;
      TextView screensaverWeather = ViewBindings.findChildViewById(rootView, id);
      if (screensaverWeather == null) {
        break missingId;
      }

      // The root is cast only here; a root that is not a FrameLayout throws ClassCastException
      // after every child lookup has passed.
      return new ActivityScreensaverBinding((FrameLayout) rootView, screensaverClock,
          screensaverClockPanel, screensaverHint, screensaverImageA, screensaverImageB,
          screensaverTitle, screensaverWeather);
    }
    // getResourceName maps the failing id to a package:id/name string, so the message shows the
    // view's name rather than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
