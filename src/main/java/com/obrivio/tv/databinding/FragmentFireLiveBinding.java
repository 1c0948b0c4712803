/*
 * Holds typed references to the sixteen named views of the fragment_fire_live layout, plus its
 * root, which must be a LinearLayout. Both inflate overloads end in bind. bind looks up each id
 * under the root in a fixed order, then either builds the object in one constructor call or
 * throws, naming the first view it could not find. All fields are final and set once, so a binding
 * keeps the views found at bind time even if the tree is later changed.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class FragmentFireLiveBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows the View return type declared by
   * ViewBinding to LinearLayout, so callers need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView fireLiveCategoryTabs;

  @NonNull
  public final RecyclerView fireLiveChannelList;

  @NonNull
  public final TextView fireLiveDescription;

  @NonNull
  public final TextView fireLiveFocusQaOverlay;

  @NonNull
  public final LinearLayout fireLiveHeader;

  @NonNull
  public final FrameLayout fireLiveListsHost;

  @NonNull
  public final LinearLayout fireLiveListsSection;

  @NonNull
  public final LinearLayout fireLiveLoadingOverlay;

  @NonNull
  public final TextView fireLiveLoadingText;

  @NonNull
  public final TextView fireLiveNowNext;

  /**
   * The view under this id must be a media3 PlayerView or a subclass of it; a view of another
   * class makes bind throw ClassCastException rather than the missing-view error.
   */
  @NonNull
  public final PlayerView fireLivePlayerView;

  @NonNull
  public final FrameLayout fireLivePreview;

  @NonNull
  public final LinearLayout fireLivePreviewSection;

  @NonNull
  public final ProgressBar fireLiveProgress;

  @NonNull
  public final TextView fireLiveRecIndicator;

  @NonNull
  public final TextView fireLiveTransportHud;

  /**
   * Private, so bind is the only way to build an instance, and it calls this only after every
   * lookup returned a non-null view.
   */
  private FragmentFireLiveBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView fireLiveCategoryTabs, @NonNull RecyclerView fireLiveChannelList,
      @NonNull TextView fireLiveDescription, @NonNull TextView fireLiveFocusQaOverlay,
      @NonNull LinearLayout fireLiveHeader, @NonNull FrameLayout fireLiveListsHost,
      @NonNull LinearLayout fireLiveListsSection, @NonNull LinearLayout fireLiveLoadingOverlay,
      @NonNull TextView fireLiveLoadingText, @NonNull TextView fireLiveNowNext,
      @NonNull PlayerView fireLivePlayerView, @NonNull FrameLayout fireLivePreview,
      @NonNull LinearLayout fireLivePreviewSection, @NonNull ProgressBar fireLiveProgress,
      @NonNull TextView fireLiveRecIndicator, @NonNull TextView fireLiveTransportHud) {
    this.rootView = rootView;
    this.fireLiveCategoryTabs = fireLiveCategoryTabs;
    this.fireLiveChannelList = fireLiveChannelList;
    this.fireLiveDescription = fireLiveDescription;
    this.fireLiveFocusQaOverlay = fireLiveFocusQaOverlay;
    this.fireLiveHeader = fireLiveHeader;
    this.fireLiveListsHost = fireLiveListsHost;
    this.fireLiveListsSection = fireLiveListsSection;
    this.fireLiveLoadingOverlay = fireLiveLoadingOverlay;
    this.fireLiveLoadingText = fireLiveLoadingText;
    this.fireLiveNowNext = fireLiveNowNext;
    this.fireLivePlayerView = fireLivePlayerView;
    this.fireLivePreview = fireLivePreview;
    this.fireLivePreviewSection = fireLivePreviewSection;
    this.fireLiveProgress = fireLiveProgress;
    this.fireLiveRecIndicator = fireLiveRecIndicator;
    this.fireLiveTransportHud = fireLiveTransportHud;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is attached
   * nowhere; the caller must add getRoot() to a parent itself.
   */
  @NonNull
  public static FragmentFireLiveBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFireLiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false still lets the inflater build layout params for the
    // root from parent, while the actual attach is left to addView below; when attachToParent is
    // true, parent must be non-null.
    View root = inflater.inflate(R.layout.fragment_fire_live, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // When attachToParent is true and a view is missing, bind throws after the root has already
    // been added to parent.
    return bind(root);
  }

  /**
   * Works on any inflated tree, not only one produced by inflate. rootView must be a LinearLayout
   * or the final cast throws ClassCastException. Ids are checked in declaration order, so if
   * fireLiveHeader and fireLiveProgress are both absent, only fireLiveHeader is reported.
   */
  @NonNull
  public static FragmentFireLiveBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each step stores its id before the lookup, so after a break, id still names the view that
    // was not found, and the code after the block can report it.
    missingId: {
      id = R.id.fireLiveCategoryTabs;
      // The lookup is generic and yields the type of the variable it is assigned to; a view of a
      // different class under this id throws ClassCastException here instead of breaking out of
      // the block.
      RecyclerView fireLiveCategoryTabs = ViewBindings.findChildViewById(rootView, id);
      if (fireLiveCategoryTabs == null) {
        break missingId;
      }

      id = R.id.fireLiveChannelList;
      RecyclerView fireLiveChannelList = ViewBindings.findChildViewById(rootView, id);
      if (fireLiveChannelList == null) {
        break missingId;
      }

      id = R.id.fireLiveDescription;
      TextView fireLiveDescription = ViewBindings.findChildViewById(rootView, id);
      if (fireLiveDescription == null) {
        break missingId;
      }

      id = R.id.fireLiveFocusQaOverlay;
      TextView fireLiveFocusQaOverlay = ViewBindings.findChildViewById(rootView, id);
      if (fireLiveFocusQaOverlay == null) {
        break missingId;
      }

      id = R.id.fireLiveHeader;
      LinearLayout fireLiveHeader = ViewBindings.findChildViewById(rootView, id);
      if (fireLiveHeader == null) {
        break missingId;
      }

      id = R.id.fireLiveListsHost;
      FrameLayout fireLiveListsHost = ViewBindings.findChildViewById(rootView, id);
      if (fireLiveListsHost == null) {
        break missingId;
      }

      id = R.id.fireLiveListsSection;
      LinearLayout fireLiveListsSection = ViewBindings.findChildViewById(rootView, id);
      if (fireLiveListsSection == null) {
        break missingId;
      }

      id = R.id.fireLiveLoadingOverlay;
      LinearLayout fireLiveLoadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (fireLiveLoadingOverlay == null) {
        break missingId;
      }

      id = R.id.fireLiveLoadingText;
      TextView fireLiveLoadingText = ViewBindings.findChildViewById(rootView, id);
      if (fireLiveLoadingText == null) {
        break missingId;
      }

      id = R.id.fireLiveNowNext;
      TextView fireLiveNowNext = ViewBindings.findChildViewById(rootView, id);
      if (fireLiveNowNext == null) {
        break missingId;
      }

      id = R.id.fireLivePlayerView;
      PlayerView fireLivePlayerView = ViewBindings.findChildViewById(rootView, id);
      if (fireLivePlayerView == null) {
        break missingId;
      }

      id = R.id.fireLivePreview;
      FrameLayout fireLivePreview = ViewBindings.findChildViewById(rootView, id);
      if (fireLivePreview == null) {
        break missingId;
      }

      id = R.id.fireLivePreviewSection;
      LinearLayout fireLivePreviewSection = ViewBindings.findChildViewById(rootView, id);
      if (fireLivePreviewSection == null) {
        break missingId;
      }

      id = R.id.fireLiveProgress;
      ProgressBar fireLiveProgress = ViewBindings.findChildViewById(rootView, id);
      if (fireLiveProgress == null) {
        break missingId;
      }

      id = R.id.fireLiveRecIndicator;
      TextView fireLiveRecIndicator = ViewBindings.findChildViewById(rootView, id);
      if (fireLiveRecIndicator == null) {
        break missingId;
      }

      id = R.id.fireLiveTransportHud;
      TextView fireLiveTransportHud = ViewBindings.findChildViewById(rootView, id);
      if (fireLiveTransportHud == null) {
        break missingId;
      }

      // Reached only after all sixteen lookups succeeded. The root's own id is never checked; only
      // its class matters for this cast.
      return new FragmentFireLiveBinding((LinearLayout) rootView, fireLiveCategoryTabs,
          fireLiveChannelList, fireLiveDescription, fireLiveFocusQaOverlay, fireLiveHeader,
          fireLiveListsHost, fireLiveListsSection, fireLiveLoadingOverlay, fireLiveLoadingText,
          fireLiveNowNext, fireLivePlayerView, fireLivePreview, fireLivePreviewSection,
          fireLiveProgress, fireLiveRecIndicator, fireLiveTransportHud);
    }
    // getResourceName yields package:type/entry, for example "com.obrivio.tv:id/fireLiveProgress".
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view is named, so a layout missing several views fails one name at a
    // time as each is restored.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
