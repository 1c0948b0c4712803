/*
 * Binds the icon, number, name and program strip of a premium guide channel row, where the strip
 * is the app's own ProgramStripView. inflate creates the row from its layout and hands it to bind.
 * bind finds each child by id in a fixed order and throws with the resource name of the first one
 * missing. Holders can then update a row through the fields without more view searches.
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
import com.obrivio.tv.ui.premium.guide.ProgramStripView;

public final class ItemPremiumChannelRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView premRowIcon;

  @NonNull
  public final TextView premRowName;

  @NonNull
  public final TextView premRowNum;

  /**
   * Typed as ProgramStripView, so the view bound at premRowStrip must be that class or a subclass,
   * or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final ProgramStripView premRowStrip;

  private ItemPremiumChannelRowBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView premRowIcon, @NonNull TextView premRowName, @NonNull TextView premRowNum,
      @NonNull ProgramStripView premRowStrip) {
    this.rootView = rootView;
    this.premRowIcon = premRowIcon;
    this.premRowName = premRowName;
    this.premRowNum = premRowNum;
    this.premRowStrip = premRowStrip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPremiumChannelRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPremiumChannelRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but attachToRoot false gives the root layout params suited to the
    // parent; the explicit addView below attaches it only on request.
    View root = inflater.inflate(R.layout.item_premium_channel_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPremiumChannelRowBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.premRowIcon;
      ImageView premRowIcon = ViewBindings.findChildViewById(rootView, id);
      if (premRowIcon == null) {
        break missingId;
      }

      id = R.id.premRowName;
      TextView premRowName = ViewBindings.findChildViewById(rootView, id);
      if (premRowName == null) {
        break missingId;
      }

      id = R.id.premRowNum;
      TextView premRowNum = ViewBindings.findChildViewById(rootView, id);
      if (premRowNum == null) {
        break missingId;
      }

      // The generic lookup returns whatever view carries this id; the cast to ProgramStripView
      // happens at this assignment.
      id = R.id.premRowStrip;
      ProgramStripView premRowStrip = ViewBindings.findChildViewById(rootView, id);
      if (premRowStrip == null) {
        break missingId;
      }

      return new ItemPremiumChannelRowBinding((LinearLayout) rootView, premRowIcon, premRowName,
          premRowNum, premRowStrip);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
