/*
 * Binds the item_dvr_recording layout, whose root is a LinearLayout, to typed fields: eight
 * children found by id and rowRoot, which is the root itself. inflate builds the tree and
 * delegates to bind; bind looks the children up in field order, stops at the first one missing
 * with a NullPointerException naming it, and otherwise passes all of them to the private
 * constructor.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ItemDvrRecordingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView badgeNew;

  @NonNull
  public final TextView badgeState;

  /**
   * bind leaves this ProgressBar's progress and maximum at their inflated values; nothing here
   * updates them.
   */
  @NonNull
  public final ProgressBar dvrItemProgress;

  /**
   * findChildViewById searches the whole subtree under the root, so imgThumb and
   * txtChannelFallback are found whether or not they are nested inside dvrThumb.
   */
  @NonNull
  public final FrameLayout dvrThumb;

  @NonNull
  public final ImageView imgThumb;

  /**
   * Same object as rootView, exposed under a second name.
   */
  @NonNull
  public final LinearLayout rowRoot;

  @NonNull
  public final TextView textRecordingMeta;

  @NonNull
  public final TextView textRecordingTitle;

  @NonNull
  public final TextView txtChannelFallback;

  private ItemDvrRecordingBinding(@NonNull LinearLayout rootView, @NonNull TextView badgeNew,
      @NonNull TextView badgeState, @NonNull ProgressBar dvrItemProgress,
      @NonNull FrameLayout dvrThumb, @NonNull ImageView imgThumb, @NonNull LinearLayout rowRoot,
      @NonNull TextView textRecordingMeta, @NonNull TextView textRecordingTitle,
      @NonNull TextView txtChannelFallback) {
    this.rootView = rootView;
    this.badgeNew = badgeNew;
    this.badgeState = badgeState;
    this.dvrItemProgress = dvrItemProgress;
    this.dvrThumb = dvrThumb;
    this.imgThumb = imgThumb;
    this.rowRoot = rowRoot;
    this.textRecordingMeta = textRecordingMeta;
    this.textRecordingTitle = textRecordingTitle;
    this.txtChannelFallback = txtChannelFallback;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDvrRecordingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDvrRecordingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the row's LinearLayout rather than parent, which the cast in bind
    // needs.
    View root = inflater.inflate(R.layout.item_dvr_recording, parent, false);
    // True requires a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A view under one of these ids but of a different class throws ClassCastException rather than
   * the missing-view error.
   */
  @NonNull
  public static ItemDvrRecordingBinding bind(@NonNull View rootView) {
    // Any missing child leaves the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.badgeNew;
      TextView badgeNew = ViewBindings.findChildViewById(rootView, id);
      if (badgeNew == null) {
        break missingId;
      }

      id = R.id.badgeState;
      TextView badgeState = ViewBindings.findChildViewById(rootView, id);
      if (badgeState == null) {
        break missingId;
      }

      id = R.id.dvrItemProgress;
      ProgressBar dvrItemProgress = ViewBindings.findChildViewById(rootView, id);
      if (dvrItemProgress == null) {
        break missingId;
      }

      id = R.id.dvrThumb;
      FrameLayout dvrThumb = ViewBindings.findChildViewById(rootView, id);
      if (dvrThumb == null) {
        break missingId;
      }

      id = R.id.imgThumb;
      ImageView imgThumb = ViewBindings.findChildViewById(rootView, id);
      if (imgThumb == null) {
        break missingId;
      }

      // The root is not searched by findChildViewById, so its own name is bound by cast; no lookup
      // happens, id keeps the imgThumb value, and a root that is not a LinearLayout throws
      // ClassCastException here.
      LinearLayout rowRoot = (LinearLayout) rootView;

      id = R.id.textRecordingMeta;
      TextView textRecordingMeta = ViewBindings.findChildViewById(rootView, id);
      if (textRecordingMeta == null) {
        break missingId;
      }

      id = R.id.textRecordingTitle;
      TextView textRecordingTitle = ViewBindings.findChildViewById(rootView, id);
      if (textRecordingTitle == null) {
        break missingId;
      }

      id = R.id.txtChannelFallback;
      TextView txtChannelFallback = ViewBindings.findChildViewById(rootView, id);
      if (txtChannelFallback == null) {
        break missingId;
      }

      // All eight lookups succeeded; rowRoot and the first argument are the same view.
      return new ItemDvrRecordingBinding((LinearLayout) rootView, badgeNew, badgeState,
          dvrItemProgress, dvrThumb, imgThumb, rowRoot, textRecordingMeta, textRecordingTitle,
          txtChannelFallback);
    }
    // Only reached by a break. The resource name, for example "com.obrivio.tv:id/badgeState",
    // identifies which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
