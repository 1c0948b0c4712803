/*
 * Wraps the activity_hudson_premium layout, a root FrameLayout holding a media3 PlayerView
 * together with TextViews, LinearLayouts and FrameLayout hosts. inflate creates the view tree and
 * hands it to bind, which looks up all seventeen child views by id in a fixed order and returns a
 * binding only if each one is found. Callers then reach the views through public final fields that
 * never change after construction.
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
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ActivityHudsonPremiumBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the inflated root to FrameLayout, so a layout whose root is
   * another type fails there with ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed as plain View, so any view class placed under this id is accepted.
   */
  @NonNull
  public final View premBottomScrim;

  @NonNull
  public final LinearLayout premBrand;

  @NonNull
  public final TextView premClock;

  @NonNull
  public final FrameLayout premContentHost;

  @NonNull
  public final FrameLayout premGuideHost;

  @NonNull
  public final TextView premHints;

  @NonNull
  public final LinearLayout premInfo;

  @NonNull
  public final TextView premInfoDesc;

  @NonNull
  public final TextView premInfoKicker;

  @NonNull
  public final TextView premInfoSub;

  @NonNull
  public final LinearLayout premInfoTags;

  @NonNull
  public final TextView premInfoTitle;

  @NonNull
  public final FrameLayout premMiniMenuHost;

  @NonNull
  public final TextView premNotifBanner;

  /**
   * A media3 PlayerView; a different view class under this id makes bind throw ClassCastException.
   */
  @NonNull
  public final PlayerView premPlayer;

  @NonNull
  public final FrameLayout premQmHost;

  @NonNull
  public final TextView premRecIndicator;

  /**
   * Private so instances come only from bind after every lookup has succeeded; the arguments are
   * stored as given.
   */
  private ActivityHudsonPremiumBinding(@NonNull FrameLayout rootView,
      @NonNull View premBottomScrim, @NonNull LinearLayout premBrand, @NonNull TextView premClock,
      @NonNull FrameLayout premContentHost, @NonNull FrameLayout premGuideHost,
      @NonNull TextView premHints, @NonNull LinearLayout premInfo, @NonNull TextView premInfoDesc,
      @NonNull TextView premInfoKicker, @NonNull TextView premInfoSub,
      @NonNull LinearLayout premInfoTags, @NonNull TextView premInfoTitle,
      @NonNull FrameLayout premMiniMenuHost, @NonNull TextView premNotifBanner,
      @NonNull PlayerView premPlayer, @NonNull FrameLayout premQmHost,
      @NonNull TextView premRecIndicator) {
    this.rootView = rootView;
    this.premBottomScrim = premBottomScrim;
    this.premBrand = premBrand;
    this.premClock = premClock;
    this.premContentHost = premContentHost;
    this.premGuideHost = premGuideHost;
    this.premHints = premHints;
    this.premInfo = premInfo;
    this.premInfoDesc = premInfoDesc;
    this.premInfoKicker = premInfoKicker;
    this.premInfoSub = premInfoSub;
    this.premInfoTags = premInfoTags;
    this.premInfoTitle = premInfoTitle;
    this.premMiniMenuHost = premMiniMenuHost;
    this.premNotifBanner = premNotifBanner;
    this.premPlayer = premPlayer;
    this.premQmHost = premQmHost;
    this.premRecIndicator = premRecIndicator;
  }

  /**
   * Narrows the ViewBinding return type from View to FrameLayout so callers need no cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHudsonPremiumBinding inflate(@NonNull LayoutInflater inflater) {
    // Form with no parent, so the root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHudsonPremiumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is forced off so parent only supplies layout params; addView below does the
    // attaching and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_hudson_premium, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHudsonPremiumBinding bind(@NonNull View rootView) {
    int id;
    // Each step records the id before its lookup, so a break leaves id naming the first absent
    // view; e.g. with premBottomScrim and premBrand found but premClock absent, id is
    // R.id.premClock and the later lookups never run.
    missingId: {
      id = R.id.premBottomScrim;
      // findChildViewById returns a type inferred from the assignment, so a view of another class
      // under this id throws ClassCastException instead of yielding null.
      View premBottomScrim = ViewBindings.findChildViewById(rootView, id);
      if (premBottomScrim == null) {
        break missingId;
      }

      id = R.id.premBrand;
      LinearLayout premBrand = ViewBindings.findChildViewById(rootView, id);
      if (premBrand == null) {
        break missingId;
      }

      id = R.id.premClock;
      TextView premClock = ViewBindings.findChildViewById(rootView, id);
      if (premClock == null) {
        break missingId;
      }

      id = R.id.premContentHost;
      FrameLayout premContentHost = ViewBindings.findChildViewById(rootView, id);
      if (premContentHost == null) {
        break missingId;
      }

      id = R.id.premGuideHost;
      FrameLayout premGuideHost = ViewBindings.findChildViewById(rootView, id);
      if (premGuideHost == null) {
        break missingId;
      }

      id = R.id.premHints;
      TextView premHints = ViewBindings.findChildViewById(rootView, id);
      if (premHints == null) {
        break missingId;
      }

      id = R.id.premInfo;
      LinearLayout premInfo = ViewBindings.findChildViewById(rootView, id);
      if (premInfo == null) {
        break missingId;
      }

      id = R.id.premInfoDesc;
      TextView premInfoDesc = ViewBindings.findChildViewById(rootView, id);
      if (premInfoDesc == null) {
        break missingId;
      }

      id = R.id.premInfoKicker;
      TextView premInfoKicker = ViewBindings.findChildViewById(rootView, id);
      if (premInfoKicker == null) {
        break missingId;
      }

      id = R.id.premInfoSub;
      TextView premInfoSub = ViewBindings.findChildViewById(rootView, id);
      if (premInfoSub == null) {
        break missingId;
      }

      id = R.id.premInfoTags;
      LinearLayout premInfoTags = ViewBindings.findChildViewById(rootView, id);
      if (premInfoTags == null) {
        break missingId;
      }

      id = R.id.premInfoTitle;
      TextView premInfoTitle = ViewBindings.findChildViewById(rootView, id);
      if (premInfoTitle == null) {
        break missingId;
      }

      id = R.id.premMiniMenuHost;
      FrameLayout premMiniMenuHost = ViewBindings.findChildViewById(rootView, id);
      if (premMiniMenuHost == null) {
        break missingId;
      }

      id = R.id.premNotifBanner;
      TextView premNotifBanner = ViewBindings.findChildViewById(rootView, id);
      if (premNotifBanner == null) {
        break missingId;
      }

      id = R.id.premPlayer;
      PlayerView premPlayer = ViewBindings.findChildViewById(rootView, id);
      if (premPlayer == null) {
        break missingId;
      }

      id = R.id.premQmHost;
      FrameLayout premQmHost = ViewBindings.findChildViewById(rootView, id);
      if (premQmHost == null) {
        break missingId;
      }

      id = R.id.premRecIndicator;
      TextView premRecIndicator = ViewBindings.findChildViewById(rootView, id);
      if (premRecIndicator == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups returned non-null, so no field of the binding is
      // null.
      return new ActivityHudsonPremiumBinding((FrameLayout) rootView, premBottomScrim, premBrand,
          premClock, premContentHost, premGuideHost, premHints, premInfo, premInfoDesc,
          premInfoKicker, premInfoSub, premInfoTags, premInfoTitle, premMiniMenuHost,
          premNotifBanner, premPlayer, premQmHost, premRecIndicator);
    }
    // getResourceName turns the int id into its package:type/entry name, so the message reads like
    // "Missing required view with ID: com.obrivio.tv:id/premClock"; an id unknown to the resources
    // throws Resources.NotFoundException here instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
