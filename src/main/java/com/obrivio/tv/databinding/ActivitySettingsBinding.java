/*
 * Gives the settings screen typed access to its buttons, switches, buffering pill and spinner, two
 * text inputs and containers. The root is a ScrollView, exposed again as settingsScroll, while
 * settingsRoot is a LinearLayout found inside it. Either inflate overload builds the layout and
 * passes it to bind. bind resolves the fourteen child views by id in a fixed order and builds the
 * immutable holder only when all of them exist; the first missing one aborts the call with an
 * exception naming it.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Exposed through getRoot with its concrete ScrollView type; settingsScroll holds the same
   * object.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button advancedSettingsButton;

  /**
   * Switch fields use the platform android.widget.Switch, so the layout's view must be that class
   * or a subclass for the assignment in bind to succeed.
   */
  @NonNull
  public final Switch autoReconnectSwitch;

  @NonNull
  public final FrameLayout bufferingPill;

  @NonNull
  public final Spinner bufferingPresetSpinner;

  @NonNull
  public final Button credentialsButton;

  @NonNull
  public final Switch debugSwitch;

  @NonNull
  public final Switch favoritesOnlySwitch;

  @NonNull
  public final Button goveeSettingsButton;

  @NonNull
  public final EditText inputPreferredChannelId;

  @NonNull
  public final EditText inputTmdbReadToken;

  @NonNull
  public final Switch miniPreviewSwitch;

  @NonNull
  public final Switch preventStandbySwitch;

  /**
   * A descendant found by id, distinct from the scrolling root.
   */
  @NonNull
  public final LinearLayout settingsRoot;

  @NonNull
  public final Button settingsSaveButton;

  @NonNull
  public final ScrollView settingsScroll;

  private ActivitySettingsBinding(@NonNull ScrollView rootView,
      @NonNull Button advancedSettingsButton, @NonNull Switch autoReconnectSwitch,
      @NonNull FrameLayout bufferingPill, @NonNull Spinner bufferingPresetSpinner,
      @NonNull Button credentialsButton, @NonNull Switch debugSwitch,
      @NonNull Switch favoritesOnlySwitch, @NonNull Button goveeSettingsButton,
      @NonNull EditText inputPreferredChannelId, @NonNull EditText inputTmdbReadToken,
      @NonNull Switch miniPreviewSwitch, @NonNull Switch preventStandbySwitch,
      @NonNull LinearLayout settingsRoot, @NonNull Button settingsSaveButton,
      @NonNull ScrollView settingsScroll) {
    this.rootView = rootView;
    this.advancedSettingsButton = advancedSettingsButton;
    this.autoReconnectSwitch = autoReconnectSwitch;
    this.bufferingPill = bufferingPill;
    this.bufferingPresetSpinner = bufferingPresetSpinner;
    this.credentialsButton = credentialsButton;
    this.debugSwitch = debugSwitch;
    this.favoritesOnlySwitch = favoritesOnlySwitch;
    this.goveeSettingsButton = goveeSettingsButton;
    this.inputPreferredChannelId = inputPreferredChannelId;
    this.inputTmdbReadToken = inputTmdbReadToken;
    this.miniPreviewSwitch = miniPreviewSwitch;
    this.preventStandbySwitch = preventStandbySwitch;
    this.settingsRoot = settingsRoot;
    this.settingsSaveButton = settingsSaveButton;
    this.settingsScroll = settingsScroll;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no parent layout parameters are applied and the tree stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach; attachToParent only controls the addView below,
    // which needs a non-null parent when the flag is true.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the failure message can name the missing view.
    int id;
    missingId: {
      // Lookups run in a fixed order and break at the first miss, so each call reports one missing
      // view. If the first four resolve but credentialsButton does not, id keeps
      // R.id.credentialsButton and the nine lookups after it never run.
      id = R.id.advancedSettingsButton;
      Button advancedSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (advancedSettingsButton == null) {
        break missingId;
      }

      id = R.id.autoReconnectSwitch;
      Switch autoReconnectSwitch = ViewBindings.findChildViewById(rootView, id);
      if (autoReconnectSwitch == null) {
        break missingId;
      }

      id = R.id.bufferingPill;
      FrameLayout bufferingPill = ViewBindings.findChildViewById(rootView, id);
      if (bufferingPill == null) {
        break missingId;
      }

      id = R.id.bufferingPresetSpinner;
      Spinner bufferingPresetSpinner = ViewBindings.findChildViewById(rootView, id);
      if (bufferingPresetSpinner == null) {
        break missingId;
      }

      id = R.id.credentialsButton;
      Button credentialsButton = ViewBindings.findChildViewById(rootView, id);
      if (credentialsButton == null) {
        break missingId;
      }

      id = R.id.debugSwitch;
      Switch debugSwitch = ViewBindings.findChildViewById(rootView, id);
      if (debugSwitch == null) {
        break missingId;
      }

      id = R.id.favoritesOnlySwitch;
      Switch favoritesOnlySwitch = ViewBindings.findChildViewById(rootView, id);
      if (favoritesOnlySwitch == null) {
        break missingId;
      }

      id = R.id.goveeSettingsButton;
      Button goveeSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (goveeSettingsButton == null) {
        break missingId;
      }

      id = R.id.inputPreferredChannelId;
      EditText inputPreferredChannelId = ViewBindings.findChildViewById(rootView, id);
      if (inputPreferredChannelId == null) {
        break missingId;
      }

      id = R.id.inputTmdbReadToken;
      EditText inputTmdbReadToken = ViewBindings.findChildViewById(rootView, id);
      if (inputTmdbReadToken == null) {
        break missingId;
      }

      id = R.id.miniPreviewSwitch;
      Switch miniPreviewSwitch = ViewBindings.findChildViewById(rootView, id);
      if (miniPreviewSwitch == null) {
        break missingId;
      }

      id = R.id.preventStandbySwitch;
      Switch preventStandbySwitch = ViewBindings.findChildViewById(rootView, id);
      if (preventStandbySwitch == null) {
        break missingId;
      }

      // findChildViewById searches only below rootView, so this must be a child inside the
      // ScrollView, not the ScrollView itself.
      id = R.id.settingsRoot;
      LinearLayout settingsRoot = ViewBindings.findChildViewById(rootView, id);
      if (settingsRoot == null) {
        break missingId;
      }

      id = R.id.settingsSaveButton;
      Button settingsSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsSaveButton == null) {
        break missingId;
      }

      // The root is cast rather than looked up; a root that is not a ScrollView throws
      // ClassCastException here, after every child lookup has passed.
      ScrollView settingsScroll = (ScrollView) rootView;

      // rootView and settingsScroll are passed as the same object, so the root appears twice in
      // the holder.
      return new ActivitySettingsBinding((ScrollView) rootView, advancedSettingsButton,
          autoReconnectSwitch, bufferingPill, bufferingPresetSpinner, credentialsButton,
          debugSwitch, favoritesOnlySwitch, goveeSettingsButton, inputPreferredChannelId,
          inputTmdbReadToken, miniPreviewSwitch, preventStandbySwitch, settingsRoot,
          settingsSaveButton, settingsScroll);
    }
    // Reached only through a break; getResourceName turns the stored id into a package:id/name
    // string, such as one ending in id/credentialsButton for the case above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
