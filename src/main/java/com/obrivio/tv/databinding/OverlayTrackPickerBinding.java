/*
 * Inflates or wraps the overlay_track_picker layout and exposes a RecyclerView, a plain View, a
 * LinearLayout, two TextViews and the FrameLayout root. Every inflate path ends in bind, the sole
 * caller of the private constructor, so no field of an instance is null. bind finds the children
 * by id in a fixed order, casts the root, and stops with an exception at the first missing child.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class OverlayTrackPickerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView trackList;

  /**
   * Declared as View, so any view class found under this id is accepted without a cast failure.
   */
  @NonNull
  public final View trackPickerBackdrop;

  @NonNull
  public final LinearLayout trackPickerPanel;

  /**
   * Holds the cast root, identical to rootView.
   */
  @NonNull
  public final FrameLayout trackPickerRoot;

  @NonNull
  public final TextView trackTabAudio;

  @NonNull
  public final TextView trackTabSubs;

  private OverlayTrackPickerBinding(@NonNull FrameLayout rootView, @NonNull RecyclerView trackList,
      @NonNull View trackPickerBackdrop, @NonNull LinearLayout trackPickerPanel,
      @NonNull FrameLayout trackPickerRoot, @NonNull TextView trackTabAudio,
      @NonNull TextView trackTabSubs) {
    this.rootView = rootView;
    this.trackList = trackList;
    this.trackPickerBackdrop = trackPickerBackdrop;
    this.trackPickerPanel = trackPickerPanel;
    this.trackPickerRoot = trackPickerRoot;
    this.trackTabAudio = trackTabAudio;
    this.trackTabSubs = trackTabSubs;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayTrackPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayTrackPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters; the view is added afterwards when
    // attachToParent is true, in which case parent must be non-null.
    View root = inflater.inflate(R.layout.overlay_track_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups use ViewBindings.findChildViewById over the root's descendants; a found view whose
   * class differs from the declared type throws ClassCastException at the assignment.
   */
  @NonNull
  public static OverlayTrackPickerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.trackList;
      RecyclerView trackList = ViewBindings.findChildViewById(rootView, id);
      if (trackList == null) {
        break missingId;
      }

      id = R.id.trackPickerBackdrop;
      // Because the target type is View, this lookup can fail only by returning null, never by a
      // type mismatch.
      View trackPickerBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (trackPickerBackdrop == null) {
        break missingId;
      }

      id = R.id.trackPickerPanel;
      LinearLayout trackPickerPanel = ViewBindings.findChildViewById(rootView, id);
      if (trackPickerPanel == null) {
        break missingId;
      }

      // The root cannot be found by the child lookup, so it is cast; a root that is not a
      // FrameLayout throws ClassCastException.
      FrameLayout trackPickerRoot = (FrameLayout) rootView;

      id = R.id.trackTabAudio;
      TextView trackTabAudio = ViewBindings.findChildViewById(rootView, id);
      if (trackTabAudio == null) {
        break missingId;
      }

      id = R.id.trackTabSubs;
      TextView trackTabSubs = ViewBindings.findChildViewById(rootView, id);
      if (trackTabSubs == null) {
        break missingId;
      }

      return new OverlayTrackPickerBinding((FrameLayout) rootView, trackList, trackPickerBackdrop,
          trackPickerPanel, trackPickerRoot, trackTabAudio, trackTabSubs);
    }
    // id names the first lookup that returned null; for example, with only trackTabSubs absent,
    // the message ends in id/trackTabSubs.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
