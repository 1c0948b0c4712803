/*
 * Holds typed references to the views of the activity_who_watching layout, so callers reach them
 * without their own ID lookups. A caller gets an instance from inflate, which inflates the layout
 * and passes its root to bind, or from bind directly on a root that is already inflated. bind
 * looks up each required child by ID in a fixed order and stops at the first one that is absent,
 * throwing a NullPointerException that names that ID. Only when every lookup succeeds does it call
 * the private constructor. The root view also serves as the wwRoot field, so getRoot and wwRoot
 * return the same ConstraintLayout.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

/**
 * Only bind creates instances, so every public field is non-null once a caller holds one. The
 * fields are final, so each stays tied to the same view of the inflated tree for the life of the
 * instance.
 */
public final class ActivityWhoWatchingBinding implements ViewBinding {
  /**
   * This is the root of the inflated tree, returned by getRoot. bind casts the view it receives to
   * ConstraintLayout once all the child lookups have passed, so a root of another type fails with
   * ClassCastException before this field is set.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView editProfileIcon;

  @NonNull
  public final LinearLayout editProfileRow;

  @NonNull
  public final TextView editProfileText;

  @NonNull
  public final Guideline leftGuide;

  @NonNull
  public final LinearLayout leftPanel;

  @NonNull
  public final View leftScrim;

  @NonNull
  public final View leftSolid;

  @NonNull
  public final RecyclerView profileList;

  @NonNull
  public final ImageView wwBackdropA;

  @NonNull
  public final ImageView wwBackdropB;

  @NonNull
  public final TextView wwBackdropHint;

  @NonNull
  public final TextView wwBackdropLabel;

  @NonNull
  public final LinearLayout wwBackdropMeta;

  @NonNull
  public final TextView wwBackdropStatus;

  @NonNull
  public final TextView wwBackdropTitle;

  @NonNull
  public final TextView wwBranding;

  @NonNull
  public final LinearLayout wwCastCard1;

  @NonNull
  public final LinearLayout wwCastCard2;

  @NonNull
  public final LinearLayout wwCastCard3;

  @NonNull
  public final ImageView wwCastImage1;

  @NonNull
  public final ImageView wwCastImage2;

  @NonNull
  public final ImageView wwCastImage3;

  @NonNull
  public final TextView wwCastName1;

  @NonNull
  public final TextView wwCastName2;

  @NonNull
  public final TextView wwCastName3;

  @NonNull
  public final TextView wwClock;

  @NonNull
  public final LinearLayout wwFeaturedCast;

  @NonNull
  public final TextView wwFeaturedCastLabel;

  @NonNull
  public final LinearLayout wwFeaturedCastRow;

  @NonNull
  public final TextView wwRecBadge;

  /**
   * This is the same object as rootView, because bind passes the root for both constructor
   * parameters. The child search never examines the root itself.
   */
  @NonNull
  public final ConstraintLayout wwRoot;

  @NonNull
  public final TextView wwSubtitle;

  @NonNull
  public final TextView wwTitle;

  @NonNull
  public final TextView wwWatchLaterBtn;

  /**
   * The constructor only stores references and does no lookup or checking. Being private, it is
   * called only by bind, after bind has found every view. The argument order must match the call
   * in bind: many parameters share a type, so swapping two of them would still compile and bind
   * the wrong view.
   */
  private ActivityWhoWatchingBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView editProfileIcon, @NonNull LinearLayout editProfileRow,
      @NonNull TextView editProfileText, @NonNull Guideline leftGuide,
      @NonNull LinearLayout leftPanel, @NonNull View leftScrim, @NonNull View leftSolid,
      @NonNull RecyclerView profileList, @NonNull ImageView wwBackdropA,
      @NonNull ImageView wwBackdropB, @NonNull TextView wwBackdropHint,
      @NonNull TextView wwBackdropLabel, @NonNull LinearLayout wwBackdropMeta,
      @NonNull TextView wwBackdropStatus, @NonNull TextView wwBackdropTitle,
      @NonNull TextView wwBranding, @NonNull LinearLayout wwCastCard1,
      @NonNull LinearLayout wwCastCard2, @NonNull LinearLayout wwCastCard3,
      @NonNull ImageView wwCastImage1, @NonNull ImageView wwCastImage2,
      @NonNull ImageView wwCastImage3, @NonNull TextView wwCastName1,
      @NonNull TextView wwCastName2, @NonNull TextView wwCastName3, @NonNull TextView wwClock,
      @NonNull LinearLayout wwFeaturedCast, @NonNull TextView wwFeaturedCastLabel,
      @NonNull LinearLayout wwFeaturedCastRow, @NonNull TextView wwRecBadge,
      @NonNull ConstraintLayout wwRoot, @NonNull TextView wwSubtitle, @NonNull TextView wwTitle,
      @NonNull TextView wwWatchLaterBtn) {
    this.rootView = rootView;
    this.editProfileIcon = editProfileIcon;
    this.editProfileRow = editProfileRow;
    this.editProfileText = editProfileText;
    this.leftGuide = leftGuide;
    this.leftPanel = leftPanel;
    this.leftScrim = leftScrim;
    this.leftSolid = leftSolid;
    this.profileList = profileList;
    this.wwBackdropA = wwBackdropA;
    this.wwBackdropB = wwBackdropB;
    this.wwBackdropHint = wwBackdropHint;
    this.wwBackdropLabel = wwBackdropLabel;
    this.wwBackdropMeta = wwBackdropMeta;
    this.wwBackdropStatus = wwBackdropStatus;
    this.wwBackdropTitle = wwBackdropTitle;
    this.wwBranding = wwBranding;
    this.wwCastCard1 = wwCastCard1;
    this.wwCastCard2 = wwCastCard2;
    this.wwCastCard3 = wwCastCard3;
    this.wwCastImage1 = wwCastImage1;
    this.wwCastImage2 = wwCastImage2;
    this.wwCastImage3 = wwCastImage3;
    this.wwCastName1 = wwCastName1;
    this.wwCastName2 = wwCastName2;
    this.wwCastName3 = wwCastName3;
    this.wwClock = wwClock;
    this.wwFeaturedCast = wwFeaturedCast;
    this.wwFeaturedCastLabel = wwFeaturedCastLabel;
    this.wwFeaturedCastRow = wwFeaturedCastRow;
    this.wwRecBadge = wwRecBadge;
    this.wwRoot = wwRoot;
    this.wwSubtitle = wwSubtitle;
    this.wwTitle = wwTitle;
    this.wwWatchLaterBtn = wwWatchLaterBtn;
  }

  /**
   * Meets the ViewBinding contract; the result is the view that was passed to bind, typed as
   * ConstraintLayout.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the layout_* attributes on the root are ignored and the root stays
   * detached until the caller attaches it.
   */
  @NonNull
  public static ActivityWhoWatchingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is always inflated with attachToRoot false, so parent only supplies layout
   * parameters. When attachToParent is true, the root is added afterwards with addView, which
   * requires a non-null parent.
   */
  @NonNull
  public static ActivityWhoWatchingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_who_watching, parent, false);
    if (attachToParent) {
      // addView appends the root as the last child of parent; this happens before bind runs, so a
      // missing view still leaves the root attached.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each view is looked up with ViewBindings.findChildViewById, which searches below rootView but
   * not rootView itself. id is assigned before each lookup, so it always names the view being
   * sought. For example, if a layout has every view checked before wwClock but lacks wwClock, the
   * block exits right after that lookup with id equal to R.id.wwClock, and the views after it are
   * never looked up.
   */
  @NonNull
  public static ActivityWhoWatchingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break from this labelled block skips the return and reaches the throw below; control
    // cannot fall off the end of the block, because its last statement returns.
    missingId: {
      id = R.id.editProfileIcon;
      ImageView editProfileIcon = ViewBindings.findChildViewById(rootView, id);
      if (editProfileIcon == null) {
        break missingId;
      }

      id = R.id.editProfileRow;
      LinearLayout editProfileRow = ViewBindings.findChildViewById(rootView, id);
      if (editProfileRow == null) {
        break missingId;
      }

      id = R.id.editProfileText;
      TextView editProfileText = ViewBindings.findChildViewById(rootView, id);
      if (editProfileText == null) {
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

      id = R.id.leftSolid;
      View leftSolid = ViewBindings.findChildViewById(rootView, id);
      if (leftSolid == null) {
        break missingId;
      }

      id = R.id.profileList;
      RecyclerView profileList = ViewBindings.findChildViewById(rootView, id);
      if (profileList == null) {
        break missingId;
      }

      id = R.id.wwBackdropA;
      ImageView wwBackdropA = ViewBindings.findChildViewById(rootView, id);
      if (wwBackdropA == null) {
        break missingId;
      }

      id = R.id.wwBackdropB;
      ImageView wwBackdropB = ViewBindings.findChildViewById(rootView, id);
      if (wwBackdropB == null) {
        break missingId;
      }

      id = R.id.wwBackdropHint;
      TextView wwBackdropHint = ViewBindings.findChildViewById(rootView, id);
      if (wwBackdropHint == null) {
        break missingId;
      }

      id = R.id.wwBackdropLabel;
      TextView wwBackdropLabel = ViewBindings.findChildViewById(rootView, id);
      if (wwBackdropLabel == null) {
        break missingId;
      }

      id = R.id.wwBackdropMeta;
      LinearLayout wwBackdropMeta = ViewBindings.findChildViewById(rootView, id);
      if (wwBackdropMeta == null) {
        break missingId;
      }

      id = R.id.wwBackdropStatus;
      TextView wwBackdropStatus = ViewBindings.findChildViewById(rootView, id);
      if (wwBackdropStatus == null) {
        break missingId;
      }

      id = R.id.wwBackdropTitle;
      TextView wwBackdropTitle = ViewBindings.findChildViewById(rootView, id);
      if (wwBackdropTitle == null) {
        break missingId;
      }

      id = R.id.wwBranding;
      TextView wwBranding = ViewBindings.findChildViewById(rootView, id);
      if (wwBranding == null) {
        break missingId;
      }

      id = R.id.wwCastCard1;
      LinearLayout wwCastCard1 = ViewBindings.findChildViewById(rootView, id);
      if (wwCastCard1 == null) {
        break missingId;
      }

      id = R.id.wwCastCard2;
      LinearLayout wwCastCard2 = ViewBindings.findChildViewById(rootView, id);
      if (wwCastCard2 == null) {
        break missingId;
      }

      id = R.id.wwCastCard3;
      LinearLayout wwCastCard3 = ViewBindings.findChildViewById(rootView, id);
      if (wwCastCard3 == null) {
        break missingId;
      }

      id = R.id.wwCastImage1;
      ImageView wwCastImage1 = ViewBindings.findChildViewById(rootView, id);
      if (wwCastImage1 == null) {
        break missingId;
      }

      id = R.id.wwCastImage2;
      ImageView wwCastImage2 = ViewBindings.findChildViewById(rootView, id);
      if (wwCastImage2 == null) {
        break missingId;
      }

      id = R.id.wwCastImage3;
      ImageView wwCastImage3 = ViewBindings.findChildViewById(rootView, id);
      if (wwCastImage3 == null) {
        break missingId;
      }

      id = R.id.wwCastName1;
      TextView wwCastName1 = ViewBindings.findChildViewById(rootView, id);
      if (wwCastName1 == null) {
        break missingId;
      }

      id = R.id.wwCastName2;
      TextView wwCastName2 = ViewBindings.findChildViewById(rootView, id);
      if (wwCastName2 == null) {
        break missingId;
      }

      id = R.id.wwCastName3;
      TextView wwCastName3 = ViewBindings.findChildViewById(rootView, id);
      if (wwCastName3 == null) {
        break missingId;
      }

      id = R.id.wwClock;
      TextView wwClock = ViewBindings.findChildViewById(rootView, id);
      if (wwClock == null) {
        break missingId;
      }

      id = R.id.wwFeaturedCast;
      LinearLayout wwFeaturedCast = ViewBindings.findChildViewById(rootView, id);
      if (wwFeaturedCast == null) {
        break missingId;
      }

      id = R.id.wwFeaturedCastLabel;
      TextView wwFeaturedCastLabel = ViewBindings.findChildViewById(rootView, id);
      if (wwFeaturedCastLabel == null) {
        break missingId;
      }

      id = R.id.wwFeaturedCastRow;
      LinearLayout wwFeaturedCastRow = ViewBindings.findChildViewById(rootView, id);
      if (wwFeaturedCastRow == null) {
        break missingId;
      }

      id = R.id.wwRecBadge;
      TextView wwRecBadge = ViewBindings.findChildViewById(rootView, id);
      if (wwRecBadge == null) {
        break missingId;
      }

      // The root is not searched for; it is used directly as wwRoot, so this step has no id
      // assignment and no null check. The cast throws ClassCastException if the root is not a
      // ConstraintLayout.
      ConstraintLayout wwRoot = (ConstraintLayout) rootView;

      id = R.id.wwSubtitle;
      TextView wwSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (wwSubtitle == null) {
        break missingId;
      }

      id = R.id.wwTitle;
      TextView wwTitle = ViewBindings.findChildViewById(rootView, id);
      if (wwTitle == null) {
        break missingId;
      }

      id = R.id.wwWatchLaterBtn;
      TextView wwWatchLaterBtn = ViewBindings.findChildViewById(rootView, id);
      if (wwWatchLaterBtn == null) {
        break missingId;
      }

      // This is reached only when every lookup has returned a view. rootView is cast again here
      // for the private rootView field, so the same object fills both rootView and wwRoot.
      return new ActivityWhoWatchingBinding((ConstraintLayout) rootView, editProfileIcon,
          editProfileRow, editProfileText, leftGuide, leftPanel, leftScrim, leftSolid, profileList,
          wwBackdropA, wwBackdropB, wwBackdropHint, wwBackdropLabel, wwBackdropMeta, wwBackdropStatus,
          wwBackdropTitle, wwBranding, wwCastCard1, wwCastCard2, wwCastCard3, wwCastImage1,
          wwCastImage2, wwCastImage3, wwCastName1, wwCastName2, wwCastName3, wwClock,
          wwFeaturedCast, wwFeaturedCastLabel, wwFeaturedCastRow, wwRecBadge, wwRoot, wwSubtitle,
          wwTitle, wwWatchLaterBtn);
    }
    // id still holds the ID of the lookup that returned null, since it is reassigned only just
    // before each lookup. getResourceName turns it into a name of the form package:type/entry for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
