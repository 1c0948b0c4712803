/*
 * Gives typed access to the views of the activity_support_chat layout: back, cancel, refresh and
 * send controls, the chat and quick-reply lists, the message field, the empty-state and input
 * panels, a loading spinner and an unread badge. Both inflate overloads end in bind, which
 * resolves every field by id before the constructor runs, so a constructed binding never holds a
 * null field. The object keeps no state beyond these final references and the root they were found
 * in.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ActivitySupportChatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The four controls starting here are held as plain TextView references; this class attaches no
   * listeners to them.
   */
  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView btnCancelInput;

  @NonNull
  public final TextView btnRefresh;

  @NonNull
  public final TextView btnSendMessage;

  @NonNull
  public final RecyclerView chatList;

  @NonNull
  public final LinearLayout emptyLabel;

  @NonNull
  public final EditText etMessage;

  @NonNull
  public final LinearLayout inputPanel;

  @NonNull
  public final ProgressBar loadingSpinner;

  @NonNull
  public final LinearLayout quickRepliesBar;

  @NonNull
  public final RecyclerView quickRepliesList;

  @NonNull
  public final TextView tvUnreadBadge;

  /**
   * Private, so instances come only from bind, called directly or through inflate; it stores
   * references without checking them and relies on bind's null checks.
   */
  private ActivitySupportChatBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack,
      @NonNull TextView btnCancelInput, @NonNull TextView btnRefresh,
      @NonNull TextView btnSendMessage, @NonNull RecyclerView chatList,
      @NonNull LinearLayout emptyLabel, @NonNull EditText etMessage,
      @NonNull LinearLayout inputPanel, @NonNull ProgressBar loadingSpinner,
      @NonNull LinearLayout quickRepliesBar, @NonNull RecyclerView quickRepliesList,
      @NonNull TextView tvUnreadBadge) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnCancelInput = btnCancelInput;
    this.btnRefresh = btnRefresh;
    this.btnSendMessage = btnSendMessage;
    this.chatList = chatList;
    this.emptyLabel = emptyLabel;
    this.etMessage = etMessage;
    this.inputPanel = inputPanel;
    this.loadingSpinner = loadingSpinner;
    this.quickRepliesBar = quickRepliesBar;
    this.quickRepliesList = quickRepliesList;
    this.tvUnreadBadge = tvUnreadBadge;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySupportChatBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is left
    // unattached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySupportChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false even when attaching, because inflate would otherwise return
    // the parent; the parent only lends layout params, and the add happens below so bind always
    // receives the layout's own root. With attachToParent true and a null parent, addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_support_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySupportChatBinding bind(@NonNull View rootView) {
    // On a missing view, id still holds its resource id for the error message.
    int id;
    // Lookups run in a fixed order and stop at the first miss: if etMessage is absent while the
    // six views before it were found, the exception names etMessage and the five views after it
    // are never searched.
    missingId: {
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCancelInput;
      TextView btnCancelInput = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelInput == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      TextView btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.btnSendMessage;
      TextView btnSendMessage = ViewBindings.findChildViewById(rootView, id);
      if (btnSendMessage == null) {
        break missingId;
      }

      id = R.id.chatList;
      RecyclerView chatList = ViewBindings.findChildViewById(rootView, id);
      if (chatList == null) {
        break missingId;
      }

      id = R.id.emptyLabel;
      LinearLayout emptyLabel = ViewBindings.findChildViewById(rootView, id);
      if (emptyLabel == null) {
        break missingId;
      }

      id = R.id.etMessage;
      EditText etMessage = ViewBindings.findChildViewById(rootView, id);
      if (etMessage == null) {
        break missingId;
      }

      id = R.id.inputPanel;
      LinearLayout inputPanel = ViewBindings.findChildViewById(rootView, id);
      if (inputPanel == null) {
        break missingId;
      }

      id = R.id.loadingSpinner;
      ProgressBar loadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (loadingSpinner == null) {
        break missingId;
      }

      id = R.id.quickRepliesBar;
      LinearLayout quickRepliesBar = ViewBindings.findChildViewById(rootView, id);
      if (quickRepliesBar == null) {
        break missingId;
      }

      id = R.id.quickRepliesList;
      RecyclerView quickRepliesList = ViewBindings.findChildViewById(rootView, id);
      if (quickRepliesList == null) {
        break missingId;
      }

      id = R.id.tvUnreadBadge;
      TextView tvUnreadBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvUnreadBadge == null) {
        break missingId;
      }

      // Reached only after all twelve lookups succeed; the root itself must be a LinearLayout or
      // the cast throws ClassCastException.
      return new ActivitySupportChatBinding((LinearLayout) rootView, btnBack, btnCancelInput,
          btnRefresh, btnSendMessage, chatList, emptyLabel, etMessage, inputPanel, loadingSpinner,
          quickRepliesBar, quickRepliesList, tvUnreadBadge);
    }
    // getResourceName turns the int id into its package-qualified resource name, so the message
    // shows that name rather than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
