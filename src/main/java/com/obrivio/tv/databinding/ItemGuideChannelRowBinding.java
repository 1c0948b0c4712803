/*
 * Wraps the item_guide_channel_row layout: a LinearLayout holding a channel name and a program
 * title. bind finds the two text views by id and then casts the root, storing it as the public
 * root field. A valid binding needs both children and a LinearLayout root.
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

public final class ItemGuideChannelRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView guideChannelName;

  @NonNull
  public final TextView guideProgramTitle;

  /**
   * root and the private rootView refer to the same LinearLayout, so this field gives the same
   * view as getRoot().
   */
  @NonNull
  public final LinearLayout root;

  private ItemGuideChannelRowBinding(@NonNull LinearLayout rootView,
      @NonNull TextView guideChannelName, @NonNull TextView guideProgramTitle,
      @NonNull LinearLayout root) {
    this.rootView = rootView;
    this.guideChannelName = guideChannelName;
    this.guideProgramTitle = guideProgramTitle;
    this.root = root;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGuideChannelRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGuideChannelRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true requires a non-null parent, since addView is then called on it directly.
    View root = inflater.inflate(R.layout.item_guide_channel_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGuideChannelRowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // If guideChannelName is absent, the block exits with id equal to R.id.guideChannelName, and
    // guideProgramTitle is never searched.
    missingId: {
      id = R.id.guideChannelName;
      TextView guideChannelName = ViewBindings.findChildViewById(rootView, id);
      if (guideChannelName == null) {
        break missingId;
      }

      id = R.id.guideProgramTitle;
      TextView guideProgramTitle = ViewBindings.findChildViewById(rootView, id);
      if (guideProgramTitle == null) {
        break missingId;
      }

      // Cast only after both children are found, so a missing text view is reported before any
      // ClassCastException from a wrong root type.
      LinearLayout root = (LinearLayout) rootView;

      return new ItemGuideChannelRowBinding((LinearLayout) rootView, guideChannelName,
          guideProgramTitle, root);
    }
    // getResourceName turns the numeric id into its readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
