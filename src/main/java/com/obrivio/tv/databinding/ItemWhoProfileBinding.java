/*
 * Binds the item_who_profile card, whose root is a FrameLayout holding an avatar inside a clipping
 * frame, name and meta texts, a badge, an edit icon, two focus-ring views and a shimmer view.
 * inflate creates the card and hands it to bind. bind finds nine children by id and throws at the
 * first one missing; the tenth field, profileCard, is not looked up but taken from the root
 * itself.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ItemWhoProfileBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout avatarClip;

  @NonNull
  public final ImageView cardAvatar;

  /**
   * Typed only as View, so any widget type carrying this id satisfies the binding; the same holds
   * for cardFocusRing and cardShimmer.
   */
  @NonNull
  public final View cardAvatarFocusRing;

  @NonNull
  public final TextView cardBadge;

  @NonNull
  public final ImageView cardEditBtn;

  @NonNull
  public final View cardFocusRing;

  @NonNull
  public final TextView cardMeta;

  @NonNull
  public final TextView cardName;

  @NonNull
  public final View cardShimmer;

  /**
   * This field holds the same object as rootView, which getRoot returns.
   */
  @NonNull
  public final FrameLayout profileCard;

  private ItemWhoProfileBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout avatarClip,
      @NonNull ImageView cardAvatar, @NonNull View cardAvatarFocusRing,
      @NonNull TextView cardBadge, @NonNull ImageView cardEditBtn, @NonNull View cardFocusRing,
      @NonNull TextView cardMeta, @NonNull TextView cardName, @NonNull View cardShimmer,
      @NonNull FrameLayout profileCard) {
    this.rootView = rootView;
    this.avatarClip = avatarClip;
    this.cardAvatar = cardAvatar;
    this.cardAvatarFocusRing = cardAvatarFocusRing;
    this.cardBadge = cardBadge;
    this.cardEditBtn = cardEditBtn;
    this.cardFocusRing = cardFocusRing;
    this.cardMeta = cardMeta;
    this.cardName = cardName;
    this.cardShimmer = cardShimmer;
    this.profileCard = profileCard;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWhoProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWhoProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the card, not parent, as the value passed to bind,
    // while parent can still supply layout params.
    View root = inflater.inflate(R.layout.item_who_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWhoProfileBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run in field order from avatarClip to cardShimmer; an absent id stops the search
    // there, and the error names it.
    missingId: {
      id = R.id.avatarClip;
      FrameLayout avatarClip = ViewBindings.findChildViewById(rootView, id);
      if (avatarClip == null) {
        break missingId;
      }

      id = R.id.cardAvatar;
      ImageView cardAvatar = ViewBindings.findChildViewById(rootView, id);
      if (cardAvatar == null) {
        break missingId;
      }

      id = R.id.cardAvatarFocusRing;
      // Because the declared type is View, this lookup fails only when the id is absent, never
      // because of the widget's class.
      View cardAvatarFocusRing = ViewBindings.findChildViewById(rootView, id);
      if (cardAvatarFocusRing == null) {
        break missingId;
      }

      id = R.id.cardBadge;
      TextView cardBadge = ViewBindings.findChildViewById(rootView, id);
      if (cardBadge == null) {
        break missingId;
      }

      id = R.id.cardEditBtn;
      ImageView cardEditBtn = ViewBindings.findChildViewById(rootView, id);
      if (cardEditBtn == null) {
        break missingId;
      }

      id = R.id.cardFocusRing;
      View cardFocusRing = ViewBindings.findChildViewById(rootView, id);
      if (cardFocusRing == null) {
        break missingId;
      }

      id = R.id.cardMeta;
      TextView cardMeta = ViewBindings.findChildViewById(rootView, id);
      if (cardMeta == null) {
        break missingId;
      }

      id = R.id.cardName;
      TextView cardName = ViewBindings.findChildViewById(rootView, id);
      if (cardName == null) {
        break missingId;
      }

      id = R.id.cardShimmer;
      View cardShimmer = ViewBindings.findChildViewById(rootView, id);
      if (cardShimmer == null) {
        break missingId;
      }

      // No id lookup is done for the card; the root view is reused, so the layout's root must be
      // the card FrameLayout.
      FrameLayout profileCard = (FrameLayout) rootView;

      // Both the root and profileCard come from the same cast, so a root that is not a FrameLayout
      // fails with ClassCastException.
      return new ItemWhoProfileBinding((FrameLayout) rootView, avatarClip, cardAvatar,
          cardAvatarFocusRing, cardBadge, cardEditBtn, cardFocusRing, cardMeta, cardName, cardShimmer,
          profileCard);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
