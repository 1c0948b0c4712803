/*
 * Binds item_profile_card, a FrameLayout card with an avatar image and a name. bind requires
 * cardAvatar and cardName as children, then exposes the root a second time as profileCard. It
 * throws NullPointerException naming the first missing id.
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

public final class ItemProfileCardBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView cardAvatar;

  @NonNull
  public final TextView cardName;

  /**
   * profileCard is the root view itself, not a child found by id.
   */
  @NonNull
  public final FrameLayout profileCard;

  private ItemProfileCardBinding(@NonNull FrameLayout rootView, @NonNull ImageView cardAvatar,
      @NonNull TextView cardName, @NonNull FrameLayout profileCard) {
    this.rootView = rootView;
    this.cardAvatar = cardAvatar;
    this.cardName = cardName;
    this.profileCard = profileCard;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProfileCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProfileCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView below, which needs parent to be non-null when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.item_profile_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProfileCardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Example: a root holding cardName but not cardAvatar fails at the first check, so the message
    // names cardAvatar and cardName is never searched.
    missingId: {
      id = R.id.cardAvatar;
      ImageView cardAvatar = ViewBindings.findChildViewById(rootView, id);
      if (cardAvatar == null) {
        break missingId;
      }

      id = R.id.cardName;
      TextView cardName = ViewBindings.findChildViewById(rootView, id);
      if (cardName == null) {
        break missingId;
      }

      // Cast after both lookups; a root that is not a FrameLayout throws ClassCastException only
      // once both children are found.
      FrameLayout profileCard = (FrameLayout) rootView;

      return new ItemProfileCardBinding((FrameLayout) rootView, cardAvatar, cardName, profileCard);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
