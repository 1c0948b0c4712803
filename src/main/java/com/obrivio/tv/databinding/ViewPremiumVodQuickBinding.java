/*
 * Binds the six child views of the view_premium_vod_quick layout to typed fields under a
 * FrameLayout root. The inflate overloads create the layout and pass its root to bind, which looks
 * each child up by id and builds the binding only when all are present. The first missing id makes
 * bind throw a NullPointerException that names it.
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

/**
 * Every field is final and set only by the private constructor, so a binding never holds a null
 * view or a view from another layout.
 */
public final class ViewPremiumVodQuickBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout pvqActions;

  @NonNull
  public final ImageView pvqArt;

  @NonNull
  public final LinearLayout pvqCard;

  @NonNull
  public final TextView pvqDesc;

  @NonNull
  public final TextView pvqMeta;

  @NonNull
  public final TextView pvqTitle;

  /**
   * Private and called only from bind, whose argument order must match these parameters;
   * pvqActions and pvqCard share the LinearLayout type, so swapping them would compile unnoticed.
   */
  private ViewPremiumVodQuickBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout pvqActions, @NonNull ImageView pvqArt, @NonNull LinearLayout pvqCard,
      @NonNull TextView pvqDesc, @NonNull TextView pvqMeta, @NonNull TextView pvqTitle) {
    this.rootView = rootView;
    this.pvqActions = pvqActions;
    this.pvqArt = pvqArt;
    this.pvqCard = pvqCard;
    this.pvqDesc = pvqDesc;
    this.pvqMeta = pvqMeta;
    this.pvqTitle = pvqTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPremiumVodQuickBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so no container layout params are applied and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPremiumVodQuickBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here even when attaching, so the parent only supplies layout params; a true
    // attachToParent requires a non-null parent for the addView call.
    View root = inflater.inflate(R.layout.view_premium_vod_quick, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPremiumVodQuickBinding bind(@NonNull View rootView) {
    // Each failed lookup leaves the block with the id of the missing view.
    int id;
    // Lookups follow alphabetical order of id name and stop at the first miss: with pvqCard
    // absent, id still holds R.id.pvqCard on leaving the block, and pvqDesc, pvqMeta and pvqTitle
    // are never looked up.
    missingId: {
      id = R.id.pvqActions;
      LinearLayout pvqActions = ViewBindings.findChildViewById(rootView, id);
      if (pvqActions == null) {
        break missingId;
      }

      id = R.id.pvqArt;
      ImageView pvqArt = ViewBindings.findChildViewById(rootView, id);
      if (pvqArt == null) {
        break missingId;
      }

      id = R.id.pvqCard;
      LinearLayout pvqCard = ViewBindings.findChildViewById(rootView, id);
      if (pvqCard == null) {
        break missingId;
      }

      id = R.id.pvqDesc;
      TextView pvqDesc = ViewBindings.findChildViewById(rootView, id);
      if (pvqDesc == null) {
        break missingId;
      }

      id = R.id.pvqMeta;
      TextView pvqMeta = ViewBindings.findChildViewById(rootView, id);
      if (pvqMeta == null) {
        break missingId;
      }

      id = R.id.pvqTitle;
      TextView pvqTitle = ViewBindings.findChildViewById(rootView, id);
      if (pvqTitle == null) {
        break missingId;
      }

      // The cast requires the root itself to be a FrameLayout; any other root type throws
      // ClassCastException after all six lookups succeed.
      return new ViewPremiumVodQuickBinding((FrameLayout) rootView, pvqActions, pvqArt, pvqCard,
          pvqDesc, pvqMeta, pvqTitle);
    }
    // Turns the numeric id into a full name such as "com.obrivio.tv:id/pvqTitle", so the message
    // names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
