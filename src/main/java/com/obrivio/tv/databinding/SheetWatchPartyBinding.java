/*
 * Binds the sheet_watch_party layout, a ScrollView holding a session banner and label, host and
 * LAN host lists with their status text, a join code input, display name and room code text, and
 * six buttons. inflate creates the tree and passes it to bind, which checks fifteen children in a
 * fixed order before calling the private constructor. Only view references are stored, so state
 * such as the typed join code lives in the views themselves. A layout missing any of the fifteen
 * stops bind with an exception naming it.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class SheetWatchPartyBinding implements ViewBinding {
  /**
   * Unlike the other fields it has no ID lookup and no public field of its own; it is reachable
   * only through getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout wpActiveSessionBanner;

  @NonNull
  public final TextView wpActiveSessionLabel;

  @NonNull
  public final Button wpBtnDismiss;

  @NonNull
  public final Button wpBtnEditCode;

  @NonNull
  public final Button wpBtnEditName;

  @NonNull
  public final Button wpBtnHost;

  @NonNull
  public final Button wpBtnJoin;

  @NonNull
  public final Button wpBtnLeave;

  /**
   * wpHostsList and wpLanHostsList are plain LinearLayouts, so their entries are whatever child
   * views are added to them.
   */
  @NonNull
  public final LinearLayout wpHostsList;

  @NonNull
  public final TextView wpHostsStatus;

  @NonNull
  public final EditText wpJoinCodeInput;

  @NonNull
  public final LinearLayout wpLanHostsList;

  @NonNull
  public final TextView wpLanStatus;

  @NonNull
  public final TextView wpYourDisplayName;

  @NonNull
  public final TextView wpYourRoomCode;

  /**
   * Called only by bind after every lookup succeeded, so no argument is null.
   */
  private SheetWatchPartyBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout wpActiveSessionBanner, @NonNull TextView wpActiveSessionLabel,
      @NonNull Button wpBtnDismiss, @NonNull Button wpBtnEditCode, @NonNull Button wpBtnEditName,
      @NonNull Button wpBtnHost, @NonNull Button wpBtnJoin, @NonNull Button wpBtnLeave,
      @NonNull LinearLayout wpHostsList, @NonNull TextView wpHostsStatus,
      @NonNull EditText wpJoinCodeInput, @NonNull LinearLayout wpLanHostsList,
      @NonNull TextView wpLanStatus, @NonNull TextView wpYourDisplayName,
      @NonNull TextView wpYourRoomCode) {
    this.rootView = rootView;
    this.wpActiveSessionBanner = wpActiveSessionBanner;
    this.wpActiveSessionLabel = wpActiveSessionLabel;
    this.wpBtnDismiss = wpBtnDismiss;
    this.wpBtnEditCode = wpBtnEditCode;
    this.wpBtnEditName = wpBtnEditName;
    this.wpBtnHost = wpBtnHost;
    this.wpBtnJoin = wpBtnJoin;
    this.wpBtnLeave = wpBtnLeave;
    this.wpHostsList = wpHostsList;
    this.wpHostsStatus = wpHostsStatus;
    this.wpJoinCodeInput = wpJoinCodeInput;
    this.wpLanHostsList = wpLanHostsList;
    this.wpLanStatus = wpLanStatus;
    this.wpYourDisplayName = wpYourDisplayName;
    this.wpYourRoomCode = wpYourRoomCode;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetWatchPartyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With parent given but not attached, the ScrollView root still gets the parent's layout params;
   * when attachToParent is true parent must be non-null.
   */
  @NonNull
  public static SheetWatchPartyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sheet_watch_party, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetWatchPartyBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks here with id left at that view's ID; a layout lacking both
    // wpBtnJoin and wpLanStatus reports wpBtnJoin, which is checked earlier.
    missingId: {
      id = R.id.wpActiveSessionBanner;
      LinearLayout wpActiveSessionBanner = ViewBindings.findChildViewById(rootView, id);
      if (wpActiveSessionBanner == null) {
        break missingId;
      }

      id = R.id.wpActiveSessionLabel;
      TextView wpActiveSessionLabel = ViewBindings.findChildViewById(rootView, id);
      if (wpActiveSessionLabel == null) {
        break missingId;
      }

      id = R.id.wpBtnDismiss;
      Button wpBtnDismiss = ViewBindings.findChildViewById(rootView, id);
      if (wpBtnDismiss == null) {
        break missingId;
      }

      id = R.id.wpBtnEditCode;
      Button wpBtnEditCode = ViewBindings.findChildViewById(rootView, id);
      if (wpBtnEditCode == null) {
        break missingId;
      }

      id = R.id.wpBtnEditName;
      Button wpBtnEditName = ViewBindings.findChildViewById(rootView, id);
      if (wpBtnEditName == null) {
        break missingId;
      }

      id = R.id.wpBtnHost;
      Button wpBtnHost = ViewBindings.findChildViewById(rootView, id);
      if (wpBtnHost == null) {
        break missingId;
      }

      id = R.id.wpBtnJoin;
      Button wpBtnJoin = ViewBindings.findChildViewById(rootView, id);
      if (wpBtnJoin == null) {
        break missingId;
      }

      id = R.id.wpBtnLeave;
      Button wpBtnLeave = ViewBindings.findChildViewById(rootView, id);
      if (wpBtnLeave == null) {
        break missingId;
      }

      id = R.id.wpHostsList;
      LinearLayout wpHostsList = ViewBindings.findChildViewById(rootView, id);
      if (wpHostsList == null) {
        break missingId;
      }

      id = R.id.wpHostsStatus;
      TextView wpHostsStatus = ViewBindings.findChildViewById(rootView, id);
      if (wpHostsStatus == null) {
        break missingId;
      }

      id = R.id.wpJoinCodeInput;
      EditText wpJoinCodeInput = ViewBindings.findChildViewById(rootView, id);
      if (wpJoinCodeInput == null) {
        break missingId;
      }

      id = R.id.wpLanHostsList;
      LinearLayout wpLanHostsList = ViewBindings.findChildViewById(rootView, id);
      if (wpLanHostsList == null) {
        break missingId;
      }

      id = R.id.wpLanStatus;
      TextView wpLanStatus = ViewBindings.findChildViewById(rootView, id);
      if (wpLanStatus == null) {
        break missingId;
      }

      id = R.id.wpYourDisplayName;
      TextView wpYourDisplayName = ViewBindings.findChildViewById(rootView, id);
      if (wpYourDisplayName == null) {
        break missingId;
      }

      id = R.id.wpYourRoomCode;
      TextView wpYourRoomCode = ViewBindings.findChildViewById(rootView, id);
      if (wpYourRoomCode == null) {
        break missingId;
      }

      return new SheetWatchPartyBinding((ScrollView) rootView, wpActiveSessionBanner,
          wpActiveSessionLabel, wpBtnDismiss, wpBtnEditCode, wpBtnEditName, wpBtnHost, wpBtnJoin,
          wpBtnLeave, wpHostsList, wpHostsStatus, wpJoinCodeInput, wpLanHostsList, wpLanStatus,
          wpYourDisplayName, wpYourRoomCode);
    }
    // Reached only through a break; the int ID becomes its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
