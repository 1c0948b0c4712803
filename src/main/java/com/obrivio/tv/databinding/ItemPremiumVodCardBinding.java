/*
 * Binds the views of the item_premium_vod_card layout into public final fields so a card can be
 * filled in without searching its tree. The two inflate overloads create the layout and end in
 * bind, while bind alone wraps a tree that has already been inflated. bind resolves fourteen
 * children one by one in a fixed order and stops at the first one that is missing. It throws an
 * exception naming that view instead of returning a partial binding. The root is required to be a
 * LinearLayout and is exposed both through getRoot and as premVodCardRoot.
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

public final class ItemPremiumVodCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout premVodCardAction;

  @NonNull
  public final ImageView premVodCardActionIcon;

  @NonNull
  public final TextView premVodCardActionText;

  @NonNull
  public final ImageView premVodCardArt;

  @NonNull
  public final TextView premVodCardBadge;

  @NonNull
  public final ImageView premVodCardLogo;

  @NonNull
  public final TextView premVodCardMeta;

  @NonNull
  public final ProgressBar premVodCardProgress;

  @NonNull
  public final TextView premVodCardRank;

  /**
   * Not a separate child: this holds the same LinearLayout that getRoot returns.
   */
  @NonNull
  public final LinearLayout premVodCardRoot;

  @NonNull
  public final ImageView premVodCardSaved;

  /**
   * Declared as plain View, so bind accepts any view type carrying this id.
   */
  @NonNull
  public final View premVodCardScrim;

  @NonNull
  public final TextView premVodCardTitle;

  @NonNull
  public final FrameLayout premVodCardTrailer;

  /**
   * Private, so bind is the only way to create an instance, and an instance exists only when every
   * lookup has succeeded. Every field is therefore non-null for the life of the object.
   */
  private ItemPremiumVodCardBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout premVodCardAction, @NonNull ImageView premVodCardActionIcon,
      @NonNull TextView premVodCardActionText, @NonNull ImageView premVodCardArt,
      @NonNull TextView premVodCardBadge, @NonNull ImageView premVodCardLogo,
      @NonNull TextView premVodCardMeta, @NonNull ProgressBar premVodCardProgress,
      @NonNull TextView premVodCardRank, @NonNull LinearLayout premVodCardRoot,
      @NonNull ImageView premVodCardSaved, @NonNull View premVodCardScrim,
      @NonNull TextView premVodCardTitle, @NonNull FrameLayout premVodCardTrailer) {
    this.rootView = rootView;
    this.premVodCardAction = premVodCardAction;
    this.premVodCardActionIcon = premVodCardActionIcon;
    this.premVodCardActionText = premVodCardActionText;
    this.premVodCardArt = premVodCardArt;
    this.premVodCardBadge = premVodCardBadge;
    this.premVodCardLogo = premVodCardLogo;
    this.premVodCardMeta = premVodCardMeta;
    this.premVodCardProgress = premVodCardProgress;
    this.premVodCardRank = premVodCardRank;
    this.premVodCardRoot = premVodCardRoot;
    this.premVodCardSaved = premVodCardSaved;
    this.premVodCardScrim = premVodCardScrim;
    this.premVodCardTitle = premVodCardTitle;
    this.premVodCardTrailer = premVodCardTrailer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPremiumVodCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating without a parent and without attaching. The caller decides later
    // where the root goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPremiumVodCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here, because the inflater is always told not to
    // attach. When attachToParent is true, addView attaches the root, which fails if parent is
    // null.
    View root = inflater.inflate(R.layout.item_premium_vod_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPremiumVodCardBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its id in id, so a break out of this labelled block carries the id
    // of the view that was missing. The lookups stop at the first null. For example, if the badge
    // is absent, the views after it are never searched.
    missingId: {
      id = R.id.premVodCardAction;
      LinearLayout premVodCardAction = ViewBindings.findChildViewById(rootView, id);
      if (premVodCardAction == null) {
        break missingId;
      }

      id = R.id.premVodCardActionIcon;
      ImageView premVodCardActionIcon = ViewBindings.findChildViewById(rootView, id);
      if (premVodCardActionIcon == null) {
        break missingId;
      }

      id = R.id.premVodCardActionText;
      TextView premVodCardActionText = ViewBindings.findChildViewById(rootView, id);
      if (premVodCardActionText == null) {
        break missingId;
      }

      id = R.id.premVodCardArt;
      ImageView premVodCardArt = ViewBindings.findChildViewById(rootView, id);
      if (premVodCardArt == null) {
        break missingId;
      }

      id = R.id.premVodCardBadge;
      TextView premVodCardBadge = ViewBindings.findChildViewById(rootView, id);
      if (premVodCardBadge == null) {
        break missingId;
      }

      id = R.id.premVodCardLogo;
      ImageView premVodCardLogo = ViewBindings.findChildViewById(rootView, id);
      if (premVodCardLogo == null) {
        break missingId;
      }

      id = R.id.premVodCardMeta;
      TextView premVodCardMeta = ViewBindings.findChildViewById(rootView, id);
      if (premVodCardMeta == null) {
        break missingId;
      }

      id = R.id.premVodCardProgress;
      ProgressBar premVodCardProgress = ViewBindings.findChildViewById(rootView, id);
      if (premVodCardProgress == null) {
        break missingId;
      }

      id = R.id.premVodCardRank;
      TextView premVodCardRank = ViewBindings.findChildViewById(rootView, id);
      if (premVodCardRank == null) {
        break missingId;
      }

      // The root stands in for premVodCardRoot without a lookup. A root of any other type throws
      // ClassCastException, which is not the missing-view message.
      LinearLayout premVodCardRoot = (LinearLayout) rootView;

      id = R.id.premVodCardSaved;
      ImageView premVodCardSaved = ViewBindings.findChildViewById(rootView, id);
      if (premVodCardSaved == null) {
        break missingId;
      }

      id = R.id.premVodCardScrim;
      View premVodCardScrim = ViewBindings.findChildViewById(rootView, id);
      if (premVodCardScrim == null) {
        break missingId;
      }

      id = R.id.premVodCardTitle;
      TextView premVodCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (premVodCardTitle == null) {
        break missingId;
      }

      id = R.id.premVodCardTrailer;
      FrameLayout premVodCardTrailer = ViewBindings.findChildViewById(rootView, id);
      if (premVodCardTrailer == null) {
        break missingId;
      }

      // Arguments are matched to constructor parameters by position. Many of them share a type,
      // such as the TextViews and ImageViews, so swapping two of them would still compile but wire
      // the wrong views to the fields.
      return new ItemPremiumVodCardBinding((LinearLayout) rootView, premVodCardAction,
          premVodCardActionIcon, premVodCardActionText, premVodCardArt, premVodCardBadge,
          premVodCardLogo, premVodCardMeta, premVodCardProgress, premVodCardRank, premVodCardRoot,
          premVodCardSaved, premVodCardScrim, premVodCardTitle, premVodCardTrailer);
    }
    // Reached only after a break, when id names the first missing view. Its full resource name,
    // such as com.obrivio.tv:id/premVodCardTrailer, is appended to the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
