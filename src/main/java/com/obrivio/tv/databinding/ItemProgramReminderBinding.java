/*
 * Gives named access to the icon, time and title views of the item_program_reminder layout.
 * inflate creates the layout and passes it to bind, which checks the three children in order and
 * throws on the first missing one. The root must be a LinearLayout.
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

public final class ItemProgramReminderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Held as a TextView, so the element with this id in the layout has to be a TextView or one of
   * its subclasses.
   */
  @NonNull
  public final TextView progReminderIcon;

  @NonNull
  public final TextView progTime;

  @NonNull
  public final TextView progTitle;

  private ItemProgramReminderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView progReminderIcon, @NonNull TextView progTime, @NonNull TextView progTitle) {
    this.rootView = rootView;
    this.progReminderIcon = progReminderIcon;
    this.progTime = progTime;
    this.progTitle = progTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProgramReminderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProgramReminderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, shapes the root's layout parameters, but the view is only added to
    // it by addView when attachToParent is true. A null parent with true therefore fails.
    View root = inflater.inflate(R.layout.item_program_reminder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProgramReminderBinding bind(@NonNull View rootView) {
    int id;
    // Before each lookup, id records which view is being sought. A break then leaves the first
    // missing one in id.
    missingId: {
      id = R.id.progReminderIcon;
      TextView progReminderIcon = ViewBindings.findChildViewById(rootView, id);
      if (progReminderIcon == null) {
        break missingId;
      }

      id = R.id.progTime;
      TextView progTime = ViewBindings.findChildViewById(rootView, id);
      if (progTime == null) {
        break missingId;
      }

      id = R.id.progTitle;
      TextView progTitle = ViewBindings.findChildViewById(rootView, id);
      if (progTitle == null) {
        break missingId;
      }

      return new ItemProgramReminderBinding((LinearLayout) rootView, progReminderIcon, progTime,
          progTitle);
    }
    // Turns the numeric id into its full resource name. For example, if progTime is the first one
    // missing, this gives com.obrivio.tv:id/progTime.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
