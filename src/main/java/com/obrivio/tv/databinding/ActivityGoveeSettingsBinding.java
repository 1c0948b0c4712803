/*
 * Binds the settings layout, rooted in a ScrollView, to one final field per control: text inputs,
 * switches, buttons, row layouts, a list, labels and a progress bar. The inflate methods build the
 * tree from the layout resource and pass its root to bind. bind fetches each required view by id
 * in a fixed order, stops at the first one absent, and throws with that id's resource name. One
 * field is the root itself, taken by a cast, so getRoot and that field return the same ScrollView.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

/**
 * Holds view references only. Every field is set once in the private constructor, so instances
 * come only from bind and are never pointed at a different tree afterwards.
 */
public final class ActivityGoveeSettingsBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows the declared return type to
   * ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText apiKeyInput;

  @NonNull
  public final TextView apiKeyLabel;

  @NonNull
  public final Switch brightenOnPauseSwitch;

  @NonNull
  public final Button chooseDevicesBtn;

  /**
   * Although the picker layout uses the same id name for its list, each bind searches only its own
   * root, so the two bindings never share this view.
   */
  @NonNull
  public final RecyclerView devicesList;

  @NonNull
  public final Switch dimOnPlaybackSwitch;

  @NonNull
  public final EditText dimPercentInput;

  @NonNull
  public final Switch enabledSwitch;

  @NonNull
  public final Button fetchDevicesBtn;

  /**
   * This LinearLayout is found by id inside the tree, unlike the ScrollView field below, which is
   * the root view itself.
   */
  @NonNull
  public final LinearLayout goveeRoot;

  @NonNull
  public final ScrollView goveeScroll;

  @NonNull
  public final Switch offOnPlaybackSwitch;

  @NonNull
  public final EditText pausePercentInput;

  @NonNull
  public final ProgressBar progress;

  /**
   * Each behaviour has both a row LinearLayout and a Switch field, so callers can reach the
   * container and the control separately.
   */
  @NonNull
  public final LinearLayout rowBrightenOnPause;

  @NonNull
  public final LinearLayout rowDimOnPlayback;

  @NonNull
  public final LinearLayout rowEnable;

  @NonNull
  public final LinearLayout rowOffOnPlayback;

  @NonNull
  public final LinearLayout rowSignalBuffering;

  @NonNull
  public final Button saveBehaviorsBtn;

  @NonNull
  public final Button saveKeyBtn;

  @NonNull
  public final Button saveSpaceBtn;

  @NonNull
  public final TextView selectedCount;

  @NonNull
  public final Switch signalBufferingSwitch;

  @NonNull
  public final EditText spaceNameInput;

  @NonNull
  public final TextView spaceNameLabel;

  @NonNull
  public final Button testCoolBtn;

  @NonNull
  public final Button testDimBtn;

  @NonNull
  public final Button testOffBtn;

  @NonNull
  public final Button testOnBtn;

  @NonNull
  public final Button testWarmBtn;

  @NonNull
  public final TextView titleText;

  /**
   * Arguments must come in exactly this order. Many share a type (Button, Switch, EditText,
   * LinearLayout), so a swapped pair would still compile and bind the wrong view to a field.
   */
  private ActivityGoveeSettingsBinding(@NonNull ScrollView rootView, @NonNull EditText apiKeyInput,
      @NonNull TextView apiKeyLabel, @NonNull Switch brightenOnPauseSwitch,
      @NonNull Button chooseDevicesBtn, @NonNull RecyclerView devicesList,
      @NonNull Switch dimOnPlaybackSwitch, @NonNull EditText dimPercentInput,
      @NonNull Switch enabledSwitch, @NonNull Button fetchDevicesBtn,
      @NonNull LinearLayout goveeRoot, @NonNull ScrollView goveeScroll,
      @NonNull Switch offOnPlaybackSwitch, @NonNull EditText pausePercentInput,
      @NonNull ProgressBar progress, @NonNull LinearLayout rowBrightenOnPause,
      @NonNull LinearLayout rowDimOnPlayback, @NonNull LinearLayout rowEnable,
      @NonNull LinearLayout rowOffOnPlayback, @NonNull LinearLayout rowSignalBuffering,
      @NonNull Button saveBehaviorsBtn, @NonNull Button saveKeyBtn, @NonNull Button saveSpaceBtn,
      @NonNull TextView selectedCount, @NonNull Switch signalBufferingSwitch,
      @NonNull EditText spaceNameInput, @NonNull TextView spaceNameLabel,
      @NonNull Button testCoolBtn, @NonNull Button testDimBtn, @NonNull Button testOffBtn,
      @NonNull Button testOnBtn, @NonNull Button testWarmBtn, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.apiKeyInput = apiKeyInput;
    this.apiKeyLabel = apiKeyLabel;
    this.brightenOnPauseSwitch = brightenOnPauseSwitch;
    this.chooseDevicesBtn = chooseDevicesBtn;
    this.devicesList = devicesList;
    this.dimOnPlaybackSwitch = dimOnPlaybackSwitch;
    this.dimPercentInput = dimPercentInput;
    this.enabledSwitch = enabledSwitch;
    this.fetchDevicesBtn = fetchDevicesBtn;
    this.goveeRoot = goveeRoot;
    this.goveeScroll = goveeScroll;
    this.offOnPlaybackSwitch = offOnPlaybackSwitch;
    this.pausePercentInput = pausePercentInput;
    this.progress = progress;
    this.rowBrightenOnPause = rowBrightenOnPause;
    this.rowDimOnPlayback = rowDimOnPlayback;
    this.rowEnable = rowEnable;
    this.rowOffOnPlayback = rowOffOnPlayback;
    this.rowSignalBuffering = rowSignalBuffering;
    this.saveBehaviorsBtn = saveBehaviorsBtn;
    this.saveKeyBtn = saveKeyBtn;
    this.saveSpaceBtn = saveSpaceBtn;
    this.selectedCount = selectedCount;
    this.signalBufferingSwitch = signalBufferingSwitch;
    this.spaceNameInput = spaceNameInput;
    this.spaceNameLabel = spaceNameLabel;
    this.testCoolBtn = testCoolBtn;
    this.testDimBtn = testDimBtn;
    this.testOffBtn = testOffBtn;
    this.testOnBtn = testOnBtn;
    this.testWarmBtn = testWarmBtn;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGoveeSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // The returned root has no parent, so the caller can place it anywhere, for instance by
    // passing getRoot to setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGoveeSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent lets the inflater create LayoutParams of the right type for it, while false here
    // keeps the inflater from adding the view. That leaves addView below as the only attach path,
    // and with attachToParent true, parent must not be null.
    View root = inflater.inflate(R.layout.activity_govee_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGoveeSettingsBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id so it can be reported.
    int id;
    missingId: {
      // Each step sets id before searching, so when a lookup breaks out, the failure path reads
      // exactly the id that was being looked for.
      id = R.id.apiKeyInput;
      // findChildViewById returns null when no descendant of the root has this id. That null is
      // the only case routed to the missing-view exception.
      EditText apiKeyInput = ViewBindings.findChildViewById(rootView, id);
      if (apiKeyInput == null) {
        break missingId;
      }

      id = R.id.apiKeyLabel;
      TextView apiKeyLabel = ViewBindings.findChildViewById(rootView, id);
      if (apiKeyLabel == null) {
        break missingId;
      }

      id = R.id.brightenOnPauseSwitch;
      Switch brightenOnPauseSwitch = ViewBindings.findChildViewById(rootView, id);
      if (brightenOnPauseSwitch == null) {
        break missingId;
      }

      id = R.id.chooseDevicesBtn;
      Button chooseDevicesBtn = ViewBindings.findChildViewById(rootView, id);
      if (chooseDevicesBtn == null) {
        break missingId;
      }

      id = R.id.devicesList;
      RecyclerView devicesList = ViewBindings.findChildViewById(rootView, id);
      if (devicesList == null) {
        break missingId;
      }

      id = R.id.dimOnPlaybackSwitch;
      Switch dimOnPlaybackSwitch = ViewBindings.findChildViewById(rootView, id);
      if (dimOnPlaybackSwitch == null) {
        break missingId;
      }

      id = R.id.dimPercentInput;
      EditText dimPercentInput = ViewBindings.findChildViewById(rootView, id);
      if (dimPercentInput == null) {
        break missingId;
      }

      id = R.id.enabledSwitch;
      Switch enabledSwitch = ViewBindings.findChildViewById(rootView, id);
      if (enabledSwitch == null) {
        break missingId;
      }

      id = R.id.fetchDevicesBtn;
      Button fetchDevicesBtn = ViewBindings.findChildViewById(rootView, id);
      if (fetchDevicesBtn == null) {
        break missingId;
      }

      id = R.id.goveeRoot;
      LinearLayout goveeRoot = ViewBindings.findChildViewById(rootView, id);
      if (goveeRoot == null) {
        break missingId;
      }

      // This is a cast of the root, not a lookup, so it sets no id and can never take the
      // missing-view path. A root of another type throws ClassCastException here, after the
      // earlier lookups have already succeeded.
      ScrollView goveeScroll = (ScrollView) rootView;

      id = R.id.offOnPlaybackSwitch;
      Switch offOnPlaybackSwitch = ViewBindings.findChildViewById(rootView, id);
      if (offOnPlaybackSwitch == null) {
        break missingId;
      }

      id = R.id.pausePercentInput;
      EditText pausePercentInput = ViewBindings.findChildViewById(rootView, id);
      if (pausePercentInput == null) {
        break missingId;
      }

      id = R.id.progress;
      // Bound like the other views; nothing here sets its visibility or progress, which stay as
      // the layout declares them.
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.rowBrightenOnPause;
      LinearLayout rowBrightenOnPause = ViewBindings.findChildViewById(rootView, id);
      if (rowBrightenOnPause == null) {
        break missingId;
      }

      id = R.id.rowDimOnPlayback;
      LinearLayout rowDimOnPlayback = ViewBindings.findChildViewById(rootView, id);
      if (rowDimOnPlayback == null) {
        break missingId;
      }

      id = R.id.rowEnable;
      LinearLayout rowEnable = ViewBindings.findChildViewById(rootView, id);
      if (rowEnable == null) {
        break missingId;
      }

      id = R.id.rowOffOnPlayback;
      LinearLayout rowOffOnPlayback = ViewBindings.findChildViewById(rootView, id);
      if (rowOffOnPlayback == null) {
        break missingId;
      }

      id = R.id.rowSignalBuffering;
      LinearLayout rowSignalBuffering = ViewBindings.findChildViewById(rootView, id);
      if (rowSignalBuffering == null) {
        break missingId;
      }

      id = R.id.saveBehaviorsBtn;
      Button saveBehaviorsBtn = ViewBindings.findChildViewById(rootView, id);
      if (saveBehaviorsBtn == null) {
        break missingId;
      }

      id = R.id.saveKeyBtn;
      Button saveKeyBtn = ViewBindings.findChildViewById(rootView, id);
      if (saveKeyBtn == null) {
        break missingId;
      }

      id = R.id.saveSpaceBtn;
      Button saveSpaceBtn = ViewBindings.findChildViewById(rootView, id);
      if (saveSpaceBtn == null) {
        break missingId;
      }

      id = R.id.selectedCount;
      TextView selectedCount = ViewBindings.findChildViewById(rootView, id);
      if (selectedCount == null) {
        break missingId;
      }

      id = R.id.signalBufferingSwitch;
      Switch signalBufferingSwitch = ViewBindings.findChildViewById(rootView, id);
      if (signalBufferingSwitch == null) {
        break missingId;
      }

      id = R.id.spaceNameInput;
      EditText spaceNameInput = ViewBindings.findChildViewById(rootView, id);
      if (spaceNameInput == null) {
        break missingId;
      }

      id = R.id.spaceNameLabel;
      TextView spaceNameLabel = ViewBindings.findChildViewById(rootView, id);
      if (spaceNameLabel == null) {
        break missingId;
      }

      id = R.id.testCoolBtn;
      Button testCoolBtn = ViewBindings.findChildViewById(rootView, id);
      if (testCoolBtn == null) {
        break missingId;
      }

      id = R.id.testDimBtn;
      Button testDimBtn = ViewBindings.findChildViewById(rootView, id);
      if (testDimBtn == null) {
        break missingId;
      }

      id = R.id.testOffBtn;
      Button testOffBtn = ViewBindings.findChildViewById(rootView, id);
      if (testOffBtn == null) {
        break missingId;
      }

      id = R.id.testOnBtn;
      Button testOnBtn = ViewBindings.findChildViewById(rootView, id);
      if (testOnBtn == null) {
        break missingId;
      }

      id = R.id.testWarmBtn;
      Button testWarmBtn = ViewBindings.findChildViewById(rootView, id);
      if (testWarmBtn == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Argument order must match the constructor exactly. The root is cast again here and also
      // passed as the ScrollView field, so both references point at one object.
      return new ActivityGoveeSettingsBinding((ScrollView) rootView, apiKeyInput, apiKeyLabel,
          brightenOnPauseSwitch, chooseDevicesBtn, devicesList, dimOnPlaybackSwitch,
          dimPercentInput, enabledSwitch, fetchDevicesBtn, goveeRoot, goveeScroll,
          offOnPlaybackSwitch, pausePercentInput, progress, rowBrightenOnPause, rowDimOnPlayback,
          rowEnable, rowOffOnPlayback, rowSignalBuffering, saveBehaviorsBtn, saveKeyBtn,
          saveSpaceBtn, selectedCount, signalBufferingSwitch, spaceNameInput, spaceNameLabel,
          testCoolBtn, testDimBtn, testOffBtn, testOnBtn, testWarmBtn, titleText);
    }
    // Reached only through a break, so id names the single view that was missing. For example, a
    // layout lacking saveKeyBtn but having every earlier view yields a message ending in
    // id/saveKeyBtn.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, rather than returning a partial binding, keeps every NonNull field actually
    // non-null for callers.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
