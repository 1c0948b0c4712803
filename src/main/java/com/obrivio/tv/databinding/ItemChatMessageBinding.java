/*
 * Binds the item_chat_message layout, whose root is a FrameLayout, to six typed final fields for
 * its required children. inflate builds the tree and passes it to bind, which finds chatBubble,
 * tvMessageText, tvSender, tvStatus, tvTimestamp and tvUnreadDot in that order and stops with a
 * NullPointerException at the first one absent. An instance only hands back these references and
 * sets nothing on them.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ItemChatMessageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout chatBubble;

  @NonNull
  public final TextView tvMessageText;

  @NonNull
  public final TextView tvSender;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTimestamp;

  /**
   * tvUnreadDot is a TextView like the other four text fields; the binding sets no visibility on
   * it, so it shows as the layout inflates it.
   */
  @NonNull
  public final TextView tvUnreadDot;

  private ItemChatMessageBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout chatBubble, @NonNull TextView tvMessageText,
      @NonNull TextView tvSender, @NonNull TextView tvStatus, @NonNull TextView tvTimestamp,
      @NonNull TextView tvUnreadDot) {
    this.rootView = rootView;
    this.chatBubble = chatBubble;
    this.tvMessageText = tvMessageText;
    this.tvSender = tvSender;
    this.tvStatus = tvStatus;
    this.tvTimestamp = tvTimestamp;
    this.tvUnreadDot = tvUnreadDot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChatMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes the inflater return this item's FrameLayout rather than parent,
    // which the cast in bind requires.
    View root = inflater.inflate(R.layout.item_chat_message, parent, false);
    // A true attachToParent needs a non-null parent; a null one makes addView throw
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A view found under a listed id but of another class throws ClassCastException rather than the
   * missing-view error, as does a root that is not a FrameLayout.
   */
  @NonNull
  public static ItemChatMessageBinding bind(@NonNull View rootView) {
    // Any missing child leaves the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.chatBubble;
      LinearLayout chatBubble = ViewBindings.findChildViewById(rootView, id);
      if (chatBubble == null) {
        break missingId;
      }

      id = R.id.tvMessageText;
      TextView tvMessageText = ViewBindings.findChildViewById(rootView, id);
      if (tvMessageText == null) {
        break missingId;
      }

      id = R.id.tvSender;
      TextView tvSender = ViewBindings.findChildViewById(rootView, id);
      if (tvSender == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvTimestamp;
      TextView tvTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (tvTimestamp == null) {
        break missingId;
      }

      id = R.id.tvUnreadDot;
      TextView tvUnreadDot = ViewBindings.findChildViewById(rootView, id);
      if (tvUnreadDot == null) {
        break missingId;
      }

      // All six lookups succeeded, so every field is non-null.
      return new ItemChatMessageBinding((FrameLayout) rootView, chatBubble, tvMessageText, tvSender,
          tvStatus, tvTimestamp, tvUnreadDot);
    }
    // Only reached by a break. id names the failed lookup, for example
    // "com.obrivio.tv:id/tvSender".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
