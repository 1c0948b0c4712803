/*
 * Gives the profile settings screen typed access to its avatar grid, save and cancel texts, four
 * text inputs and two container views. The root is a ScrollView, exposed as profileSettingsScroll,
 * while profileSettingsRoot is a LinearLayout found inside it. bind looks up each required child
 * in a fixed order and returns the immutable holder only when every lookup succeeds. Otherwise it
 * throws, naming the first missing id.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ActivityProfileSettingsBinding implements ViewBinding {
  /**
   * getRoot returns this field with its concrete ScrollView type, so callers need no cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final GridLayout avatarGrid;

  @NonNull
  public final TextView btnCancelProfile;

  @NonNull
  public final TextView btnSaveProfile;

  @NonNull
  public final EditText inputBaseUrl;

  @NonNull
  public final EditText inputPassword;

  @NonNull
  public final EditText inputProfileName;

  @NonNull
  public final EditText inputUsername;

  /**
   * A child found by id and distinct from the root; profileSettingsScroll is the field that holds
   * the root.
   */
  @NonNull
  public final LinearLayout profileSettingsRoot;

  @NonNull
  public final ScrollView profileSettingsScroll;

  private ActivityProfileSettingsBinding(@NonNull ScrollView rootView,
      @NonNull GridLayout avatarGrid, @NonNull TextView btnCancelProfile,
      @NonNull TextView btnSaveProfile, @NonNull EditText inputBaseUrl,
      @NonNull EditText inputPassword, @NonNull EditText inputProfileName,
      @NonNull EditText inputUsername, @NonNull LinearLayout profileSettingsRoot,
      @NonNull ScrollView profileSettingsScroll) {
    this.rootView = rootView;
    this.avatarGrid = avatarGrid;
    this.btnCancelProfile = btnCancelProfile;
    this.btnSaveProfile = btnSaveProfile;
    this.inputBaseUrl = inputBaseUrl;
    this.inputPassword = inputPassword;
    this.inputProfileName = inputProfileName;
    this.inputUsername = inputUsername;
    this.profileSettingsRoot = profileSettingsRoot;
    this.profileSettingsScroll = profileSettingsScroll;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfileSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the tree; attachToParent only controls the addView below, which
    // needs a non-null parent when the flag is true.
    View root = inflater.inflate(R.layout.activity_profile_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfileSettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the failure message can name the missing view.
    int id;
    missingId: {
      // Lookups stop at the first miss. If avatarGrid, both buttons and inputBaseUrl resolve but
      // inputPassword does not, id is left at R.id.inputPassword and the remaining lookups are
      // skipped.
      id = R.id.avatarGrid;
      GridLayout avatarGrid = ViewBindings.findChildViewById(rootView, id);
      if (avatarGrid == null) {
        break missingId;
      }

      id = R.id.btnCancelProfile;
      TextView btnCancelProfile = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelProfile == null) {
        break missingId;
      }

      id = R.id.btnSaveProfile;
      TextView btnSaveProfile = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveProfile == null) {
        break missingId;
      }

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

      id = R.id.inputUsername;
      EditText inputUsername = ViewBindings.findChildViewById(rootView, id);
      if (inputUsername == null) {
        break missingId;
      }

      // This lookup searches only beneath the root, so profileSettingsRoot must be a descendant,
      // not the ScrollView itself.
      id = R.id.profileSettingsRoot;
      LinearLayout profileSettingsRoot = ViewBindings.findChildViewById(rootView, id);
      if (profileSettingsRoot == null) {
        break missingId;
      }

      // The root is cast rather than looked up; a root that is not a ScrollView throws
      // ClassCastException here, after all child lookups have passed.
      ScrollView profileSettingsScroll = (ScrollView) rootView;

      return new ActivityProfileSettingsBinding((ScrollView) rootView, avatarGrid, btnCancelProfile,
          btnSaveProfile, inputBaseUrl, inputPassword, inputProfileName, inputUsername,
          profileSettingsRoot, profileSettingsScroll);
    }
    // Only reached through a break; getResourceName converts the failing id to a package:id/name
    // string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
