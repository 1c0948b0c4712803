/*
 * Binds the watch party viewer layout to typed fields for its back control, chat panel, chat
 * input, send control, chat list, content title, host name, player view and viewer count. A
 * binding comes from an inflate overload or from a direct call to bind. bind checks nine child
 * views in declaration order and constructs the object only when all of them are present;
 * otherwise it throws a NullPointerException naming the first absent id. The root view must be a
 * FrameLayout, because bind casts it when building the result.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ActivityWatchPartyViewerBinding implements ViewBinding {
  /**
   * Not looked up by id: bind casts the root view into this field, and getRoot returns it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView wpvBtnBack;

  @NonNull
  public final EditText wpvChatInput;

  @NonNull
  public final RecyclerView wpvChatList;

  @NonNull
  public final LinearLayout wpvChatPanel;

  @NonNull
  public final TextView wpvChatSend;

  @NonNull
  public final TextView wpvContentTitle;

  @NonNull
  public final TextView wpvHostName;

  @NonNull
  public final PlayerView wpvPlayerView;

  @NonNull
  public final TextView wpvViewerCount;

  private ActivityWatchPartyViewerBinding(@NonNull FrameLayout rootView,
      @NonNull TextView wpvBtnBack, @NonNull EditText wpvChatInput,
      @NonNull RecyclerView wpvChatList, @NonNull LinearLayout wpvChatPanel,
      @NonNull TextView wpvChatSend, @NonNull TextView wpvContentTitle,
      @NonNull TextView wpvHostName, @NonNull PlayerView wpvPlayerView,
      @NonNull TextView wpvViewerCount) {
    this.rootView = rootView;
    this.wpvBtnBack = wpvBtnBack;
    this.wpvChatInput = wpvChatInput;
    this.wpvChatList = wpvChatList;
    this.wpvChatPanel = wpvChatPanel;
    this.wpvChatSend = wpvChatSend;
    this.wpvContentTitle = wpvContentTitle;
    this.wpvHostName = wpvHostName;
    this.wpvPlayerView = wpvPlayerView;
    this.wpvViewerCount = wpvViewerCount;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWatchPartyViewerBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root view has no layout params from a container until the caller
    // adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWatchPartyViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand below, so parent here only supplies layout params; parent must be
    // non-null whenever attachToParent is true, since addView is called on it.
    View root = inflater.inflate(R.layout.activity_watch_party_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWatchPartyViewerBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    // Lookups stop at the first null result, so when several views are absent only the earliest in
    // this order is named; for example, wpvBtnBack is reported before wpvViewerCount.
    missingId: {
      id = R.id.wpvBtnBack;
      TextView wpvBtnBack = ViewBindings.findChildViewById(rootView, id);
      if (wpvBtnBack == null) {
        break missingId;
      }

      id = R.id.wpvChatInput;
      EditText wpvChatInput = ViewBindings.findChildViewById(rootView, id);
      if (wpvChatInput == null) {
        break missingId;
      }

      id = R.id.wpvChatList;
      RecyclerView wpvChatList = ViewBindings.findChildViewById(rootView, id);
      if (wpvChatList == null) {
        break missingId;
      }

      id = R.id.wpvChatPanel;
      LinearLayout wpvChatPanel = ViewBindings.findChildViewById(rootView, id);
      if (wpvChatPanel == null) {
        break missingId;
      }

      id = R.id.wpvChatSend;
      TextView wpvChatSend = ViewBindings.findChildViewById(rootView, id);
      if (wpvChatSend == null) {
        break missingId;
      }

      id = R.id.wpvContentTitle;
      TextView wpvContentTitle = ViewBindings.findChildViewById(rootView, id);
      if (wpvContentTitle == null) {
        break missingId;
      }

      id = R.id.wpvHostName;
      TextView wpvHostName = ViewBindings.findChildViewById(rootView, id);
      if (wpvHostName == null) {
        break missingId;
      }

      id = R.id.wpvPlayerView;
      PlayerView wpvPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (wpvPlayerView == null) {
        break missingId;
      }

      id = R.id.wpvViewerCount;
      TextView wpvViewerCount = ViewBindings.findChildViewById(rootView, id);
      if (wpvViewerCount == null) {
        break missingId;
      }

      // The cast comes only after all nine lookups succeed, so a root that passes every lookup but
      // is not a FrameLayout fails here with ClassCastException rather than the missing-view
      // error.
      return new ActivityWatchPartyViewerBinding((FrameLayout) rootView, wpvBtnBack, wpvChatInput,
          wpvChatList, wpvChatPanel, wpvChatSend, wpvContentTitle, wpvHostName, wpvPlayerView,
          wpvViewerCount);
    }
    // For example, a layout without the wpvChatSend view yields "Missing required view with ID:
    // com.obrivio.tv:id/wpvChatSend".
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName turns the int id back into its package:type/entry name for the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
