/*
 * Binds the views of the view_premium_vod layout, whose root is a ConstraintLayout, to 35 typed
 * public fields. The inflate overloads build the layout and pass its root to bind, which looks up
 * each child by id in turn and, only when every one is present, calls the private constructor with
 * the root and all 35 views. The fields are final and set once there, so a binding holds no nulls
 * and always points at the views of the one layout it was built from. The first missing id makes
 * bind throw a NullPointerException naming that id, and no binding is returned.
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
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;
import com.obrivio.tv.ui.premium.vod.PremiumVodSkeleton;

public final class ViewPremiumVodBinding implements ViewBinding {
  /**
   * The layout root, returned by getRoot; it is the view to add to a parent or set as content, not
   * any of the bound children.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView premVodBannerBrand;

  @NonNull
  public final LinearLayout premVodBannerButtons;

  @NonNull
  public final LinearLayout premVodBannerDots;

  @NonNull
  public final View premVodBannerScrim;

  @NonNull
  public final TextView premVodBtnInfo;

  @NonNull
  public final TextView premVodBtnPlay;

  @NonNull
  public final ImageView premVodHeroArt;

  @NonNull
  public final ImageView premVodHeroArtFill;

  /**
   * Guideline is a ConstraintLayout helper view that positions other children; it is bound like
   * any other view, so the layout must declare it under this id.
   */
  @NonNull
  public final Guideline premVodHeroBigGuide;

  @NonNull
  public final View premVodHeroBlend;

  /**
   * Barrier is also a ConstraintLayout helper view, so its lookup and cast follow the same rules
   * as the ordinary views.
   */
  @NonNull
  public final Barrier premVodHeroBottom;

  @NonNull
  public final Guideline premVodHeroCardGuide;

  @NonNull
  public final TextView premVodHeroCredits;

  @NonNull
  public final TextView premVodHeroDirector;

  @NonNull
  public final View premVodHeroGlow;

  @NonNull
  public final Guideline premVodHeroGuide;

  @NonNull
  public final LinearLayout premVodHeroInfo;

  @NonNull
  public final TextView premVodHeroKicker;

  @NonNull
  public final ImageView premVodHeroLogo;

  @NonNull
  public final FrameLayout premVodHeroLogoBox;

  @NonNull
  public final ImageView premVodHeroLogoGlow;

  @NonNull
  public final TextView premVodHeroMeta;

  @NonNull
  public final LinearLayout premVodHeroMetaPills;

  @NonNull
  public final TextView premVodHeroMoreHint;

  @NonNull
  public final ImageView premVodHeroPoster;

  @NonNull
  public final Guideline premVodHeroSplit;

  @NonNull
  public final TextView premVodHeroSyn;

  @NonNull
  public final TextView premVodHeroTitle;

  @NonNull
  public final FrameLayout premVodHeroTrailer;

  @NonNull
  public final LinearLayout premVodIconRail;

  @NonNull
  public final Guideline premVodRailEdge;

  @NonNull
  public final RecyclerView premVodRows;

  /**
   * A view class from the app's own ui.premium.vod package; bind requires only that the view under
   * this id be an instance of it.
   */
  @NonNull
  public final PremiumVodSkeleton premVodSkeleton;

  @NonNull
  public final ProgressBar premVodSpinner;

  @NonNull
  public final TextView premVodStatus;

  /**
   * Takes the root plus 35 views in the same positional order used by the call in bind; many
   * neighbours share a type, such as the runs of TextView and Guideline parameters, so a
   * reordering on one side only would compile and silently swap fields.
   */
  private ViewPremiumVodBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView premVodBannerBrand, @NonNull LinearLayout premVodBannerButtons,
      @NonNull LinearLayout premVodBannerDots, @NonNull View premVodBannerScrim,
      @NonNull TextView premVodBtnInfo, @NonNull TextView premVodBtnPlay,
      @NonNull ImageView premVodHeroArt, @NonNull ImageView premVodHeroArtFill,
      @NonNull Guideline premVodHeroBigGuide, @NonNull View premVodHeroBlend,
      @NonNull Barrier premVodHeroBottom, @NonNull Guideline premVodHeroCardGuide,
      @NonNull TextView premVodHeroCredits, @NonNull TextView premVodHeroDirector,
      @NonNull View premVodHeroGlow, @NonNull Guideline premVodHeroGuide,
      @NonNull LinearLayout premVodHeroInfo, @NonNull TextView premVodHeroKicker,
      @NonNull ImageView premVodHeroLogo, @NonNull FrameLayout premVodHeroLogoBox,
      @NonNull ImageView premVodHeroLogoGlow, @NonNull TextView premVodHeroMeta,
      @NonNull LinearLayout premVodHeroMetaPills, @NonNull TextView premVodHeroMoreHint,
      @NonNull ImageView premVodHeroPoster, @NonNull Guideline premVodHeroSplit,
      @NonNull TextView premVodHeroSyn, @NonNull TextView premVodHeroTitle,
      @NonNull FrameLayout premVodHeroTrailer, @NonNull LinearLayout premVodIconRail,
      @NonNull Guideline premVodRailEdge, @NonNull RecyclerView premVodRows,
      @NonNull PremiumVodSkeleton premVodSkeleton, @NonNull ProgressBar premVodSpinner,
      @NonNull TextView premVodStatus) {
    this.rootView = rootView;
    this.premVodBannerBrand = premVodBannerBrand;
    this.premVodBannerButtons = premVodBannerButtons;
    this.premVodBannerDots = premVodBannerDots;
    this.premVodBannerScrim = premVodBannerScrim;
    this.premVodBtnInfo = premVodBtnInfo;
    this.premVodBtnPlay = premVodBtnPlay;
    this.premVodHeroArt = premVodHeroArt;
    this.premVodHeroArtFill = premVodHeroArtFill;
    this.premVodHeroBigGuide = premVodHeroBigGuide;
    this.premVodHeroBlend = premVodHeroBlend;
    this.premVodHeroBottom = premVodHeroBottom;
    this.premVodHeroCardGuide = premVodHeroCardGuide;
    this.premVodHeroCredits = premVodHeroCredits;
    this.premVodHeroDirector = premVodHeroDirector;
    this.premVodHeroGlow = premVodHeroGlow;
    this.premVodHeroGuide = premVodHeroGuide;
    this.premVodHeroInfo = premVodHeroInfo;
    this.premVodHeroKicker = premVodHeroKicker;
    this.premVodHeroLogo = premVodHeroLogo;
    this.premVodHeroLogoBox = premVodHeroLogoBox;
    this.premVodHeroLogoGlow = premVodHeroLogoGlow;
    this.premVodHeroMeta = premVodHeroMeta;
    this.premVodHeroMetaPills = premVodHeroMetaPills;
    this.premVodHeroMoreHint = premVodHeroMoreHint;
    this.premVodHeroPoster = premVodHeroPoster;
    this.premVodHeroSplit = premVodHeroSplit;
    this.premVodHeroSyn = premVodHeroSyn;
    this.premVodHeroTitle = premVodHeroTitle;
    this.premVodHeroTrailer = premVodHeroTrailer;
    this.premVodIconRail = premVodIconRail;
    this.premVodRailEdge = premVodRailEdge;
    this.premVodRows = premVodRows;
    this.premVodSkeleton = premVodSkeleton;
    this.premVodSpinner = premVodSpinner;
    this.premVodStatus = premVodStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPremiumVodBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no container layout params and stays unattached
    // until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPremiumVodBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so the parent is used only for layout params; when
    // attachToParent is true the view is added below, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.view_premium_vod, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Always binds the inflated layout root, never the parent, so getRoot on the result is the new
    // ConstraintLayout.
    return bind(root);
  }

  @NonNull
  public static ViewPremiumVodBinding bind(@NonNull View rootView) {
    // Each failed lookup leaves the block with the id of the missing view.
    int id;
    // Lookups go in alphabetical order of id name and stop at the first miss, so if premVodHeroArt
    // and premVodStatus are both absent, only premVodHeroArt is reported and the lookups from
    // premVodHeroArtFill on are skipped.
    missingId: {
      id = R.id.premVodBannerBrand;
      // findChildViewById returns the found view cast to the variable's declared type, so a view
      // that has this id but another class throws ClassCastException at this assignment instead of
      // being reported as missing.
      TextView premVodBannerBrand = ViewBindings.findChildViewById(rootView, id);
      if (premVodBannerBrand == null) {
        break missingId;
      }

      id = R.id.premVodBannerButtons;
      LinearLayout premVodBannerButtons = ViewBindings.findChildViewById(rootView, id);
      if (premVodBannerButtons == null) {
        break missingId;
      }

      id = R.id.premVodBannerDots;
      LinearLayout premVodBannerDots = ViewBindings.findChildViewById(rootView, id);
      if (premVodBannerDots == null) {
        break missingId;
      }

      id = R.id.premVodBannerScrim;
      View premVodBannerScrim = ViewBindings.findChildViewById(rootView, id);
      if (premVodBannerScrim == null) {
        break missingId;
      }

      id = R.id.premVodBtnInfo;
      TextView premVodBtnInfo = ViewBindings.findChildViewById(rootView, id);
      if (premVodBtnInfo == null) {
        break missingId;
      }

      id = R.id.premVodBtnPlay;
      TextView premVodBtnPlay = ViewBindings.findChildViewById(rootView, id);
      if (premVodBtnPlay == null) {
        break missingId;
      }

      id = R.id.premVodHeroArt;
      ImageView premVodHeroArt = ViewBindings.findChildViewById(rootView, id);
      if (premVodHeroArt == null) {
        break missingId;
      }

      id = R.id.premVodHeroArtFill;
      ImageView premVodHeroArtFill = ViewBindings.findChildViewById(rootView, id);
      if (premVodHeroArtFill == null) {
        break missingId;
      }

      // Guideline lookups use the same search as visible views, so a guideline removed from the
      // layout stops the whole binding here just as a missing text view would.
      id = R.id.premVodHeroBigGuide;
      Guideline premVodHeroBigGuide = ViewBindings.findChildViewById(rootView, id);
      if (premVodHeroBigGuide == null) {
        break missingId;
      }

      id = R.id.premVodHeroBlend;
      View premVodHeroBlend = ViewBindings.findChildViewById(rootView, id);
      if (premVodHeroBlend == null) {
        break missingId;
      }

      // The barrier must be a real child carrying this id; a constraint that only refers to the id
      // does not satisfy the lookup.
      id = R.id.premVodHeroBottom;
      Barrier premVodHeroBottom = ViewBindings.findChildViewById(rootView, id);
      if (premVodHeroBottom == null) {
        break missingId;
      }

      id = R.id.premVodHeroCardGuide;
      Guideline premVodHeroCardGuide = ViewBindings.findChildViewById(rootView, id);
      if (premVodHeroCardGuide == null) {
        break missingId;
      }

      id = R.id.premVodHeroCredits;
      TextView premVodHeroCredits = ViewBindings.findChildViewById(rootView, id);
      if (premVodHeroCredits == null) {
        break missingId;
      }

      id = R.id.premVodHeroDirector;
      TextView premVodHeroDirector = ViewBindings.findChildViewById(rootView, id);
      if (premVodHeroDirector == null) {
        break missingId;
      }

      id = R.id.premVodHeroGlow;
      View premVodHeroGlow = ViewBindings.findChildViewById(rootView, id);
      if (premVodHeroGlow == null) {
        break missingId;
      }

      id = R.id.premVodHeroGuide;
      Guideline premVodHeroGuide = ViewBindings.findChildViewById(rootView, id);
      if (premVodHeroGuide == null) {
        break missingId;
      }

      id = R.id.premVodHeroInfo;
      LinearLayout premVodHeroInfo = ViewBindings.findChildViewById(rootView, id);
      if (premVodHeroInfo == null) {
        break missingId;
      }

      id = R.id.premVodHeroKicker;
      TextView premVodHeroKicker = ViewBindings.findChildViewById(rootView, id);
      if (premVodHeroKicker == null) {
        break missingId;
      }

      id = R.id.premVodHeroLogo;
      ImageView premVodHeroLogo = ViewBindings.findChildViewById(rootView, id);
      if (premVodHeroLogo == null) {
        break missingId;
      }

      id = R.id.premVodHeroLogoBox;
      FrameLayout premVodHeroLogoBox = ViewBindings.findChildViewById(rootView, id);
      if (premVodHeroLogoBox == null) {
        break missingId;
      }

      id = R.id.premVodHeroLogoGlow;
      ImageView premVodHeroLogoGlow = ViewBindings.findChildViewById(rootView, id);
      if (premVodHeroLogoGlow == null) {
        break missingId;
      }

      id = R.id.premVodHeroMeta;
      TextView premVodHeroMeta = ViewBindings.findChildViewById(rootView, id);
      if (premVodHeroMeta == null) {
        break missingId;
      }

      id = R.id.premVodHeroMetaPills;
      LinearLayout premVodHeroMetaPills = ViewBindings.findChildViewById(rootView, id);
      if (premVodHeroMetaPills == null) {
        break missingId;
      }

      id = R.id.premVodHeroMoreHint;
      TextView premVodHeroMoreHint = ViewBindings.findChildViewById(rootView, id);
      if (premVodHeroMoreHint == null) {
        break missingId;
      }

      id = R.id.premVodHeroPoster;
      ImageView premVodHeroPoster = ViewBindings.findChildViewById(rootView, id);
      if (premVodHeroPoster == null) {
        break missingId;
      }

      id = R.id.premVodHeroSplit;
      Guideline premVodHeroSplit = ViewBindings.findChildViewById(rootView, id);
      if (premVodHeroSplit == null) {
        break missingId;
      }

      id = R.id.premVodHeroSyn;
      TextView premVodHeroSyn = ViewBindings.findChildViewById(rootView, id);
      if (premVodHeroSyn == null) {
        break missingId;
      }

      id = R.id.premVodHeroTitle;
      TextView premVodHeroTitle = ViewBindings.findChildViewById(rootView, id);
      if (premVodHeroTitle == null) {
        break missingId;
      }

      id = R.id.premVodHeroTrailer;
      FrameLayout premVodHeroTrailer = ViewBindings.findChildViewById(rootView, id);
      if (premVodHeroTrailer == null) {
        break missingId;
      }

      id = R.id.premVodIconRail;
      LinearLayout premVodIconRail = ViewBindings.findChildViewById(rootView, id);
      if (premVodIconRail == null) {
        break missingId;
      }

      id = R.id.premVodRailEdge;
      Guideline premVodRailEdge = ViewBindings.findChildViewById(rootView, id);
      if (premVodRailEdge == null) {
        break missingId;
      }

      id = R.id.premVodRows;
      RecyclerView premVodRows = ViewBindings.findChildViewById(rootView, id);
      if (premVodRows == null) {
        break missingId;
      }

      // The same typed-lookup rule applies to the app's own view class: the id must resolve to a
      // PremiumVodSkeleton or one of its subclasses.
      id = R.id.premVodSkeleton;
      PremiumVodSkeleton premVodSkeleton = ViewBindings.findChildViewById(rootView, id);
      if (premVodSkeleton == null) {
        break missingId;
      }

      id = R.id.premVodSpinner;
      ProgressBar premVodSpinner = ViewBindings.findChildViewById(rootView, id);
      if (premVodSpinner == null) {
        break missingId;
      }

      // The last lookup in alphabetical order; reaching the return below means all 35 views were
      // found.
      id = R.id.premVodStatus;
      TextView premVodStatus = ViewBindings.findChildViewById(rootView, id);
      if (premVodStatus == null) {
        break missingId;
      }

      // The cast requires the root itself to be a ConstraintLayout; a different root type throws
      // ClassCastException here after every child lookup has already passed.
      return new ViewPremiumVodBinding((ConstraintLayout) rootView, premVodBannerBrand,
          premVodBannerButtons, premVodBannerDots, premVodBannerScrim, premVodBtnInfo,
          premVodBtnPlay, premVodHeroArt, premVodHeroArtFill, premVodHeroBigGuide, premVodHeroBlend,
          premVodHeroBottom, premVodHeroCardGuide, premVodHeroCredits, premVodHeroDirector,
          premVodHeroGlow, premVodHeroGuide, premVodHeroInfo, premVodHeroKicker, premVodHeroLogo,
          premVodHeroLogoBox, premVodHeroLogoGlow, premVodHeroMeta, premVodHeroMetaPills,
          premVodHeroMoreHint, premVodHeroPoster, premVodHeroSplit, premVodHeroSyn, premVodHeroTitle,
          premVodHeroTrailer, premVodIconRail, premVodRailEdge, premVodRows, premVodSkeleton,
          premVodSpinner, premVodStatus);
    }
    // Turns the numeric id into a full name such as "com.obrivio.tv:id/premVodStatus", so the
    // message names the view instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
