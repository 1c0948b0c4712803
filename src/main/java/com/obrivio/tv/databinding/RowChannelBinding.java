/*
 * Wraps the row_channel layout so a row can set its title, meta and pointer text through fields
 * instead of searching by ID. bind checks the three children in order and uses the LinearLayout
 * root as both rootView and root; inflate only creates the tree and passes it to bind.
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

public final class RowChannelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView channelMeta;

  @NonNull
  public final TextView channelPointer;

  @NonNull
  public final TextView channelTitle;

  @NonNull
  public final LinearLayout root;

  private RowChannelBinding(@NonNull LinearLayout rootView, @NonNull TextView channelMeta,
      @NonNull TextView channelPointer, @NonNull TextView channelTitle,
      @NonNull LinearLayout root) {
    this.rootView = rootView;
    this.channelMeta = channelMeta;
    this.channelPointer = channelPointer;
    this.channelTitle = channelTitle;
    this.root = root;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent false the row comes back detached and the caller adds it later; true
   * requires a non-null parent.
   */
  @NonNull
  public static RowChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowChannelBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.channelMeta;
      TextView channelMeta = ViewBindings.findChildViewById(rootView, id);
      if (channelMeta == null) {
        break missingId;
      }

      id = R.id.channelPointer;
      TextView channelPointer = ViewBindings.findChildViewById(rootView, id);
      if (channelPointer == null) {
        break missingId;
      }

      id = R.id.channelTitle;
      TextView channelTitle = ViewBindings.findChildViewById(rootView, id);
      if (channelTitle == null) {
        break missingId;
      }

      // The root field is this same view, not a separate child.
      LinearLayout root = (LinearLayout) rootView;

      return new RowChannelBinding((LinearLayout) rootView, channelMeta, channelPointer,
          channelTitle, root);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
