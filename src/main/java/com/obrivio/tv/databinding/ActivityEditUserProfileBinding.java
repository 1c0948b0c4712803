/*
 * Holds typed references to the views of the activity_edit_user_profile layout so callers can skip
 * repeated id lookups. Callers get an instance from inflate, which builds the layout and hands its
 * top view to bind, or by calling bind on a view they already have. bind resolves each required
 * child by id and throws a NullPointerException naming the first id it cannot find, so a
 * constructed binding has every field set. The root field and getRoot both refer to the top-level
 * FrameLayout passed to bind.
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

public final class ActivityEditUserProfileBinding implements ViewBinding {
  /**
   * The view passed to bind, which getRoot returns; it must be a FrameLayout, or the casts in bind
   * throw ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView activeProfileLine;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final LinearLayout gateRow;

  @NonNull
  public final TextView gateValue;

  @NonNull
  public final RecyclerView profileList;

  /**
   * The same object as rootView, exposed under the layout's own id rather than looked up as a
   * child.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  private ActivityEditUserProfileBinding(@NonNull FrameLayout rootView,
      @NonNull TextView activeProfileLine, @NonNull TextView btnBack,
      @NonNull LinearLayout gateRow, @NonNull TextView gateValue,
      @NonNull RecyclerView profileList, @NonNull FrameLayout root, @NonNull TextView subtitle,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.activeProfileLine = activeProfileLine;
    this.btnBack = btnBack;
    this.gateRow = gateRow;
    this.gateValue = gateValue;
    this.profileList = profileList;
    this.root = root;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEditUserProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a hierarchy with no parent and attaches nothing, so the top view's layout_ attributes
    // have nothing to resolve against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEditUserProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching the view; parent only supplies layout
    // params, and addView below does the attaching, so a null parent is allowed only when
    // attachToParent is false.
    View root = inflater.inflate(R.layout.activity_edit_user_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEditUserProfileBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first one missing breaks out to the error below.
    int id;
    missingId: {
      id = R.id.activeProfileLine;
      TextView activeProfileLine = ViewBindings.findChildViewById(rootView, id);
      if (activeProfileLine == null) {
        break missingId;
      }

      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.gateRow;
      LinearLayout gateRow = ViewBindings.findChildViewById(rootView, id);
      if (gateRow == null) {
        break missingId;
      }

      id = R.id.gateValue;
      TextView gateValue = ViewBindings.findChildViewById(rootView, id);
      if (gateValue == null) {
        break missingId;
      }

      id = R.id.profileList;
      RecyclerView profileList = ViewBindings.findChildViewById(rootView, id);
      if (profileList == null) {
        break missingId;
      }

      FrameLayout root = (FrameLayout) rootView;

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ActivityEditUserProfileBinding((FrameLayout) rootView, activeProfileLine, btnBack,
          gateRow, gateValue, profileList, root, subtitle, title);
    }
    // id still holds the lookup that failed: if activeProfileLine is found but btnBack is not, the
    // message names btnBack.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
