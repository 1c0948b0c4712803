/*
 * Gives typed access to the sender, text and time views of one chat row in item_watch_party_chat.
 * inflate builds the row and delegates to bind, which fails with NullPointerException on the first
 * missing child and otherwise returns a binding whose root is the row's LinearLayout.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ItemWatchPartyChatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView wpChatSender;

  @NonNull
  public final TextView wpChatText;

  @NonNull
  public final TextView wpChatTime;

  private ItemWatchPartyChatBinding(@NonNull LinearLayout rootView,
      @NonNull TextView wpChatSender, @NonNull TextView wpChatText, @NonNull TextView wpChatTime) {
    this.rootView = rootView;
    this.wpChatSender = wpChatSender;
    this.wpChatText = wpChatText;
    this.wpChatTime = wpChatTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWatchPartyChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWatchPartyChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attaching is requested, so the inflater returns the row itself;
    // the explicit addView below then performs the attach.
    View root = inflater.inflate(R.layout.item_watch_party_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWatchPartyChatBinding bind(@NonNull View rootView) {
    int id;
    // Order of checks is sender, text, time; the message names the earliest one absent.
    missingId: {
      id = R.id.wpChatSender;
      TextView wpChatSender = ViewBindings.findChildViewById(rootView, id);
      if (wpChatSender == null) {
        break missingId;
      }

      id = R.id.wpChatText;
      TextView wpChatText = ViewBindings.findChildViewById(rootView, id);
      if (wpChatText == null) {
        break missingId;
      }

      id = R.id.wpChatTime;
      TextView wpChatTime = ViewBindings.findChildViewById(rootView, id);
      if (wpChatTime == null) {
        break missingId;
      }

      return new ItemWatchPartyChatBinding((LinearLayout) rootView, wpChatSender, wpChatText,
          wpChatTime);
    }
    // Reaching this line means a break fired, so id is always a real id from this layout here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
