/*
 * Binds the views of the activity_premium_movie_details layout to typed, final fields so callers
 * never search for them by id. Both inflate overloads end in bind, which looks up each required
 * view under the given root and hands them all to the private constructor in one call. A
 * successful bind therefore yields an object whose fields are all non-null. Any missing id makes
 * bind throw instead of returning a partly filled binding. The root view must be a FrameLayout,
 * because bind casts it for both rootView and premMdRoot.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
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
 * Instances come only from bind, through either inflate overload or a direct call. The fields are
 * final and set once, so a binding stays tied to the view tree it was built from; inflating again
 * needs a new binding.
 */
public final class ActivityPremiumMovieDetailsBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. It refers to the same object as premMdRoot,
   * because bind passes the one cast root view into both parameters.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout premMdActions;

  @NonNull
  public final ImageView premMdArt;

  @NonNull
  public final ImageView premMdBackdrop;

  @NonNull
  public final LinearLayout premMdBadges;

  @NonNull
  public final View premMdBottomScrim;

  @NonNull
  public final TextView premMdBrand;

  @NonNull
  public final LinearLayout premMdBrowseCast;

  @NonNull
  public final TextView premMdBrowseCastTitle;

  @NonNull
  public final View premMdBrowseDim;

  @NonNull
  public final LinearLayout premMdBrowsePanel;

  @NonNull
  public final NestedScrollView premMdBrowseScroll;

  @NonNull
  public final LinearLayout premMdCast;

  @NonNull
  public final TextView premMdCastTitle;

  @NonNull
  public final TextView premMdDetailsMeta;

  @NonNull
  public final TextView premMdDetailsTitle;

  @NonNull
  public final TextView premMdDownHint;

  @NonNull
  public final LinearLayout premMdInfoPanel;

  @NonNull
  public final ImageView premMdLogo;

  @NonNull
  public final ImageView premMdPoster;

  @NonNull
  public final ProgressBar premMdResumeBar;

  /**
   * Not found by id like the other fields. bind fills it with the root view itself, so it is
   * always identical to getRoot().
   */
  @NonNull
  public final FrameLayout premMdRoot;

  @NonNull
  public final View premMdSideScrim;

  @NonNull
  public final LinearLayout premMdSimilar;

  @NonNull
  public final TextView premMdSimilarTitle;

  @NonNull
  public final TextView premMdStatus;

  @NonNull
  public final TextView premMdStory;

  @NonNull
  public final TextView premMdStoryTitle;

  @NonNull
  public final TextView premMdSyn;

  @NonNull
  public final TextView premMdTitle;

  @NonNull
  public final FrameLayout premMdTrailer;

  @NonNull
  public final LinearLayout premMdVariants;

  @NonNull
  public final HorizontalScrollView premMdVariantsScroll;

  /**
   * Private, so a binding can be built only by bind after every lookup has succeeded. The
   * parameter order must match the argument list in bind's return statement exactly; several
   * parameters share a type, so swapping two of the same type would still compile and wire the
   * wrong views.
   */
  private ActivityPremiumMovieDetailsBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout premMdActions, @NonNull ImageView premMdArt,
      @NonNull ImageView premMdBackdrop, @NonNull LinearLayout premMdBadges,
      @NonNull View premMdBottomScrim, @NonNull TextView premMdBrand,
      @NonNull LinearLayout premMdBrowseCast, @NonNull TextView premMdBrowseCastTitle,
      @NonNull View premMdBrowseDim, @NonNull LinearLayout premMdBrowsePanel,
      @NonNull NestedScrollView premMdBrowseScroll, @NonNull LinearLayout premMdCast,
      @NonNull TextView premMdCastTitle, @NonNull TextView premMdDetailsMeta,
      @NonNull TextView premMdDetailsTitle, @NonNull TextView premMdDownHint,
      @NonNull LinearLayout premMdInfoPanel, @NonNull ImageView premMdLogo,
      @NonNull ImageView premMdPoster, @NonNull ProgressBar premMdResumeBar,
      @NonNull FrameLayout premMdRoot, @NonNull View premMdSideScrim,
      @NonNull LinearLayout premMdSimilar, @NonNull TextView premMdSimilarTitle,
      @NonNull TextView premMdStatus, @NonNull TextView premMdStory,
      @NonNull TextView premMdStoryTitle, @NonNull TextView premMdSyn, @NonNull TextView premMdTitle,
      @NonNull FrameLayout premMdTrailer, @NonNull LinearLayout premMdVariants,
      @NonNull HorizontalScrollView premMdVariantsScroll) {
    this.rootView = rootView;
    this.premMdActions = premMdActions;
    this.premMdArt = premMdArt;
    this.premMdBackdrop = premMdBackdrop;
    this.premMdBadges = premMdBadges;
    this.premMdBottomScrim = premMdBottomScrim;
    this.premMdBrand = premMdBrand;
    this.premMdBrowseCast = premMdBrowseCast;
    this.premMdBrowseCastTitle = premMdBrowseCastTitle;
    this.premMdBrowseDim = premMdBrowseDim;
    this.premMdBrowsePanel = premMdBrowsePanel;
    this.premMdBrowseScroll = premMdBrowseScroll;
    this.premMdCast = premMdCast;
    this.premMdCastTitle = premMdCastTitle;
    this.premMdDetailsMeta = premMdDetailsMeta;
    this.premMdDetailsTitle = premMdDetailsTitle;
    this.premMdDownHint = premMdDownHint;
    this.premMdInfoPanel = premMdInfoPanel;
    this.premMdLogo = premMdLogo;
    this.premMdPoster = premMdPoster;
    this.premMdResumeBar = premMdResumeBar;
    this.premMdRoot = premMdRoot;
    this.premMdSideScrim = premMdSideScrim;
    this.premMdSimilar = premMdSimilar;
    this.premMdSimilarTitle = premMdSimilarTitle;
    this.premMdStatus = premMdStatus;
    this.premMdStory = premMdStory;
    this.premMdStoryTitle = premMdStoryTitle;
    this.premMdSyn = premMdSyn;
    this.premMdTitle = premMdTitle;
    this.premMdTrailer = premMdTrailer;
    this.premMdVariants = premMdVariants;
    this.premMdVariantsScroll = premMdVariantsScroll;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the view that was passed to bind, the one a caller would hand to setContentView or
    // attach to a container.
    return rootView;
  }

  @NonNull
  public static ActivityPremiumMovieDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the returned root stands alone until the caller
    // places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPremiumMovieDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false, even when attachToParent is true. inflate therefore
    // returns the layout's own root rather than the parent, and bind can cast that root to
    // FrameLayout. The parent, when given, is still passed so the root's layout parameters can be
    // built for it.
    View root = inflater.inflate(R.layout.activity_premium_movie_details, parent, false);
    // Attaching is done here by hand, after inflation, in place of inflate's own attach flag. If
    // attachToParent is true while parent is null, addView is called on null and throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Any missing view makes bind throw, and that reaches the caller of inflate. With
    // attachToParent true, the root has already been added to the parent by then.
    return bind(root);
  }

  @NonNull
  public static ActivityPremiumMovieDetailsBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one aborts with its id.
    int id;
    // The labeled block lets every failed lookup leave with a single break, skipping the return
    // and landing on the throw below. The id variable still holds the id of the lookup that
    // failed.
    missingId: {
      id = R.id.premMdActions;
      // ViewBindings.findChildViewById searches the views below rootView for the id and returns
      // null when none matches. The result is typed by the variable it is assigned to, so a view
      // of another class under this id would fail with a ClassCastException rather than take the
      // missing-view path.
      LinearLayout premMdActions = ViewBindings.findChildViewById(rootView, id);
      if (premMdActions == null) {
        // Lookups run in the order written, so only the first absent view is reported. For
        // example, if both premMdArt and premMdTitle are missing, the message names premMdArt
        // alone.
        break missingId;
      }

      id = R.id.premMdArt;
      ImageView premMdArt = ViewBindings.findChildViewById(rootView, id);
      if (premMdArt == null) {
        break missingId;
      }

      id = R.id.premMdBackdrop;
      ImageView premMdBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (premMdBackdrop == null) {
        break missingId;
      }

      id = R.id.premMdBadges;
      LinearLayout premMdBadges = ViewBindings.findChildViewById(rootView, id);
      if (premMdBadges == null) {
        break missingId;
      }

      id = R.id.premMdBottomScrim;
      View premMdBottomScrim = ViewBindings.findChildViewById(rootView, id);
      if (premMdBottomScrim == null) {
        break missingId;
      }

      id = R.id.premMdBrand;
      TextView premMdBrand = ViewBindings.findChildViewById(rootView, id);
      if (premMdBrand == null) {
        break missingId;
      }

      id = R.id.premMdBrowseCast;
      LinearLayout premMdBrowseCast = ViewBindings.findChildViewById(rootView, id);
      if (premMdBrowseCast == null) {
        break missingId;
      }

      id = R.id.premMdBrowseCastTitle;
      TextView premMdBrowseCastTitle = ViewBindings.findChildViewById(rootView, id);
      if (premMdBrowseCastTitle == null) {
        break missingId;
      }

      id = R.id.premMdBrowseDim;
      View premMdBrowseDim = ViewBindings.findChildViewById(rootView, id);
      if (premMdBrowseDim == null) {
        break missingId;
      }

      id = R.id.premMdBrowsePanel;
      LinearLayout premMdBrowsePanel = ViewBindings.findChildViewById(rootView, id);
      if (premMdBrowsePanel == null) {
        break missingId;
      }

      id = R.id.premMdBrowseScroll;
      NestedScrollView premMdBrowseScroll = ViewBindings.findChildViewById(rootView, id);
      if (premMdBrowseScroll == null) {
        break missingId;
      }

      id = R.id.premMdCast;
      LinearLayout premMdCast = ViewBindings.findChildViewById(rootView, id);
      if (premMdCast == null) {
        break missingId;
      }

      id = R.id.premMdCastTitle;
      TextView premMdCastTitle = ViewBindings.findChildViewById(rootView, id);
      if (premMdCastTitle == null) {
        break missingId;
      }

      id = R.id.premMdDetailsMeta;
      TextView premMdDetailsMeta = ViewBindings.findChildViewById(rootView, id);
      if (premMdDetailsMeta == null) {
        break missingId;
      }

      id = R.id.premMdDetailsTitle;
      TextView premMdDetailsTitle = ViewBindings.findChildViewById(rootView, id);
      if (premMdDetailsTitle == null) {
        break missingId;
      }

      id = R.id.premMdDownHint;
      TextView premMdDownHint = ViewBindings.findChildViewById(rootView, id);
      if (premMdDownHint == null) {
        break missingId;
      }

      id = R.id.premMdInfoPanel;
      LinearLayout premMdInfoPanel = ViewBindings.findChildViewById(rootView, id);
      if (premMdInfoPanel == null) {
        break missingId;
      }

      id = R.id.premMdLogo;
      ImageView premMdLogo = ViewBindings.findChildViewById(rootView, id);
      if (premMdLogo == null) {
        break missingId;
      }

      id = R.id.premMdPoster;
      ImageView premMdPoster = ViewBindings.findChildViewById(rootView, id);
      if (premMdPoster == null) {
        break missingId;
      }

      id = R.id.premMdResumeBar;
      ProgressBar premMdResumeBar = ViewBindings.findChildViewById(rootView, id);
      if (premMdResumeBar == null) {
        break missingId;
      }

      // The root is cast instead of looked up, so id is not updated at this step. A root that is
      // not a FrameLayout throws a ClassCastException here, not the missing-view exception, and
      // the checks that follow never run.
      FrameLayout premMdRoot = (FrameLayout) rootView;

      id = R.id.premMdSideScrim;
      View premMdSideScrim = ViewBindings.findChildViewById(rootView, id);
      if (premMdSideScrim == null) {
        break missingId;
      }

      id = R.id.premMdSimilar;
      LinearLayout premMdSimilar = ViewBindings.findChildViewById(rootView, id);
      if (premMdSimilar == null) {
        break missingId;
      }

      id = R.id.premMdSimilarTitle;
      TextView premMdSimilarTitle = ViewBindings.findChildViewById(rootView, id);
      if (premMdSimilarTitle == null) {
        break missingId;
      }

      id = R.id.premMdStatus;
      TextView premMdStatus = ViewBindings.findChildViewById(rootView, id);
      if (premMdStatus == null) {
        break missingId;
      }

      id = R.id.premMdStory;
      TextView premMdStory = ViewBindings.findChildViewById(rootView, id);
      if (premMdStory == null) {
        break missingId;
      }

      id = R.id.premMdStoryTitle;
      TextView premMdStoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (premMdStoryTitle == null) {
        break missingId;
      }

      id = R.id.premMdSyn;
      TextView premMdSyn = ViewBindings.findChildViewById(rootView, id);
      if (premMdSyn == null) {
        break missingId;
      }

      id = R.id.premMdTitle;
      TextView premMdTitle = ViewBindings.findChildViewById(rootView, id);
      if (premMdTitle == null) {
        break missingId;
      }

      id = R.id.premMdTrailer;
      FrameLayout premMdTrailer = ViewBindings.findChildViewById(rootView, id);
      if (premMdTrailer == null) {
        break missingId;
      }

      id = R.id.premMdVariants;
      LinearLayout premMdVariants = ViewBindings.findChildViewById(rootView, id);
      if (premMdVariants == null) {
        break missingId;
      }

      id = R.id.premMdVariantsScroll;
      HorizontalScrollView premMdVariantsScroll = ViewBindings.findChildViewById(rootView, id);
      if (premMdVariantsScroll == null) {
        break missingId;
      }

      // The same cast root is passed as both the first argument, which becomes rootView, and the
      // premMdRoot argument. The two fields therefore refer to one object.
      return new ActivityPremiumMovieDetailsBinding((FrameLayout) rootView, premMdActions, premMdArt,
          premMdBackdrop, premMdBadges, premMdBottomScrim, premMdBrand, premMdBrowseCast,
          premMdBrowseCastTitle, premMdBrowseDim, premMdBrowsePanel, premMdBrowseScroll, premMdCast,
          premMdCastTitle, premMdDetailsMeta, premMdDetailsTitle, premMdDownHint, premMdInfoPanel,
          premMdLogo, premMdPoster, premMdResumeBar, premMdRoot, premMdSideScrim, premMdSimilar,
          premMdSimilarTitle, premMdStatus, premMdStory, premMdStoryTitle, premMdSyn, premMdTitle,
          premMdTrailer, premMdVariants, premMdVariantsScroll);
    }
    // Reached only through a break, with id holding the failed lookup. getResourceName turns that
    // number into a readable name in the form package:id/entry, for example ending in
    // id/premMdSideScrim when the side scrim view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is thrown as a NullPointerException. A caller that wants to recover from a
    // layout that lacks one of these views has to catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
