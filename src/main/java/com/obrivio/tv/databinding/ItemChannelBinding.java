/*
 * Binds a channel list item: name and meta TextViews under a LinearLayout root. `inflate` creates
 * R.layout.item_channel and hands it to `bind`. `bind` looks up `channelMeta` and then
 * `channelName` by ID, and finally casts the root.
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

public final class ItemChannelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView channelMeta;

  @NonNull
  public final TextView channelName;

  /**
   * Holds the same object as `rootView` and `getRoot()`. It is unrelated to the local variable
   * `root` in `inflate`, which is the freshly inflated view before binding.
   */
  @NonNull
  public final LinearLayout root;

  private ItemChannelBinding(@NonNull LinearLayout rootView, @NonNull TextView channelMeta,
      @NonNull TextView channelName, @NonNull LinearLayout root) {
    this.rootView = rootView;
    this.channelMeta = channelMeta;
    this.channelName = channelName;
    this.root = root;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChannelBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // If `channelMeta` is missing, the block exits before `channelName` is tried, so the error
      // names `channelMeta` even when both are absent.
      id = R.id.channelMeta;
      TextView channelMeta = ViewBindings.findChildViewById(rootView, id);
      if (channelMeta == null) {
        break missingId;
      }

      id = R.id.channelName;
      TextView channelName = ViewBindings.findChildViewById(rootView, id);
      if (channelName == null) {
        break missingId;
      }

      // `findChildViewById` never matches `rootView` itself, so the root field is a cast of it. A
      // root that is not a LinearLayout throws ClassCastException.
      LinearLayout root = (LinearLayout) rootView;

      return new ItemChannelBinding((LinearLayout) rootView, channelMeta, channelName, root);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
