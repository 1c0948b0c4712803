/*
 * Binds the sports-follow screen: five Spinner fields and two TextView buttons, all children of a
 * LinearLayout root. `inflate` creates the tree from R.layout.activity_sports_follow and delegates
 * to `bind`, which fetches each child by ID. If a child is missing, `bind` throws a
 * NullPointerException naming the first one not found. `getRoot` returns the LinearLayout handed
 * to the constructor.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ActivitySportsFollowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Spinner sportsCfbSpinner;

  @NonNull
  public final TextView sportsClearButton;

  @NonNull
  public final Spinner sportsMlbSpinner;

  @NonNull
  public final Spinner sportsNbaSpinner;

  @NonNull
  public final Spinner sportsNflSpinner;

  @NonNull
  public final Spinner sportsNhlSpinner;

  @NonNull
  public final TextView sportsSaveButton;

  /**
   * Only `bind` calls this private constructor, after every lookup has returned a non-null view.
   * So each public field is set once and is never null for the binding's lifetime.
   */
  private ActivitySportsFollowBinding(@NonNull LinearLayout rootView,
      @NonNull Spinner sportsCfbSpinner, @NonNull TextView sportsClearButton,
      @NonNull Spinner sportsMlbSpinner, @NonNull Spinner sportsNbaSpinner,
      @NonNull Spinner sportsNflSpinner, @NonNull Spinner sportsNhlSpinner,
      @NonNull TextView sportsSaveButton) {
    this.rootView = rootView;
    this.sportsCfbSpinner = sportsCfbSpinner;
    this.sportsClearButton = sportsClearButton;
    this.sportsMlbSpinner = sportsMlbSpinner;
    this.sportsNbaSpinner = sportsNbaSpinner;
    this.sportsNflSpinner = sportsNflSpinner;
    this.sportsNhlSpinner = sportsNhlSpinner;
    this.sportsSaveButton = sportsSaveButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySportsFollowBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflated root gets no layout params from a container and is not
    // attached. The caller must place `getRoot()` in the view hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySportsFollowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attachToParent is true, so the view is added by the explicit
    // `addView` below and `parent` only supplies layout params. A true flag with a null parent
    // throws at `addView`.
    View root = inflater.inflate(R.layout.activity_sports_follow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySportsFollowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // `id` is updated before each lookup, so when a lookup returns null, the break leaves `id`
    // holding that view's ID. Lookups run in field order, so with both `sportsMlbSpinner` and
    // `sportsNhlSpinner` absent, the message names `sportsMlbSpinner`.
    missingId: {
      id = R.id.sportsCfbSpinner;
      Spinner sportsCfbSpinner = ViewBindings.findChildViewById(rootView, id);
      if (sportsCfbSpinner == null) {
        break missingId;
      }

      id = R.id.sportsClearButton;
      TextView sportsClearButton = ViewBindings.findChildViewById(rootView, id);
      if (sportsClearButton == null) {
        break missingId;
      }

      id = R.id.sportsMlbSpinner;
      Spinner sportsMlbSpinner = ViewBindings.findChildViewById(rootView, id);
      if (sportsMlbSpinner == null) {
        break missingId;
      }

      id = R.id.sportsNbaSpinner;
      Spinner sportsNbaSpinner = ViewBindings.findChildViewById(rootView, id);
      if (sportsNbaSpinner == null) {
        break missingId;
      }

      id = R.id.sportsNflSpinner;
      Spinner sportsNflSpinner = ViewBindings.findChildViewById(rootView, id);
      if (sportsNflSpinner == null) {
        break missingId;
      }

      id = R.id.sportsNhlSpinner;
      Spinner sportsNhlSpinner = ViewBindings.findChildViewById(rootView, id);
      if (sportsNhlSpinner == null) {
        break missingId;
      }

      id = R.id.sportsSaveButton;
      TextView sportsSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (sportsSaveButton == null) {
        break missingId;
      }

      // This cast runs only after all seven lookups have succeeded, and it throws
      // ClassCastException if the layout's root is not a LinearLayout.
      return new ActivitySportsFollowBinding((LinearLayout) rootView, sportsCfbSpinner,
          sportsClearButton, sportsMlbSpinner, sportsNbaSpinner, sportsNflSpinner, sportsNhlSpinner,
          sportsSaveButton);
    }
    // `getResourceName` turns the numeric ID into its package:type/entry name for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
