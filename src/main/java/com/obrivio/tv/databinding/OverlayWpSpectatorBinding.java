/*
 * Holds typed references to the views of the overlay_wp_spectator layout so callers can fill in
 * the spectator card without repeated ID lookups. inflate creates the view tree from the layout
 * resource and passes its root to bind, which resolves each required child by ID and then builds
 * the instance through the private constructor. Every field is final and set once, so an instance
 * stays tied to the one view tree it was bound to. A layout that lacks any expected child makes
 * bind throw instead of returning a partly filled binding.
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

public final class OverlayWpSpectatorBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot; it is the same object as wpSpectatorRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout wpSpectatorCard;

  @NonNull
  public final TextView wpSpectatorChatBtn;

  @NonNull
  public final TextView wpSpectatorDuration;

  @NonNull
  public final TextView wpSpectatorElapsed;

  @NonNull
  public final TextView wpSpectatorEpisode;

  @NonNull
  public final TextView wpSpectatorLeaveBtn;

  @NonNull
  public final ImageView wpSpectatorLogo;

  @NonNull
  public final TextView wpSpectatorMeta;

  @NonNull
  public final TextView wpSpectatorOverview;

  @NonNull
  public final ImageView wpSpectatorPoster;

  @NonNull
  public final ProgressBar wpSpectatorProgress;

  @NonNull
  public final TextView wpSpectatorResyncBtn;

  /**
   * Not found by ID but taken from the view passed to bind, so it always equals rootView.
   */
  @NonNull
  public final FrameLayout wpSpectatorRoot;

  @NonNull
  public final TextView wpSpectatorSession;

  @NonNull
  public final TextView wpSpectatorTitle;

  /**
   * Reachable only from bind, which has checked every argument for null before calling it.
   */
  private OverlayWpSpectatorBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout wpSpectatorCard, @NonNull TextView wpSpectatorChatBtn,
      @NonNull TextView wpSpectatorDuration, @NonNull TextView wpSpectatorElapsed,
      @NonNull TextView wpSpectatorEpisode, @NonNull TextView wpSpectatorLeaveBtn,
      @NonNull ImageView wpSpectatorLogo, @NonNull TextView wpSpectatorMeta,
      @NonNull TextView wpSpectatorOverview, @NonNull ImageView wpSpectatorPoster,
      @NonNull ProgressBar wpSpectatorProgress, @NonNull TextView wpSpectatorResyncBtn,
      @NonNull FrameLayout wpSpectatorRoot, @NonNull TextView wpSpectatorSession,
      @NonNull TextView wpSpectatorTitle) {
    this.rootView = rootView;
    this.wpSpectatorCard = wpSpectatorCard;
    this.wpSpectatorChatBtn = wpSpectatorChatBtn;
    this.wpSpectatorDuration = wpSpectatorDuration;
    this.wpSpectatorElapsed = wpSpectatorElapsed;
    this.wpSpectatorEpisode = wpSpectatorEpisode;
    this.wpSpectatorLeaveBtn = wpSpectatorLeaveBtn;
    this.wpSpectatorLogo = wpSpectatorLogo;
    this.wpSpectatorMeta = wpSpectatorMeta;
    this.wpSpectatorOverview = wpSpectatorOverview;
    this.wpSpectatorPoster = wpSpectatorPoster;
    this.wpSpectatorProgress = wpSpectatorProgress;
    this.wpSpectatorResyncBtn = wpSpectatorResyncBtn;
    this.wpSpectatorRoot = wpSpectatorRoot;
    this.wpSpectatorSession = wpSpectatorSession;
    this.wpSpectatorTitle = wpSpectatorTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so layout attributes on the root that need a parent are ignored and
   * the view is left detached; the caller must add getRoot to a container itself.
   */
  @NonNull
  public static OverlayWpSpectatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater gets parent with attach set to false, so parent only supplies the root's layout
   * params; the root is added to parent afterwards only when attachToParent is true, which then
   * requires parent to be non-null.
   */
  @NonNull
  public static OverlayWpSpectatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.overlay_wp_spectator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing child, and ClassCastException if rootView
   * is not a FrameLayout.
   */
  @NonNull
  public static OverlayWpSpectatorBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress so the code after the block can report which view was
    // missing.
    int id;
    // Any break leaves this labelled block and falls through to the error path; only a full run
    // reaches the return. The lookups search the root's descendants, not the root itself.
    missingId: {
      id = R.id.wpSpectatorCard;
      LinearLayout wpSpectatorCard = ViewBindings.findChildViewById(rootView, id);
      if (wpSpectatorCard == null) {
        break missingId;
      }

      id = R.id.wpSpectatorChatBtn;
      TextView wpSpectatorChatBtn = ViewBindings.findChildViewById(rootView, id);
      if (wpSpectatorChatBtn == null) {
        break missingId;
      }

      id = R.id.wpSpectatorDuration;
      TextView wpSpectatorDuration = ViewBindings.findChildViewById(rootView, id);
      if (wpSpectatorDuration == null) {
        break missingId;
      }

      id = R.id.wpSpectatorElapsed;
      TextView wpSpectatorElapsed = ViewBindings.findChildViewById(rootView, id);
      if (wpSpectatorElapsed == null) {
        break missingId;
      }

      id = R.id.wpSpectatorEpisode;
      TextView wpSpectatorEpisode = ViewBindings.findChildViewById(rootView, id);
      if (wpSpectatorEpisode == null) {
        break missingId;
      }

      id = R.id.wpSpectatorLeaveBtn;
      TextView wpSpectatorLeaveBtn = ViewBindings.findChildViewById(rootView, id);
      if (wpSpectatorLeaveBtn == null) {
        break missingId;
      }

      id = R.id.wpSpectatorLogo;
      ImageView wpSpectatorLogo = ViewBindings.findChildViewById(rootView, id);
      if (wpSpectatorLogo == null) {
        break missingId;
      }

      id = R.id.wpSpectatorMeta;
      TextView wpSpectatorMeta = ViewBindings.findChildViewById(rootView, id);
      if (wpSpectatorMeta == null) {
        break missingId;
      }

      id = R.id.wpSpectatorOverview;
      TextView wpSpectatorOverview = ViewBindings.findChildViewById(rootView, id);
      if (wpSpectatorOverview == null) {
        break missingId;
      }

      id = R.id.wpSpectatorPoster;
      ImageView wpSpectatorPoster = ViewBindings.findChildViewById(rootView, id);
      if (wpSpectatorPoster == null) {
        break missingId;
      }

      id = R.id.wpSpectatorProgress;
      ProgressBar wpSpectatorProgress = ViewBindings.findChildViewById(rootView, id);
      if (wpSpectatorProgress == null) {
        break missingId;
      }

      id = R.id.wpSpectatorResyncBtn;
      TextView wpSpectatorResyncBtn = ViewBindings.findChildViewById(rootView, id);
      if (wpSpectatorResyncBtn == null) {
        break missingId;
      }

      // The cast runs before the session and title lookups, so a root of the wrong type fails with
      // ClassCastException even when those children are also missing.
      FrameLayout wpSpectatorRoot = (FrameLayout) rootView;

      id = R.id.wpSpectatorSession;
      TextView wpSpectatorSession = ViewBindings.findChildViewById(rootView, id);
      if (wpSpectatorSession == null) {
        break missingId;
      }

      id = R.id.wpSpectatorTitle;
      TextView wpSpectatorTitle = ViewBindings.findChildViewById(rootView, id);
      if (wpSpectatorTitle == null) {
        break missingId;
      }

      return new OverlayWpSpectatorBinding((FrameLayout) rootView, wpSpectatorCard,
          wpSpectatorChatBtn, wpSpectatorDuration, wpSpectatorElapsed, wpSpectatorEpisode,
          wpSpectatorLeaveBtn, wpSpectatorLogo, wpSpectatorMeta, wpSpectatorOverview,
          wpSpectatorPoster, wpSpectatorProgress, wpSpectatorResyncBtn, wpSpectatorRoot,
          wpSpectatorSession, wpSpectatorTitle);
    }
    // Reached only after a break; if the chat button lookup failed, getResourceName turns the
    // stored int into a package-qualified name ending in id/wpSpectatorChatBtn.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
