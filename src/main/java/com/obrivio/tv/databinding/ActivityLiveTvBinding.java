/*
 * Holds typed references to the views of the live TV screen layout. A caller gets an instance in
 * one of two ways: inflate builds the layout from R.layout.activity_live_tv and passes the new
 * view to bind, or the caller runs bind on a view tree that already exists. bind looks up every
 * required child by id in a fixed order. It then either hands all of them to the private
 * constructor or throws an error naming the first one it could not find, so an instance never
 * holds a null view. The fields are final and set once, so a binding keeps pointing at the same
 * view objects for as long as it is kept.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

/**
 * Instances come only from bind, since the constructor is private and both inflate overloads end
 * in bind.
 */
public final class ActivityLiveTvBinding implements ViewBinding {
  /**
   * The outermost view of the layout, returned by getRoot. bind casts it to ConstraintLayout, so a
   * layout whose root is another type fails there with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView brandTitle;

  @NonNull
  public final Button btnRetry;

  @NonNull
  public final RecyclerView categoryChips;

  @NonNull
  public final RecyclerView categoryList;

  @NonNull
  public final RecyclerView channelList;

  @NonNull
  public final ConstraintLayout contentArea;

  @NonNull
  public final TextView dvrEmpty;

  @NonNull
  public final TextView dvrInProgress;

  @NonNull
  public final CardView dvrPanel;

  @NonNull
  public final RecyclerView dvrRecordingList;

  @NonNull
  public final TextView dvrTitle;

  @NonNull
  public final TextView emptyState;

  @NonNull
  public final TextView errorMessage;

  @NonNull
  public final FrameLayout errorState;

  @NonNull
  public final FrameLayout fullscreenOverlay;

  @NonNull
  public final FrameLayout fullscreenPlayerHost;

  @NonNull
  public final TextView liveCategoryDebug;

  /**
   * A media3 PlayerView taken straight from the layout; the binding only holds the reference and
   * attaches no player to it.
   */
  @NonNull
  public final PlayerView livePreviewPlayer;

  /**
   * Typed only as View, so callers get no widget-specific methods on it without a cast.
   */
  @NonNull
  public final View loadingPulse;

  @NonNull
  public final FrameLayout loadingState;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final TextView previewClock;

  @NonNull
  public final CardView previewContainer;

  @NonNull
  public final LinearLayout previewInfoStrip;

  @NonNull
  public final TextView previewLabel;

  @NonNull
  public final ImageView previewLogo;

  @NonNull
  public final FrameLayout previewPlayerHost;

  @NonNull
  public final TextView recPill;

  @NonNull
  public final LinearLayout rightHeader;

  /**
   * Refers to the same object as rootView: bind fills it by casting the root view itself, not by
   * an id lookup.
   */
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final LinearLayout statusBar;

  @NonNull
  public final TextView statusChannel;

  @NonNull
  public final TextView statusConnection;

  @NonNull
  public final View statusDivider;

  @NonNull
  public final ImageView statusLogo;

  @NonNull
  public final TextView statusProgram;

  @NonNull
  public final TextView statusRecDot;

  @NonNull
  public final TextView statusRecTime;

  @NonNull
  public final TextView statusTimeRange;

  /**
   * Only stores the views bind has already found and does no checks of its own. The parameter
   * order must match the argument order in bind's return statement, since many parameters share a
   * type and a swap would still compile.
   */
  private ActivityLiveTvBinding(@NonNull ConstraintLayout rootView, @NonNull TextView brandTitle,
      @NonNull Button btnRetry, @NonNull RecyclerView categoryChips,
      @NonNull RecyclerView categoryList, @NonNull RecyclerView channelList,
      @NonNull ConstraintLayout contentArea, @NonNull TextView dvrEmpty,
      @NonNull TextView dvrInProgress, @NonNull CardView dvrPanel,
      @NonNull RecyclerView dvrRecordingList, @NonNull TextView dvrTitle,
      @NonNull TextView emptyState, @NonNull TextView errorMessage, @NonNull FrameLayout errorState,
      @NonNull FrameLayout fullscreenOverlay, @NonNull FrameLayout fullscreenPlayerHost,
      @NonNull TextView liveCategoryDebug, @NonNull PlayerView livePreviewPlayer,
      @NonNull View loadingPulse, @NonNull FrameLayout loadingState, @NonNull TextView loadingText,
      @NonNull TextView previewClock, @NonNull CardView previewContainer,
      @NonNull LinearLayout previewInfoStrip, @NonNull TextView previewLabel,
      @NonNull ImageView previewLogo, @NonNull FrameLayout previewPlayerHost,
      @NonNull TextView recPill, @NonNull LinearLayout rightHeader, @NonNull ConstraintLayout root,
      @NonNull LinearLayout statusBar, @NonNull TextView statusChannel,
      @NonNull TextView statusConnection, @NonNull View statusDivider,
      @NonNull ImageView statusLogo, @NonNull TextView statusProgram,
      @NonNull TextView statusRecDot, @NonNull TextView statusRecTime,
      @NonNull TextView statusTimeRange) {
    // Each parameter goes to the field of the same name; no view is wrapped or replaced.
    this.rootView = rootView;
    this.brandTitle = brandTitle;
    this.btnRetry = btnRetry;
    this.categoryChips = categoryChips;
    this.categoryList = categoryList;
    this.channelList = channelList;
    this.contentArea = contentArea;
    this.dvrEmpty = dvrEmpty;
    this.dvrInProgress = dvrInProgress;
    this.dvrPanel = dvrPanel;
    this.dvrRecordingList = dvrRecordingList;
    this.dvrTitle = dvrTitle;
    this.emptyState = emptyState;
    this.errorMessage = errorMessage;
    this.errorState = errorState;
    this.fullscreenOverlay = fullscreenOverlay;
    this.fullscreenPlayerHost = fullscreenPlayerHost;
    this.liveCategoryDebug = liveCategoryDebug;
    this.livePreviewPlayer = livePreviewPlayer;
    this.loadingPulse = loadingPulse;
    this.loadingState = loadingState;
    this.loadingText = loadingText;
    this.previewClock = previewClock;
    this.previewContainer = previewContainer;
    this.previewInfoStrip = previewInfoStrip;
    this.previewLabel = previewLabel;
    this.previewLogo = previewLogo;
    this.previewPlayerHost = previewPlayerHost;
    this.recPill = recPill;
    this.rightHeader = rightHeader;
    this.root = root;
    this.statusBar = statusBar;
    this.statusChannel = statusChannel;
    this.statusConnection = statusConnection;
    this.statusDivider = statusDivider;
    this.statusLogo = statusLogo;
    this.statusProgram = statusProgram;
    this.statusRecDot = statusRecDot;
    this.statusRecTime = statusRecTime;
    this.statusTimeRange = statusTimeRange;
  }

  /**
   * Returns the same object the root field holds.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root view gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static ActivityLiveTvBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; with true and a null parent, the addView
   * call below throws NullPointerException.
   */
  @NonNull
  public static ActivityLiveTvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes the parent so the inflater can build layout params for it, but always with attach set
    // to false. Adding the view is left to the step below, and the returned view is the layout
    // root itself rather than the parent.
    View root = inflater.inflate(R.layout.activity_live_tv, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate overloads end here, so a layout missing a required view fails the same way as a
    // direct bind call.
    return bind(root);
  }

  /**
   * Works on any view tree whose root is a ConstraintLayout and that holds every required id.
   * Lookups run in field order and the first miss stops the search, so when several views are
   * absent only the earliest in this order is reported.
   */
  @NonNull
  public static ActivityLiveTvBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // For example, if brandTitle through previewLabel are all found but previewLogo is not, id is
    // R.id.previewLogo at the break and the message below names that view; views later in the list
    // are never searched.
    missingId: {
      id = R.id.brandTitle;
      // findChildViewById returns null rather than throwing when no view with the id is found,
      // which is what lets each check fall through to the label.
      TextView brandTitle = ViewBindings.findChildViewById(rootView, id);
      if (brandTitle == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      Button btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.categoryChips;
      RecyclerView categoryChips = ViewBindings.findChildViewById(rootView, id);
      if (categoryChips == null) {
        break missingId;
      }

      id = R.id.categoryList;
      RecyclerView categoryList = ViewBindings.findChildViewById(rootView, id);
      if (categoryList == null) {
        break missingId;
      }

      id = R.id.channelList;
      RecyclerView channelList = ViewBindings.findChildViewById(rootView, id);
      if (channelList == null) {
        break missingId;
      }

      id = R.id.contentArea;
      ConstraintLayout contentArea = ViewBindings.findChildViewById(rootView, id);
      if (contentArea == null) {
        break missingId;
      }

      id = R.id.dvrEmpty;
      TextView dvrEmpty = ViewBindings.findChildViewById(rootView, id);
      if (dvrEmpty == null) {
        break missingId;
      }

      id = R.id.dvrInProgress;
      TextView dvrInProgress = ViewBindings.findChildViewById(rootView, id);
      if (dvrInProgress == null) {
        break missingId;
      }

      id = R.id.dvrPanel;
      CardView dvrPanel = ViewBindings.findChildViewById(rootView, id);
      if (dvrPanel == null) {
        break missingId;
      }

      id = R.id.dvrRecordingList;
      RecyclerView dvrRecordingList = ViewBindings.findChildViewById(rootView, id);
      if (dvrRecordingList == null) {
        break missingId;
      }

      id = R.id.dvrTitle;
      TextView dvrTitle = ViewBindings.findChildViewById(rootView, id);
      if (dvrTitle == null) {
        break missingId;
      }

      id = R.id.emptyState;
      TextView emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.errorMessage;
      TextView errorMessage = ViewBindings.findChildViewById(rootView, id);
      if (errorMessage == null) {
        break missingId;
      }

      id = R.id.errorState;
      FrameLayout errorState = ViewBindings.findChildViewById(rootView, id);
      if (errorState == null) {
        break missingId;
      }

      id = R.id.fullscreenOverlay;
      FrameLayout fullscreenOverlay = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenOverlay == null) {
        break missingId;
      }

      id = R.id.fullscreenPlayerHost;
      FrameLayout fullscreenPlayerHost = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenPlayerHost == null) {
        break missingId;
      }

      id = R.id.liveCategoryDebug;
      TextView liveCategoryDebug = ViewBindings.findChildViewById(rootView, id);
      if (liveCategoryDebug == null) {
        break missingId;
      }

      id = R.id.livePreviewPlayer;
      PlayerView livePreviewPlayer = ViewBindings.findChildViewById(rootView, id);
      if (livePreviewPlayer == null) {
        break missingId;
      }

      id = R.id.loadingPulse;
      View loadingPulse = ViewBindings.findChildViewById(rootView, id);
      if (loadingPulse == null) {
        break missingId;
      }

      id = R.id.loadingState;
      FrameLayout loadingState = ViewBindings.findChildViewById(rootView, id);
      if (loadingState == null) {
        break missingId;
      }

      id = R.id.loadingText;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      id = R.id.previewClock;
      TextView previewClock = ViewBindings.findChildViewById(rootView, id);
      if (previewClock == null) {
        break missingId;
      }

      id = R.id.previewContainer;
      CardView previewContainer = ViewBindings.findChildViewById(rootView, id);
      if (previewContainer == null) {
        break missingId;
      }

      id = R.id.previewInfoStrip;
      LinearLayout previewInfoStrip = ViewBindings.findChildViewById(rootView, id);
      if (previewInfoStrip == null) {
        break missingId;
      }

      id = R.id.previewLabel;
      TextView previewLabel = ViewBindings.findChildViewById(rootView, id);
      if (previewLabel == null) {
        break missingId;
      }

      id = R.id.previewLogo;
      ImageView previewLogo = ViewBindings.findChildViewById(rootView, id);
      if (previewLogo == null) {
        break missingId;
      }

      id = R.id.previewPlayerHost;
      FrameLayout previewPlayerHost = ViewBindings.findChildViewById(rootView, id);
      if (previewPlayerHost == null) {
        break missingId;
      }

      id = R.id.recPill;
      TextView recPill = ViewBindings.findChildViewById(rootView, id);
      if (recPill == null) {
        break missingId;
      }

      id = R.id.rightHeader;
      LinearLayout rightHeader = ViewBindings.findChildViewById(rootView, id);
      if (rightHeader == null) {
        break missingId;
      }

      // The root is cast instead of looked up. This cast happens before the status views are
      // checked, so a root of another type throws ClassCastException even if a status view is also
      // missing.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.statusBar;
      LinearLayout statusBar = ViewBindings.findChildViewById(rootView, id);
      if (statusBar == null) {
        break missingId;
      }

      id = R.id.statusChannel;
      TextView statusChannel = ViewBindings.findChildViewById(rootView, id);
      if (statusChannel == null) {
        break missingId;
      }

      id = R.id.statusConnection;
      TextView statusConnection = ViewBindings.findChildViewById(rootView, id);
      if (statusConnection == null) {
        break missingId;
      }

      id = R.id.statusDivider;
      View statusDivider = ViewBindings.findChildViewById(rootView, id);
      if (statusDivider == null) {
        break missingId;
      }

      id = R.id.statusLogo;
      ImageView statusLogo = ViewBindings.findChildViewById(rootView, id);
      if (statusLogo == null) {
        break missingId;
      }

      id = R.id.statusProgram;
      TextView statusProgram = ViewBindings.findChildViewById(rootView, id);
      if (statusProgram == null) {
        break missingId;
      }

      id = R.id.statusRecDot;
      TextView statusRecDot = ViewBindings.findChildViewById(rootView, id);
      if (statusRecDot == null) {
        break missingId;
      }

      id = R.id.statusRecTime;
      TextView statusRecTime = ViewBindings.findChildViewById(rootView, id);
      if (statusRecTime == null) {
        break missingId;
      }

      id = R.id.statusTimeRange;
      TextView statusTimeRange = ViewBindings.findChildViewById(rootView, id);
      if (statusTimeRange == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; rootView is cast again for the rootView field.
      return new ActivityLiveTvBinding((ConstraintLayout) rootView, brandTitle, btnRetry,
          categoryChips, categoryList, channelList, contentArea, dvrEmpty, dvrInProgress, dvrPanel,
          dvrRecordingList, dvrTitle, emptyState, errorMessage, errorState, fullscreenOverlay,
          fullscreenPlayerHost, liveCategoryDebug, livePreviewPlayer, loadingPulse, loadingState,
          loadingText, previewClock, previewContainer, previewInfoStrip, previewLabel, previewLogo,
          previewPlayerHost, recPill, rightHeader, root, statusBar, statusChannel, statusConnection,
          statusDivider, statusLogo, statusProgram, statusRecDot, statusRecTime, statusTimeRange);
    }
    // getResourceName turns the numeric id into its full resource name of the form
    // package:type/entry, so the message names the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // No partial binding is ever returned; the caller gets either every view or this exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
