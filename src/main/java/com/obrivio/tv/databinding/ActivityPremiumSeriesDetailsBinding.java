/*
 * Gives typed access to the views of the series details layout, built either by inflating that
 * layout or from a view tree that already holds it. Both inflate overloads end in bind. bind looks
 * up every required view by id in a fixed order, then either passes them all to the private
 * constructor or throws, naming the first id it could not find. The root FrameLayout is reachable
 * twice, through getRoot and through premSdRoot, and both refer to the view handed to bind. All
 * fields are final, so a binding keeps pointing at the tree it was built from.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

/**
 * Instances exist only through bind, because the constructor is private. A binding never holds a
 * null view reference, since bind throws before construction when any lookup fails.
 */
public final class ActivityPremiumSeriesDetailsBinding implements ViewBinding {
  /**
   * The view given to bind, cast to FrameLayout; getRoot returns it, and it is the same object as
   * premSdRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout premSdActions;

  @NonNull
  public final ImageView premSdBackdrop;

  @NonNull
  public final LinearLayout premSdBadges;

  @NonNull
  public final View premSdBottomScrim;

  @NonNull
  public final TextView premSdBrand;

  @NonNull
  public final View premSdBrowseDim;

  @NonNull
  public final LinearLayout premSdCast;

  @NonNull
  public final TextView premSdCastTitle;

  @NonNull
  public final TextView premSdDetailsMeta;

  @NonNull
  public final TextView premSdDetailsPlot;

  @NonNull
  public final TextView premSdDetailsTitle;

  @NonNull
  public final TextView premSdDownHint;

  @NonNull
  public final ImageView premSdEpArt;

  @NonNull
  public final LinearLayout premSdEpisodePanel;

  @NonNull
  public final NestedScrollView premSdEpisodeScroll;

  @NonNull
  public final LinearLayout premSdEpisodes;

  @NonNull
  public final LinearLayout premSdInfoPanel;

  @NonNull
  public final ImageView premSdLogo;

  @NonNull
  public final LinearLayout premSdMeta;

  @NonNull
  public final TextView premSdMoreHint;

  @NonNull
  public final ProgressBar premSdResumeBar;

  /**
   * Not looked up by id: bind assigns the root view itself here, so this field and getRoot return
   * the same FrameLayout.
   */
  @NonNull
  public final FrameLayout premSdRoot;

  @NonNull
  public final LinearLayout premSdSeasonRow;

  @NonNull
  public final View premSdSideScrim;

  @NonNull
  public final LinearLayout premSdSimilar;

  @NonNull
  public final LinearLayout premSdSimilarPanel;

  @NonNull
  public final TextView premSdSimilarTitle;

  @NonNull
  public final TextView premSdStatus;

  @NonNull
  public final TextView premSdSyn;

  @NonNull
  public final TextView premSdTitle;

  @NonNull
  public final FrameLayout premSdTrailer;

  /**
   * Arguments are taken by position and many share a type, so swapping two TextView or
   * LinearLayout parameters here, or in the call in bind, would still compile yet bind fields to
   * the wrong views. The two lists must stay in the same order.
   */
  private ActivityPremiumSeriesDetailsBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout premSdActions, @NonNull ImageView premSdBackdrop,
      @NonNull LinearLayout premSdBadges, @NonNull View premSdBottomScrim,
      @NonNull TextView premSdBrand, @NonNull View premSdBrowseDim,
      @NonNull LinearLayout premSdCast, @NonNull TextView premSdCastTitle,
      @NonNull TextView premSdDetailsMeta, @NonNull TextView premSdDetailsPlot,
      @NonNull TextView premSdDetailsTitle, @NonNull TextView premSdDownHint,
      @NonNull ImageView premSdEpArt, @NonNull LinearLayout premSdEpisodePanel,
      @NonNull NestedScrollView premSdEpisodeScroll, @NonNull LinearLayout premSdEpisodes,
      @NonNull LinearLayout premSdInfoPanel, @NonNull ImageView premSdLogo,
      @NonNull LinearLayout premSdMeta, @NonNull TextView premSdMoreHint,
      @NonNull ProgressBar premSdResumeBar, @NonNull FrameLayout premSdRoot,
      @NonNull LinearLayout premSdSeasonRow, @NonNull View premSdSideScrim,
      @NonNull LinearLayout premSdSimilar, @NonNull LinearLayout premSdSimilarPanel,
      @NonNull TextView premSdSimilarTitle, @NonNull TextView premSdStatus,
      @NonNull TextView premSdSyn, @NonNull TextView premSdTitle, @NonNull FrameLayout premSdTrailer) {
    this.rootView = rootView;
    this.premSdActions = premSdActions;
    this.premSdBackdrop = premSdBackdrop;
    this.premSdBadges = premSdBadges;
    this.premSdBottomScrim = premSdBottomScrim;
    this.premSdBrand = premSdBrand;
    this.premSdBrowseDim = premSdBrowseDim;
    this.premSdCast = premSdCast;
    this.premSdCastTitle = premSdCastTitle;
    this.premSdDetailsMeta = premSdDetailsMeta;
    this.premSdDetailsPlot = premSdDetailsPlot;
    this.premSdDetailsTitle = premSdDetailsTitle;
    this.premSdDownHint = premSdDownHint;
    this.premSdEpArt = premSdEpArt;
    this.premSdEpisodePanel = premSdEpisodePanel;
    this.premSdEpisodeScroll = premSdEpisodeScroll;
    this.premSdEpisodes = premSdEpisodes;
    this.premSdInfoPanel = premSdInfoPanel;
    this.premSdLogo = premSdLogo;
    this.premSdMeta = premSdMeta;
    this.premSdMoreHint = premSdMoreHint;
    this.premSdResumeBar = premSdResumeBar;
    this.premSdRoot = premSdRoot;
    this.premSdSeasonRow = premSdSeasonRow;
    this.premSdSideScrim = premSdSideScrim;
    this.premSdSimilar = premSdSimilar;
    this.premSdSimilarPanel = premSdSimilarPanel;
    this.premSdSimilarTitle = premSdSimilarTitle;
    this.premSdStatus = premSdStatus;
    this.premSdSyn = premSdSyn;
    this.premSdTitle = premSdTitle;
    this.premSdTrailer = premSdTrailer;
  }

  /**
   * Satisfies ViewBinding. The value is the view passed to bind, so after inflate it is the
   * layout's top-level FrameLayout.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent, LayoutInflater has no parent to build layout params from, so layout
   * parameters declared on the root element in the XML are ignored.
   */
  @NonNull
  public static ActivityPremiumSeriesDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPremiumSeriesDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching is wanted. The parent only supplies layout params,
    // and the inflater returns the layout's own root instead of the parent, which bind needs as
    // its starting view.
    View root = inflater.inflate(R.layout.activity_premium_series_details, parent, false);
    // A non-null parent is required when attachToParent is true. With null, addView is called on
    // null and throws NullPointerException after inflation has already happened.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose children contain all the ids below, not only one produced by inflate.
   * The view must also be a FrameLayout, otherwise the cast further down throws ClassCastException
   * once the lookups before that cast have found their views.
   */
  @NonNull
  public static ActivityPremiumSeriesDetailsBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so when a break leaves the block, the code after it
    // knows which view was absent.
    int id;
    // Labeled block used as a jump target. Any break skips the constructor call and falls through
    // to the throw, while finishing normally returns from inside the block.
    missingId: {
      id = R.id.premSdActions;
      // findChildViewById is generic, so the result is cast to the variable's type at assignment.
      // A view found under this id with another class throws ClassCastException instead of
      // breaking out.
      LinearLayout premSdActions = ViewBindings.findChildViewById(rootView, id);
      if (premSdActions == null) {
        break missingId;
      }

      id = R.id.premSdBackdrop;
      ImageView premSdBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (premSdBackdrop == null) {
        break missingId;
      }

      id = R.id.premSdBadges;
      LinearLayout premSdBadges = ViewBindings.findChildViewById(rootView, id);
      if (premSdBadges == null) {
        break missingId;
      }

      id = R.id.premSdBottomScrim;
      View premSdBottomScrim = ViewBindings.findChildViewById(rootView, id);
      if (premSdBottomScrim == null) {
        break missingId;
      }

      id = R.id.premSdBrand;
      TextView premSdBrand = ViewBindings.findChildViewById(rootView, id);
      if (premSdBrand == null) {
        break missingId;
      }

      id = R.id.premSdBrowseDim;
      View premSdBrowseDim = ViewBindings.findChildViewById(rootView, id);
      if (premSdBrowseDim == null) {
        break missingId;
      }

      id = R.id.premSdCast;
      LinearLayout premSdCast = ViewBindings.findChildViewById(rootView, id);
      if (premSdCast == null) {
        break missingId;
      }

      id = R.id.premSdCastTitle;
      TextView premSdCastTitle = ViewBindings.findChildViewById(rootView, id);
      if (premSdCastTitle == null) {
        break missingId;
      }

      id = R.id.premSdDetailsMeta;
      TextView premSdDetailsMeta = ViewBindings.findChildViewById(rootView, id);
      if (premSdDetailsMeta == null) {
        break missingId;
      }

      id = R.id.premSdDetailsPlot;
      TextView premSdDetailsPlot = ViewBindings.findChildViewById(rootView, id);
      if (premSdDetailsPlot == null) {
        break missingId;
      }

      id = R.id.premSdDetailsTitle;
      TextView premSdDetailsTitle = ViewBindings.findChildViewById(rootView, id);
      if (premSdDetailsTitle == null) {
        break missingId;
      }

      id = R.id.premSdDownHint;
      TextView premSdDownHint = ViewBindings.findChildViewById(rootView, id);
      if (premSdDownHint == null) {
        break missingId;
      }

      id = R.id.premSdEpArt;
      ImageView premSdEpArt = ViewBindings.findChildViewById(rootView, id);
      if (premSdEpArt == null) {
        break missingId;
      }

      id = R.id.premSdEpisodePanel;
      LinearLayout premSdEpisodePanel = ViewBindings.findChildViewById(rootView, id);
      if (premSdEpisodePanel == null) {
        break missingId;
      }

      id = R.id.premSdEpisodeScroll;
      NestedScrollView premSdEpisodeScroll = ViewBindings.findChildViewById(rootView, id);
      if (premSdEpisodeScroll == null) {
        break missingId;
      }

      id = R.id.premSdEpisodes;
      LinearLayout premSdEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (premSdEpisodes == null) {
        break missingId;
      }

      id = R.id.premSdInfoPanel;
      LinearLayout premSdInfoPanel = ViewBindings.findChildViewById(rootView, id);
      if (premSdInfoPanel == null) {
        break missingId;
      }

      id = R.id.premSdLogo;
      ImageView premSdLogo = ViewBindings.findChildViewById(rootView, id);
      if (premSdLogo == null) {
        break missingId;
      }

      id = R.id.premSdMeta;
      LinearLayout premSdMeta = ViewBindings.findChildViewById(rootView, id);
      if (premSdMeta == null) {
        break missingId;
      }

      id = R.id.premSdMoreHint;
      TextView premSdMoreHint = ViewBindings.findChildViewById(rootView, id);
      if (premSdMoreHint == null) {
        break missingId;
      }

      id = R.id.premSdResumeBar;
      ProgressBar premSdResumeBar = ViewBindings.findChildViewById(rootView, id);
      if (premSdResumeBar == null) {
        break missingId;
      }

      // The root serves as this field, so there is no lookup and id is left unchanged. A failure
      // here surfaces as ClassCastException, not as the missing-view message.
      FrameLayout premSdRoot = (FrameLayout) rootView;

      id = R.id.premSdSeasonRow;
      LinearLayout premSdSeasonRow = ViewBindings.findChildViewById(rootView, id);
      if (premSdSeasonRow == null) {
        break missingId;
      }

      id = R.id.premSdSideScrim;
      View premSdSideScrim = ViewBindings.findChildViewById(rootView, id);
      if (premSdSideScrim == null) {
        break missingId;
      }

      id = R.id.premSdSimilar;
      LinearLayout premSdSimilar = ViewBindings.findChildViewById(rootView, id);
      if (premSdSimilar == null) {
        break missingId;
      }

      id = R.id.premSdSimilarPanel;
      LinearLayout premSdSimilarPanel = ViewBindings.findChildViewById(rootView, id);
      if (premSdSimilarPanel == null) {
        break missingId;
      }

      id = R.id.premSdSimilarTitle;
      TextView premSdSimilarTitle = ViewBindings.findChildViewById(rootView, id);
      if (premSdSimilarTitle == null) {
        break missingId;
      }

      id = R.id.premSdStatus;
      TextView premSdStatus = ViewBindings.findChildViewById(rootView, id);
      if (premSdStatus == null) {
        break missingId;
      }

      id = R.id.premSdSyn;
      TextView premSdSyn = ViewBindings.findChildViewById(rootView, id);
      if (premSdSyn == null) {
        break missingId;
      }

      id = R.id.premSdTitle;
      TextView premSdTitle = ViewBindings.findChildViewById(rootView, id);
      if (premSdTitle == null) {
        break missingId;
      }

      id = R.id.premSdTrailer;
      FrameLayout premSdTrailer = ViewBindings.findChildViewById(rootView, id);
      if (premSdTrailer == null) {
        break missingId;
      }

      // Reached only when every lookup returned a view. The cast repeats the one stored in
      // premSdRoot, so both arguments are the same object.
      return new ActivityPremiumSeriesDetailsBinding((FrameLayout) rootView, premSdActions,
          premSdBackdrop, premSdBadges, premSdBottomScrim, premSdBrand, premSdBrowseDim,
          premSdCast, premSdCastTitle, premSdDetailsMeta, premSdDetailsPlot, premSdDetailsTitle,
          premSdDownHint, premSdEpArt, premSdEpisodePanel, premSdEpisodeScroll, premSdEpisodes,
          premSdInfoPanel, premSdLogo, premSdMeta, premSdMoreHint, premSdResumeBar, premSdRoot,
          premSdSeasonRow, premSdSideScrim, premSdSimilar, premSdSimilarPanel, premSdSimilarTitle,
          premSdStatus, premSdSyn, premSdTitle, premSdTrailer);
    }
    // Reached only through a break, when id is the first id not found. The resource name makes the
    // message readable, e.g. "com.obrivio.tv:id/premSdTrailer" instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Checking stops at the first null, so if several views are absent the message names only the
    // earliest one in lookup order, e.g. premSdActions before premSdTrailer.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
