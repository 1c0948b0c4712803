/*
 * Binds the views of the overlay_wp_gif_picker layout (an EditText, a RecyclerView, a ProgressBar,
 * a LinearLayout and three TextViews) to typed final fields. inflate produces the detached root,
 * optionally adds it to a parent and calls bind. bind checks each required child id in turn and
 * passes the views to the private constructor; the first missing id ends binding with an exception
 * naming it. The root FrameLayout is held both as rootView and as wpGifPickerRoot.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class OverlayWpGifPickerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView wpGifPickerClose;

  @NonNull
  public final TextView wpGifPickerEmpty;

  @NonNull
  public final RecyclerView wpGifPickerGrid;

  @NonNull
  public final LinearLayout wpGifPickerPanel;

  @NonNull
  public final ProgressBar wpGifPickerProgress;

  /**
   * Same object as rootView: bind fills it by casting the root, not by an id lookup.
   */
  @NonNull
  public final FrameLayout wpGifPickerRoot;

  @NonNull
  public final TextView wpGifSearchBtn;

  @NonNull
  public final EditText wpGifSearchInput;

  private OverlayWpGifPickerBinding(@NonNull FrameLayout rootView,
      @NonNull TextView wpGifPickerClose, @NonNull TextView wpGifPickerEmpty,
      @NonNull RecyclerView wpGifPickerGrid, @NonNull LinearLayout wpGifPickerPanel,
      @NonNull ProgressBar wpGifPickerProgress, @NonNull FrameLayout wpGifPickerRoot,
      @NonNull TextView wpGifSearchBtn, @NonNull EditText wpGifSearchInput) {
    this.rootView = rootView;
    this.wpGifPickerClose = wpGifPickerClose;
    this.wpGifPickerEmpty = wpGifPickerEmpty;
    this.wpGifPickerGrid = wpGifPickerGrid;
    this.wpGifPickerPanel = wpGifPickerPanel;
    this.wpGifPickerProgress = wpGifPickerProgress;
    this.wpGifPickerRoot = wpGifPickerRoot;
    this.wpGifSearchBtn = wpGifSearchBtn;
    this.wpGifSearchInput = wpGifSearchInput;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayWpGifPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayWpGifPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; passing false makes inflate return the
    // layout's root, which bind must cast to FrameLayout, and the optional addView attaches it
    // afterwards.
    View root = inflater.inflate(R.layout.overlay_wp_gif_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayWpGifPickerBinding bind(@NonNull View rootView) {
    // Holds the id being looked up so a missing view can be named in the error.
    int id;
    // Any failed lookup breaks out of this block to the error path; only when all succeed is the
    // binding built.
    missingId: {
      id = R.id.wpGifPickerClose;
      // id is assigned before each lookup so the error path can report exactly which view was not
      // found.
      TextView wpGifPickerClose = ViewBindings.findChildViewById(rootView, id);
      if (wpGifPickerClose == null) {
        break missingId;
      }

      id = R.id.wpGifPickerEmpty;
      TextView wpGifPickerEmpty = ViewBindings.findChildViewById(rootView, id);
      if (wpGifPickerEmpty == null) {
        break missingId;
      }

      id = R.id.wpGifPickerGrid;
      RecyclerView wpGifPickerGrid = ViewBindings.findChildViewById(rootView, id);
      if (wpGifPickerGrid == null) {
        break missingId;
      }

      id = R.id.wpGifPickerPanel;
      LinearLayout wpGifPickerPanel = ViewBindings.findChildViewById(rootView, id);
      if (wpGifPickerPanel == null) {
        break missingId;
      }

      id = R.id.wpGifPickerProgress;
      ProgressBar wpGifPickerProgress = ViewBindings.findChildViewById(rootView, id);
      if (wpGifPickerProgress == null) {
        break missingId;
      }

      // The root needs no lookup because it is the view itself; a rootView of another type fails
      // here with ClassCastException.
      FrameLayout wpGifPickerRoot = (FrameLayout) rootView;

      id = R.id.wpGifSearchBtn;
      TextView wpGifSearchBtn = ViewBindings.findChildViewById(rootView, id);
      if (wpGifSearchBtn == null) {
        break missingId;
      }

      id = R.id.wpGifSearchInput;
      EditText wpGifSearchInput = ViewBindings.findChildViewById(rootView, id);
      if (wpGifSearchInput == null) {
        break missingId;
      }

      return new OverlayWpGifPickerBinding((FrameLayout) rootView, wpGifPickerClose, wpGifPickerEmpty,
          wpGifPickerGrid, wpGifPickerPanel, wpGifPickerProgress, wpGifPickerRoot, wpGifSearchBtn,
          wpGifSearchInput);
    }
    // For example, if only wpGifSearchInput is absent, every earlier check passes, id still holds
    // its value, and the message ends in :id/wpGifSearchInput.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
