/*
 * Binds the fragment_live_quick_menu layout, with a FrameLayout root, to ten named views: a
 * backdrop, a panel, two LinearLayouts named as multiview and record buttons, and six TextViews
 * for the icon, label and state of each. inflate hands the inflated tree to bind. bind checks ids
 * in declaration order and either builds the binding in one constructor call or throws, naming the
 * first absent view.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class FragmentLiveQuickMenuBinding implements ViewBinding {
  /**
   * Private, and exposed through getRoot, which returns it as a FrameLayout instead of the plain
   * View declared by ViewBinding.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed as plain View, so any view class under this id passes the lookup; only its presence is
   * checked.
   */
  @NonNull
  public final View qmBackdrop;

  /**
   * The view under this id must be a LinearLayout or a subclass; any other class throws
   * ClassCastException during bind.
   */
  @NonNull
  public final LinearLayout qmBtnMultiview;

  @NonNull
  public final LinearLayout qmBtnRecord;

  @NonNull
  public final TextView qmMultiviewIcon;

  @NonNull
  public final TextView qmMultiviewLabel;

  @NonNull
  public final TextView qmMultiviewState;

  @NonNull
  public final LinearLayout qmPanel;

  @NonNull
  public final TextView qmRecordIcon;

  @NonNull
  public final TextView qmRecordLabel;

  @NonNull
  public final TextView qmRecordState;

  private FragmentLiveQuickMenuBinding(@NonNull FrameLayout rootView, @NonNull View qmBackdrop,
      @NonNull LinearLayout qmBtnMultiview, @NonNull LinearLayout qmBtnRecord,
      @NonNull TextView qmMultiviewIcon, @NonNull TextView qmMultiviewLabel,
      @NonNull TextView qmMultiviewState, @NonNull LinearLayout qmPanel,
      @NonNull TextView qmRecordIcon, @NonNull TextView qmRecordLabel,
      @NonNull TextView qmRecordState) {
    this.rootView = rootView;
    this.qmBackdrop = qmBackdrop;
    this.qmBtnMultiview = qmBtnMultiview;
    this.qmBtnRecord = qmBtnRecord;
    this.qmMultiviewIcon = qmMultiviewIcon;
    this.qmMultiviewLabel = qmMultiviewLabel;
    this.qmMultiviewState = qmMultiviewState;
    this.qmPanel = qmPanel;
    this.qmRecordIcon = qmRecordIcon;
    this.qmRecordLabel = qmRecordLabel;
    this.qmRecordState = qmRecordState;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLiveQuickMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root has no layout params from a container and stays detached until the
    // caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLiveQuickMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only to build layout params for the root; attaching is done by addView below
    // and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_live_quick_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // If a view is missing, bind throws after the root may already have been added to parent.
    return bind(root);
  }

  /**
   * rootView must be a FrameLayout, or the cast before the constructor call throws
   * ClassCastException. With qmBtnRecord and qmRecordState both absent, only qmBtnRecord is
   * reported, because it is checked first.
   */
  @NonNull
  public static FragmentLiveQuickMenuBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.qmBackdrop;
      // Since the target type is View, this lookup can fail only by returning null, never by a
      // class mismatch.
      View qmBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (qmBackdrop == null) {
        break missingId;
      }

      id = R.id.qmBtnMultiview;
      LinearLayout qmBtnMultiview = ViewBindings.findChildViewById(rootView, id);
      if (qmBtnMultiview == null) {
        break missingId;
      }

      id = R.id.qmBtnRecord;
      LinearLayout qmBtnRecord = ViewBindings.findChildViewById(rootView, id);
      if (qmBtnRecord == null) {
        break missingId;
      }

      id = R.id.qmMultiviewIcon;
      TextView qmMultiviewIcon = ViewBindings.findChildViewById(rootView, id);
      if (qmMultiviewIcon == null) {
        break missingId;
      }

      id = R.id.qmMultiviewLabel;
      TextView qmMultiviewLabel = ViewBindings.findChildViewById(rootView, id);
      if (qmMultiviewLabel == null) {
        break missingId;
      }

      id = R.id.qmMultiviewState;
      TextView qmMultiviewState = ViewBindings.findChildViewById(rootView, id);
      if (qmMultiviewState == null) {
        break missingId;
      }

      id = R.id.qmPanel;
      LinearLayout qmPanel = ViewBindings.findChildViewById(rootView, id);
      if (qmPanel == null) {
        break missingId;
      }

      id = R.id.qmRecordIcon;
      TextView qmRecordIcon = ViewBindings.findChildViewById(rootView, id);
      if (qmRecordIcon == null) {
        break missingId;
      }

      id = R.id.qmRecordLabel;
      TextView qmRecordLabel = ViewBindings.findChildViewById(rootView, id);
      if (qmRecordLabel == null) {
        break missingId;
      }

      id = R.id.qmRecordState;
      TextView qmRecordState = ViewBindings.findChildViewById(rootView, id);
      if (qmRecordState == null) {
        break missingId;
      }

      // Reached only after all ten lookups found their views; the root is matched by class alone,
      // not by id.
      return new FragmentLiveQuickMenuBinding((FrameLayout) rootView, qmBackdrop, qmBtnMultiview,
          qmBtnRecord, qmMultiviewIcon, qmMultiviewLabel, qmMultiviewState, qmPanel, qmRecordIcon,
          qmRecordLabel, qmRecordState);
    }
    // For example "com.obrivio.tv:id/qmPanel" if the panel is missing. The failure is raised as
    // NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
