/*
 * Holds the views of one chat overlay line from item_wp_chat_overlay: a GIF image, the sender, the
 * text and the time, all under a LinearLayout. inflate builds the line and calls bind, which needs
 * all four children. A missing child ends in NullPointerException instead of a binding with null
 * fields.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ItemWpChatOverlayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView wpcoGif;

  @NonNull
  public final TextView wpcoSender;

  @NonNull
  public final TextView wpcoText;

  @NonNull
  public final TextView wpcoTime;

  private ItemWpChatOverlayBinding(@NonNull LinearLayout rootView, @NonNull ImageView wpcoGif,
      @NonNull TextView wpcoSender, @NonNull TextView wpcoText, @NonNull TextView wpcoTime) {
    this.rootView = rootView;
    this.wpcoGif = wpcoGif;
    this.wpcoSender = wpcoSender;
    this.wpcoText = wpcoText;
    this.wpcoTime = wpcoTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWpChatOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent leaves the root's layout params unresolved until some container
    // adds the line.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWpChatOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_wp_chat_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWpChatOverlayBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The image is checked first, then sender, text and time, so the reported id is the earliest
      // one missing in that order.
      id = R.id.wpcoGif;
      ImageView wpcoGif = ViewBindings.findChildViewById(rootView, id);
      if (wpcoGif == null) {
        break missingId;
      }

      id = R.id.wpcoSender;
      TextView wpcoSender = ViewBindings.findChildViewById(rootView, id);
      if (wpcoSender == null) {
        break missingId;
      }

      id = R.id.wpcoText;
      TextView wpcoText = ViewBindings.findChildViewById(rootView, id);
      if (wpcoText == null) {
        break missingId;
      }

      id = R.id.wpcoTime;
      TextView wpcoTime = ViewBindings.findChildViewById(rootView, id);
      if (wpcoTime == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails at this cast.
      return new ItemWpChatOverlayBinding((LinearLayout) rootView, wpcoGif, wpcoSender, wpcoText,
          wpcoTime);
    }
    // id still holds the lookup that failed when control reaches here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
