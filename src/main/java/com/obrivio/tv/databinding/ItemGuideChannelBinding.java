/*
 * Binds the item_guide_channel layout, which consists of a single TextView root. inflate builds it
 * and passes it to bind, which needs no id lookups and hands the same TextView to both fields, so
 * getRoot() and guideChannelName return one object.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obrivio.tv.R;

public final class ItemGuideChannelBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView guideChannelName;

  private ItemGuideChannelBinding(@NonNull TextView rootView,
      @NonNull TextView guideChannelName) {
    this.rootView = rootView;
    this.guideChannelName = guideChannelName;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGuideChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGuideChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_guide_channel, parent, false);
    // attachToParent true requires a non-null parent. bind still receives the inflated root, not
    // the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGuideChannelBinding bind(@NonNull View rootView) {
    // Rejects a null root up front with a NullPointerException whose message is "rootView", before
    // the cast below is reached.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    TextView guideChannelName = (TextView) rootView;

    return new ItemGuideChannelBinding((TextView) rootView, guideChannelName);
  }
}
