/*
 * Gives the onboarding screen typed access to its root and five views: the avatar row, next
 * button, two title texts and the name input. bind resolves each child by id in a fixed order and
 * builds the immutable holder only once all are present. The first absent view aborts the call
 * with an exception naming it.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ActivityOnboardingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout avatarRow;

  @NonNull
  public final Button nextBtn;

  /**
   * Alias for the root FrameLayout, not a separate child view.
   */
  @NonNull
  public final FrameLayout onboardRoot;

  @NonNull
  public final TextView onboardSubtitle;

  @NonNull
  public final TextView onboardTitle;

  @NonNull
  public final EditText profileNameInput;

  private ActivityOnboardingBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout avatarRow, @NonNull Button nextBtn,
      @NonNull FrameLayout onboardRoot, @NonNull TextView onboardSubtitle,
      @NonNull TextView onboardTitle, @NonNull EditText profileNameInput) {
    this.rootView = rootView;
    this.avatarRow = avatarRow;
    this.nextBtn = nextBtn;
    this.onboardRoot = onboardRoot;
    this.onboardSubtitle = onboardSubtitle;
    this.onboardTitle = onboardTitle;
    this.profileNameInput = profileNameInput;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the tree; attachToParent only gates the addView below, so a true
    // flag needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOnboardingBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the failure message can name the missing view.
    int id;
    missingId: {
      // If avatarRow and nextBtn are found but onboardSubtitle is not, control leaves the block
      // with id equal to R.id.onboardSubtitle, and the later lookups never run.
      id = R.id.avatarRow;
      LinearLayout avatarRow = ViewBindings.findChildViewById(rootView, id);
      if (avatarRow == null) {
        break missingId;
      }

      id = R.id.nextBtn;
      Button nextBtn = ViewBindings.findChildViewById(rootView, id);
      if (nextBtn == null) {
        break missingId;
      }

      // Taken by cast because the id search covers only views beneath rootView; any root other
      // than a FrameLayout throws ClassCastException.
      FrameLayout onboardRoot = (FrameLayout) rootView;

      id = R.id.onboardSubtitle;
      TextView onboardSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (onboardSubtitle == null) {
        break missingId;
      }

      id = R.id.onboardTitle;
      TextView onboardTitle = ViewBindings.findChildViewById(rootView, id);
      if (onboardTitle == null) {
        break missingId;
      }

      id = R.id.profileNameInput;
      EditText profileNameInput = ViewBindings.findChildViewById(rootView, id);
      if (profileNameInput == null) {
        break missingId;
      }

      return new ActivityOnboardingBinding((FrameLayout) rootView, avatarRow, nextBtn, onboardRoot,
          onboardSubtitle, onboardTitle, profileNameInput);
    }
    // Reached only through a break, with id set to the lookup that failed; getResourceName turns
    // it into a readable package:id/name string.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
