/*
 * Binds the views of the view_premium_menu layout to typed fields. The inflate overloads build the
 * layout and pass its root to bind, which looks up six child views by id and hands them, with the
 * root, to the private constructor. Because bind is the only caller of that constructor, an
 * instance exists only when all six views were found, so each public field is non-null and never
 * reassigned. A missing view ends bind with a NullPointerException naming the absent id.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ViewPremiumMenuBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView premMenuBrand;

  @NonNull
  public final RecyclerView premMenuList;

  @NonNull
  public final TextView premMenuProfileAvatar;

  @NonNull
  public final TextView premMenuProfileName;

  @NonNull
  public final LinearLayout premMenuRail;

  @NonNull
  public final View premMenuScrim;

  /**
   * Private, so bind is its only caller; arguments must stay in parameter order, and since several
   * parameters share the TextView type, a swapped pair would still compile.
   */
  private ViewPremiumMenuBinding(@NonNull FrameLayout rootView, @NonNull TextView premMenuBrand,
      @NonNull RecyclerView premMenuList, @NonNull TextView premMenuProfileAvatar,
      @NonNull TextView premMenuProfileName, @NonNull LinearLayout premMenuRail,
      @NonNull View premMenuScrim) {
    this.rootView = rootView;
    this.premMenuBrand = premMenuBrand;
    this.premMenuList = premMenuList;
    this.premMenuProfileAvatar = premMenuProfileAvatar;
    this.premMenuProfileName = premMenuProfileName;
    this.premMenuRail = premMenuRail;
    this.premMenuScrim = premMenuScrim;
  }

  /**
   * Narrows the ViewBinding return type to FrameLayout, so callers need no cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPremiumMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPremiumMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false even when attaching, so the parent only supplies layout params
    // and bind receives the layout root rather than the parent; a true attachToParent needs a
    // non-null parent for the addView call.
    View root = inflater.inflate(R.layout.view_premium_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPremiumMenuBinding bind(@NonNull View rootView) {
    // Each failed lookup leaves the block with the id of the missing view.
    int id;
    // Lookups run in alphabetical order of id name and stop at the first miss: if premMenuBrand is
    // found but premMenuList is not, id still holds R.id.premMenuList when the block is left, and
    // the last four are never looked up.
    missingId: {
      id = R.id.premMenuBrand;
      TextView premMenuBrand = ViewBindings.findChildViewById(rootView, id);
      if (premMenuBrand == null) {
        break missingId;
      }

      id = R.id.premMenuList;
      RecyclerView premMenuList = ViewBindings.findChildViewById(rootView, id);
      if (premMenuList == null) {
        break missingId;
      }

      id = R.id.premMenuProfileAvatar;
      TextView premMenuProfileAvatar = ViewBindings.findChildViewById(rootView, id);
      if (premMenuProfileAvatar == null) {
        break missingId;
      }

      id = R.id.premMenuProfileName;
      TextView premMenuProfileName = ViewBindings.findChildViewById(rootView, id);
      if (premMenuProfileName == null) {
        break missingId;
      }

      id = R.id.premMenuRail;
      LinearLayout premMenuRail = ViewBindings.findChildViewById(rootView, id);
      if (premMenuRail == null) {
        break missingId;
      }

      id = R.id.premMenuScrim;
      View premMenuScrim = ViewBindings.findChildViewById(rootView, id);
      if (premMenuScrim == null) {
        break missingId;
      }

      // The cast requires the root itself to be a FrameLayout; any other root type throws
      // ClassCastException here even after all six lookups succeed.
      return new ViewPremiumMenuBinding((FrameLayout) rootView, premMenuBrand, premMenuList,
          premMenuProfileAvatar, premMenuProfileName, premMenuRail, premMenuScrim);
    }
    // Turns the numeric id into a full resource name such as "com.obrivio.tv:id/premMenuRail", so
    // the message says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
