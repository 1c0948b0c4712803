/*
 * Binds the activity_first_run layout: a FrameLayout root holding three LinearLayout step
 * containers, six EditText inputs, title and subtitle TextViews, back and next TextViews and a
 * GridLayout named avatarGrid. inflate builds the layout and passes its top view to bind, which
 * also works on a view built elsewhere. bind looks up each child by id, takes firstRunRoot from
 * the root itself, and throws a NullPointerException naming the first missing id, so a returned
 * binding has all fifteen public fields set.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ActivityFirstRunBinding implements ViewBinding {
  /**
   * The top view given to bind, also exposed as firstRunRoot; it must be a FrameLayout, or bind's
   * casts fail.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final GridLayout avatarGrid;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView btnNext;

  @NonNull
  public final FrameLayout firstRunRoot;

  @NonNull
  public final TextView firstRunSubtitle;

  @NonNull
  public final TextView firstRunTitle;

  /**
   * The six EditText fields give the caller direct access to the entered text; the binding neither
   * reads nor checks any of it.
   */
  @NonNull
  public final EditText inputBaseUrl;

  @NonNull
  public final EditText inputPassword;

  @NonNull
  public final EditText inputProfileName;

  @NonNull
  public final EditText inputState;

  @NonNull
  public final EditText inputUsername;

  @NonNull
  public final EditText inputZip;

  /**
   * stepLocation, stepProfile and stepXtream are all bound at once, whichever step is showing; the
   * binding sets no visibility itself.
   */
  @NonNull
  public final LinearLayout stepLocation;

  @NonNull
  public final LinearLayout stepProfile;

  @NonNull
  public final LinearLayout stepXtream;

  private ActivityFirstRunBinding(@NonNull FrameLayout rootView, @NonNull GridLayout avatarGrid,
      @NonNull TextView btnBack, @NonNull TextView btnNext, @NonNull FrameLayout firstRunRoot,
      @NonNull TextView firstRunSubtitle, @NonNull TextView firstRunTitle,
      @NonNull EditText inputBaseUrl, @NonNull EditText inputPassword,
      @NonNull EditText inputProfileName, @NonNull EditText inputState,
      @NonNull EditText inputUsername, @NonNull EditText inputZip, @NonNull LinearLayout stepLocation,
      @NonNull LinearLayout stepProfile, @NonNull LinearLayout stepXtream) {
    this.rootView = rootView;
    this.avatarGrid = avatarGrid;
    this.btnBack = btnBack;
    this.btnNext = btnNext;
    this.firstRunRoot = firstRunRoot;
    this.firstRunSubtitle = firstRunSubtitle;
    this.firstRunTitle = firstRunTitle;
    this.inputBaseUrl = inputBaseUrl;
    this.inputPassword = inputPassword;
    this.inputProfileName = inputProfileName;
    this.inputState = inputState;
    this.inputUsername = inputUsername;
    this.inputZip = inputZip;
    this.stepLocation = stepLocation;
    this.stepProfile = stepProfile;
    this.stepXtream = stepXtream;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFirstRunBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so nothing is attached and the root's layout_ attributes are not applied
    // until the caller adds the view somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFirstRunBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the call returns the layout's own root rather than parent, which
    // is the view bind expects.
    View root = inflater.inflate(R.layout.activity_first_run, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFirstRunBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first one missing breaks out to the error below.
    int id;
    missingId: {
      id = R.id.avatarGrid;
      GridLayout avatarGrid = ViewBindings.findChildViewById(rootView, id);
      if (avatarGrid == null) {
        break missingId;
      }

      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnNext;
      TextView btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      // The root itself, so it needs no null check; id keeps btnNext's value through this step.
      FrameLayout firstRunRoot = (FrameLayout) rootView;

      id = R.id.firstRunSubtitle;
      TextView firstRunSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (firstRunSubtitle == null) {
        break missingId;
      }

      id = R.id.firstRunTitle;
      TextView firstRunTitle = ViewBindings.findChildViewById(rootView, id);
      if (firstRunTitle == null) {
        break missingId;
      }

      // From here to stepXtream the lookups continue in field order; if, say, inputPassword and
      // inputZip are both absent, only inputPassword is reported.
      id = R.id.inputBaseUrl;
      EditText inputBaseUrl = ViewBindings.findChildViewById(rootView, id);
      if (inputBaseUrl == null) {
        break missingId;
      }

      id = R.id.inputPassword;
      EditText inputPassword = ViewBindings.findChildViewById(rootView, id);
      if (inputPassword == null) {
        break missingId;
      }

      id = R.id.inputProfileName;
      EditText inputProfileName = ViewBindings.findChildViewById(rootView, id);
      if (inputProfileName == null) {
        break missingId;
      }

      id = R.id.inputState;
      EditText inputState = ViewBindings.findChildViewById(rootView, id);
      if (inputState == null) {
        break missingId;
      }

      id = R.id.inputUsername;
      EditText inputUsername = ViewBindings.findChildViewById(rootView, id);
      if (inputUsername == null) {
        break missingId;
      }

      id = R.id.inputZip;
      EditText inputZip = ViewBindings.findChildViewById(rootView, id);
      if (inputZip == null) {
        break missingId;
      }

      id = R.id.stepLocation;
      LinearLayout stepLocation = ViewBindings.findChildViewById(rootView, id);
      if (stepLocation == null) {
        break missingId;
      }

      id = R.id.stepProfile;
      LinearLayout stepProfile = ViewBindings.findChildViewById(rootView, id);
      if (stepProfile == null) {
        break missingId;
      }

      id = R.id.stepXtream;
      LinearLayout stepXtream = ViewBindings.findChildViewById(rootView, id);
      if (stepXtream == null) {
        break missingId;
      }

      // Runs only after the last lookup, stepXtream, has succeeded.
      return new ActivityFirstRunBinding((FrameLayout) rootView, avatarGrid, btnBack, btnNext,
          firstRunRoot, firstRunSubtitle, firstRunTitle, inputBaseUrl, inputPassword,
          inputProfileName, inputState, inputUsername, inputZip, stepLocation, stepProfile,
          stepXtream);
    }
    // The message carries the resolved resource name, so a missing view is identified by name
    // rather than by its numeric id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
