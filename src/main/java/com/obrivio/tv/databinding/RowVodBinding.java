/*
 * Binds the row_vod layout: a LinearLayout holding three TextViews for a channel's title, meta and
 * pointer. bind checks the children in the order meta, pointer, title and stops at the first one
 * missing. Otherwise it returns a binding whose fields cannot change. The inflate overloads only
 * produce the view that bind receives.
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

public final class RowVodBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView channelMeta;

  @NonNull
  public final TextView channelPointer;

  @NonNull
  public final TextView channelTitle;

  /**
   * Holds the same LinearLayout that getRoot returns, exposed under the name root.
   */
  @NonNull
  public final LinearLayout root;

  private RowVodBinding(@NonNull LinearLayout rootView, @NonNull TextView channelMeta,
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
  public static RowVodBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowVodBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_vod, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowVodBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Breaking out of this block is the only way to reach the exception below. A pass with every
    // child found returns from inside it.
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

      LinearLayout root = (LinearLayout) rootView;

      return new RowVodBinding((LinearLayout) rootView, channelMeta, channelPointer, channelTitle,
          root);
    }
    // id still holds the last assigned ID, which is the one whose lookup returned null. For
    // example, if channelMeta and channelPointer are present but channelTitle is absent, the
    // message names channelTitle's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
