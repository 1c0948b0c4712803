/*
 * Wraps the inflated profile-picker layout in an object whose public final fields hold 24 child
 * views plus the root, so callers reach each view without doing their own lookups. Instances come
 * from inflate, which inflates the layout resource and hands the tree to bind, or from bind
 * directly for a tree inflated elsewhere. bind looks up each required view by resource ID in a
 * fixed order and stops at the first one that is absent, turning it into a NullPointerException
 * that names that ID. The constructor is private, so every instance leaves bind with all fields
 * set to non-null views.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ActivityProfilePickerBinding implements ViewBinding {
  /**
   * Top of the bound tree, kept private and exposed through getRoot; it is the same object as
   * profilePickerRoot, because bind passes the one root view into both slots.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView bgImageA;

  @NonNull
  public final ImageView bgImageB;

  @NonNull
  public final View bgScrim;

  /**
   * A ConstraintLayout Guideline only positions other views and draws nothing, yet it is required
   * like the visible views, so a layout without it also fails bind.
   */
  @NonNull
  public final Guideline leftGuide;

  @NonNull
  public final LinearLayout leftPanel;

  @NonNull
  public final View leftScrim;

  @NonNull
  public final TextView pickerAddWatchLaterHint;

  @NonNull
  public final ImageView pickerBackdropLogo;

  @NonNull
  public final TextView pickerBackdropTitle;

  @NonNull
  public final TextView pickerBackdropType;

  @NonNull
  public final TextView pickerClock;

  @NonNull
  public final TextView pickerColumnPinHint;

  @NonNull
  public final ImageView pickerFeaturedBackdropView;

  /**
   * Media3 PlayerView; bind only locates it and sets no player on it.
   */
  @NonNull
  public final PlayerView pickerFeaturedTrailerView;

  @NonNull
  public final TextView pickerHeaderWordmark;

  @NonNull
  public final TextView pickerHint;

  @NonNull
  public final TextView pickerHintTop;

  @NonNull
  public final LinearLayout pickerMeta;

  @NonNull
  public final TextView pickerMetaLabel;

  @NonNull
  public final TextView pickerSub;

  @NonNull
  public final TextView pickerTitle;

  @NonNull
  public final TextView pickerWatchLaterBtn;

  @NonNull
  public final LinearLayout profileContainer;

  /**
   * Not found by ID lookup but taken from the root itself, since findChildViewById searches only
   * below the root.
   */
  @NonNull
  public final ConstraintLayout profilePickerRoot;

  @NonNull
  public final View rightEdgeScrim;

  /**
   * Private, so only bind can call it, after every argument has passed its null check; the values
   * are stored without further checks.
   */
  private ActivityProfilePickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView bgImageA, @NonNull ImageView bgImageB, @NonNull View bgScrim,
      @NonNull Guideline leftGuide, @NonNull LinearLayout leftPanel, @NonNull View leftScrim,
      @NonNull TextView pickerAddWatchLaterHint, @NonNull ImageView pickerBackdropLogo,
      @NonNull TextView pickerBackdropTitle, @NonNull TextView pickerBackdropType,
      @NonNull TextView pickerClock, @NonNull TextView pickerColumnPinHint,
      @NonNull ImageView pickerFeaturedBackdropView,
      @NonNull PlayerView pickerFeaturedTrailerView, @NonNull TextView pickerHeaderWordmark,
      @NonNull TextView pickerHint, @NonNull TextView pickerHintTop, @NonNull LinearLayout pickerMeta,
      @NonNull TextView pickerMetaLabel, @NonNull TextView pickerSub, @NonNull TextView pickerTitle,
      @NonNull TextView pickerWatchLaterBtn, @NonNull LinearLayout profileContainer,
      @NonNull ConstraintLayout profilePickerRoot, @NonNull View rightEdgeScrim) {
    this.rootView = rootView;
    this.bgImageA = bgImageA;
    this.bgImageB = bgImageB;
    this.bgScrim = bgScrim;
    this.leftGuide = leftGuide;
    this.leftPanel = leftPanel;
    this.leftScrim = leftScrim;
    this.pickerAddWatchLaterHint = pickerAddWatchLaterHint;
    this.pickerBackdropLogo = pickerBackdropLogo;
    this.pickerBackdropTitle = pickerBackdropTitle;
    this.pickerBackdropType = pickerBackdropType;
    this.pickerClock = pickerClock;
    this.pickerColumnPinHint = pickerColumnPinHint;
    this.pickerFeaturedBackdropView = pickerFeaturedBackdropView;
    this.pickerFeaturedTrailerView = pickerFeaturedTrailerView;
    this.pickerHeaderWordmark = pickerHeaderWordmark;
    this.pickerHint = pickerHint;
    this.pickerHintTop = pickerHintTop;
    this.pickerMeta = pickerMeta;
    this.pickerMetaLabel = pickerMetaLabel;
    this.pickerSub = pickerSub;
    this.pickerTitle = pickerTitle;
    this.pickerWatchLaterBtn = pickerWatchLaterBtn;
    this.profileContainer = profileContainer;
    this.profilePickerRoot = profilePickerRoot;
    this.rightEdgeScrim = rightEdgeScrim;
  }

  /**
   * Typed as ConstraintLayout because bind casts the root to that type before constructing the
   * binding.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attach, so the root gets no parent-derived layout params until
   * the caller adds it somewhere.
   */
  @NonNull
  public static ActivityProfilePickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfilePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach; a non-null parent is passed only so the root's
    // layout params are generated from it, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_profile_picker, parent, false);
    // attachToParent true with a null parent fails here with a NullPointerException, so callers
    // passing true must also pass a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any tree carrying the same IDs, not only one made by inflate; each call builds a new
   * binding over the same views.
   */
  @NonNull
  public static ActivityProfilePickerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is assigned before each lookup, so when a lookup returns null and breaks out of the
    // block, id still holds the failing ID for the code after the block. The order is fixed: with
    // both pickerClock and pickerHint absent, the error names pickerClock, which is checked first.
    missingId: {
      id = R.id.bgImageA;
      ImageView bgImageA = ViewBindings.findChildViewById(rootView, id);
      if (bgImageA == null) {
        break missingId;
      }

      id = R.id.bgImageB;
      ImageView bgImageB = ViewBindings.findChildViewById(rootView, id);
      if (bgImageB == null) {
        break missingId;
      }

      id = R.id.bgScrim;
      View bgScrim = ViewBindings.findChildViewById(rootView, id);
      if (bgScrim == null) {
        break missingId;
      }

      id = R.id.leftGuide;
      Guideline leftGuide = ViewBindings.findChildViewById(rootView, id);
      if (leftGuide == null) {
        break missingId;
      }

      id = R.id.leftPanel;
      LinearLayout leftPanel = ViewBindings.findChildViewById(rootView, id);
      if (leftPanel == null) {
        break missingId;
      }

      id = R.id.leftScrim;
      View leftScrim = ViewBindings.findChildViewById(rootView, id);
      if (leftScrim == null) {
        break missingId;
      }

      id = R.id.pickerAddWatchLaterHint;
      TextView pickerAddWatchLaterHint = ViewBindings.findChildViewById(rootView, id);
      if (pickerAddWatchLaterHint == null) {
        break missingId;
      }

      id = R.id.pickerBackdropLogo;
      ImageView pickerBackdropLogo = ViewBindings.findChildViewById(rootView, id);
      if (pickerBackdropLogo == null) {
        break missingId;
      }

      id = R.id.pickerBackdropTitle;
      TextView pickerBackdropTitle = ViewBindings.findChildViewById(rootView, id);
      if (pickerBackdropTitle == null) {
        break missingId;
      }

      id = R.id.pickerBackdropType;
      TextView pickerBackdropType = ViewBindings.findChildViewById(rootView, id);
      if (pickerBackdropType == null) {
        break missingId;
      }

      id = R.id.pickerClock;
      TextView pickerClock = ViewBindings.findChildViewById(rootView, id);
      if (pickerClock == null) {
        break missingId;
      }

      id = R.id.pickerColumnPinHint;
      TextView pickerColumnPinHint = ViewBindings.findChildViewById(rootView, id);
      if (pickerColumnPinHint == null) {
        break missingId;
      }

      id = R.id.pickerFeaturedBackdropView;
      ImageView pickerFeaturedBackdropView = ViewBindings.findChildViewById(rootView, id);
      if (pickerFeaturedBackdropView == null) {
        break missingId;
      }

      id = R.id.pickerFeaturedTrailerView;
      PlayerView pickerFeaturedTrailerView = ViewBindings.findChildViewById(rootView, id);
      if (pickerFeaturedTrailerView == null) {
        break missingId;
      }

      id = R.id.pickerHeaderWordmark;
      TextView pickerHeaderWordmark = ViewBindings.findChildViewById(rootView, id);
      if (pickerHeaderWordmark == null) {
        break missingId;
      }

      id = R.id.pickerHint;
      TextView pickerHint = ViewBindings.findChildViewById(rootView, id);
      if (pickerHint == null) {
        break missingId;
      }

      id = R.id.pickerHintTop;
      TextView pickerHintTop = ViewBindings.findChildViewById(rootView, id);
      if (pickerHintTop == null) {
        break missingId;
      }

      id = R.id.pickerMeta;
      LinearLayout pickerMeta = ViewBindings.findChildViewById(rootView, id);
      if (pickerMeta == null) {
        break missingId;
      }

      id = R.id.pickerMetaLabel;
      TextView pickerMetaLabel = ViewBindings.findChildViewById(rootView, id);
      if (pickerMetaLabel == null) {
        break missingId;
      }

      id = R.id.pickerSub;
      TextView pickerSub = ViewBindings.findChildViewById(rootView, id);
      if (pickerSub == null) {
        break missingId;
      }

      id = R.id.pickerTitle;
      TextView pickerTitle = ViewBindings.findChildViewById(rootView, id);
      if (pickerTitle == null) {
        break missingId;
      }

      id = R.id.pickerWatchLaterBtn;
      TextView pickerWatchLaterBtn = ViewBindings.findChildViewById(rootView, id);
      if (pickerWatchLaterBtn == null) {
        break missingId;
      }

      id = R.id.profileContainer;
      LinearLayout profileContainer = ViewBindings.findChildViewById(rootView, id);
      if (profileContainer == null) {
        break missingId;
      }

      // This cast runs before the rightEdgeScrim lookup, so a root that is not a ConstraintLayout
      // fails with ClassCastException even if rightEdgeScrim is also missing.
      ConstraintLayout profilePickerRoot = (ConstraintLayout) rootView;

      id = R.id.rightEdgeScrim;
      View rightEdgeScrim = ViewBindings.findChildViewById(rootView, id);
      if (rightEdgeScrim == null) {
        break missingId;
      }

      // Reached only when all 24 lookups returned non-null; the root goes in twice, as rootView
      // and as profilePickerRoot.
      return new ActivityProfilePickerBinding((ConstraintLayout) rootView, bgImageA, bgImageB,
          bgScrim, leftGuide, leftPanel, leftScrim, pickerAddWatchLaterHint, pickerBackdropLogo,
          pickerBackdropTitle, pickerBackdropType, pickerClock, pickerColumnPinHint,
          pickerFeaturedBackdropView, pickerFeaturedTrailerView, pickerHeaderWordmark, pickerHint,
          pickerHintTop, pickerMeta, pickerMetaLabel, pickerSub, pickerTitle, pickerWatchLaterBtn,
          profileContainer, profilePickerRoot, rightEdgeScrim);
    }
    // Reached only by a break; getResourceName turns the numeric ID back into a name of the form
    // package:id/entry, so a tree without rightEdgeScrim yields a message ending in
    // id/rightEdgeScrim.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
