/*
 * Binds the fragment_guide_overlay layout, whose root must be a FrameLayout, to seven public view
 * fields: two RecyclerViews, a LinearLayout, three TextViews, and the root itself as guideRoot.
 * inflate builds the tree and hands it to bind. bind fails on the first missing id and otherwise
 * fills every field in one constructor call.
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

public final class FragmentGuideOverlayBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView guideChannelsList;

  @NonNull
  public final TextView guideHint;

  @NonNull
  public final LinearLayout guidePanel;

  @NonNull
  public final RecyclerView guideProgramsList;

  @NonNull
  public final TextView guideRecButton;

  /**
   * Refers to the same object as the private rootView returned by getRoot, so both references act
   * on one view.
   */
  @NonNull
  public final FrameLayout guideRoot;

  @NonNull
  public final TextView guideTitleNow;

  private FragmentGuideOverlayBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView guideChannelsList, @NonNull TextView guideHint,
      @NonNull LinearLayout guidePanel, @NonNull RecyclerView guideProgramsList,
      @NonNull TextView guideRecButton, @NonNull FrameLayout guideRoot,
      @NonNull TextView guideTitleNow) {
    this.rootView = rootView;
    this.guideChannelsList = guideChannelsList;
    this.guideHint = guideHint;
    this.guidePanel = guidePanel;
    this.guideProgramsList = guideProgramsList;
    this.guideRecButton = guideRecButton;
    this.guideRoot = guideRoot;
    this.guideTitleNow = guideTitleNow;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGuideOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGuideOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params for the root here; when attachToParent is true, the
    // attach happens through addView and parent must be non-null.
    View root = inflater.inflate(R.layout.fragment_guide_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Ids are looked up in a fixed order, so with guideHint and guideTitleNow both absent, only
   * guideHint is reported.
   */
  @NonNull
  public static FragmentGuideOverlayBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.guideChannelsList;
      // A view of a class other than the declared field type under this id throws
      // ClassCastException here rather than reaching the missing-view error.
      RecyclerView guideChannelsList = ViewBindings.findChildViewById(rootView, id);
      if (guideChannelsList == null) {
        break missingId;
      }

      id = R.id.guideHint;
      TextView guideHint = ViewBindings.findChildViewById(rootView, id);
      if (guideHint == null) {
        break missingId;
      }

      id = R.id.guidePanel;
      LinearLayout guidePanel = ViewBindings.findChildViewById(rootView, id);
      if (guidePanel == null) {
        break missingId;
      }

      id = R.id.guideProgramsList;
      RecyclerView guideProgramsList = ViewBindings.findChildViewById(rootView, id);
      if (guideProgramsList == null) {
        break missingId;
      }

      id = R.id.guideRecButton;
      TextView guideRecButton = ViewBindings.findChildViewById(rootView, id);
      if (guideRecButton == null) {
        break missingId;
      }

      // The root is taken by cast rather than by id, so its own id is never checked. A root that
      // is not a FrameLayout throws ClassCastException here, after the first five lookups have
      // already succeeded.
      FrameLayout guideRoot = (FrameLayout) rootView;

      id = R.id.guideTitleNow;
      TextView guideTitleNow = ViewBindings.findChildViewById(rootView, id);
      if (guideTitleNow == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as guideRoot.
      return new FragmentGuideOverlayBinding((FrameLayout) rootView, guideChannelsList, guideHint,
          guidePanel, guideProgramsList, guideRecButton, guideRoot, guideTitleNow);
    }
    // For example "com.obrivio.tv:id/guideHint" when that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
