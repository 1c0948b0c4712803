/*
 * Binds the item_channel_row layout to typed fields. inflate builds the view tree and passes it to
 * bind, which looks up each required child by id and hands them all to the private constructor, so
 * a binding is only created when every view is present. A missing child makes bind throw
 * NullPointerException naming that id. A root that is not a FrameLayout makes it throw
 * ClassCastException.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ItemChannelRowBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView channelMeta;

  /**
   * Same object as rootView, because bind casts the root itself into this field rather than
   * searching for it.
   */
  @NonNull
  public final FrameLayout channelRowRoot;

  @NonNull
  public final TextView channelTitle;

  @NonNull
  public final View focusRing;

  @NonNull
  public final View selectedIndicator;

  private ItemChannelRowBinding(@NonNull FrameLayout rootView, @NonNull TextView channelMeta,
      @NonNull FrameLayout channelRowRoot, @NonNull TextView channelTitle,
      @NonNull View focusRing, @NonNull View selectedIndicator) {
    this.rootView = rootView;
    this.channelMeta = channelMeta;
    this.channelRowRoot = channelRowRoot;
    this.channelTitle = channelTitle;
    this.focusRing = focusRing;
    this.selectedIndicator = selectedIndicator;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChannelRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChannelRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params that fit it; attaching
    // happens below, so attachToParent true needs a non-null parent or addView throws.
    View root = inflater.inflate(R.layout.item_channel_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChannelRowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out with id still holding the id it searched for, so only the
    // first missing view is reported. For example, with channelMeta present and channelTitle
    // absent, id ends as R.id.channelTitle and the message ends with that resource name.
    missingId: {
      id = R.id.channelMeta;
      TextView channelMeta = ViewBindings.findChildViewById(rootView, id);
      if (channelMeta == null) {
        break missingId;
      }

      // This cast runs after the channelMeta check, so a root lacking channelMeta reports the
      // missing id before a wrong root type could raise ClassCastException.
      FrameLayout channelRowRoot = (FrameLayout) rootView;

      id = R.id.channelTitle;
      TextView channelTitle = ViewBindings.findChildViewById(rootView, id);
      if (channelTitle == null) {
        break missingId;
      }

      id = R.id.focusRing;
      View focusRing = ViewBindings.findChildViewById(rootView, id);
      if (focusRing == null) {
        break missingId;
      }

      id = R.id.selectedIndicator;
      View selectedIndicator = ViewBindings.findChildViewById(rootView, id);
      if (selectedIndicator == null) {
        break missingId;
      }

      return new ItemChannelRowBinding((FrameLayout) rootView, channelMeta, channelRowRoot,
          channelTitle, focusRing, selectedIndicator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
