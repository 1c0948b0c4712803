/*
 * Binds the device picker layout, whose LinearLayout root holds a list, a done button and three
 * text views. Callers get a binding from either inflate method, or from bind on a tree they
 * already have. bind checks every required view, and the first one it cannot find aborts the whole
 * call with an exception naming that id.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ActivityGoveeDevicePickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView devicesList;

  @NonNull
  public final Button doneBtn;

  @NonNull
  public final LinearLayout pickerRoot;

  @NonNull
  public final TextView selectedCount;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  private ActivityGoveeDevicePickerBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView devicesList, @NonNull Button doneBtn,
      @NonNull LinearLayout pickerRoot, @NonNull TextView selectedCount,
      @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.devicesList = devicesList;
    this.doneBtn = doneBtn;
    this.pickerRoot = pickerRoot;
    this.selectedCount = selectedCount;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGoveeDevicePickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no parent layout params and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGoveeDevicePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_govee_device_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGoveeDevicePickerBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id so it can be reported.
    int id;
    missingId: {
      id = R.id.devicesList;
      // Views are checked in this fixed order, so when several are missing only the first is
      // reported. A view that has the id but is of another type fails the typed assignment with
      // ClassCastException instead of reaching the null check.
      RecyclerView devicesList = ViewBindings.findChildViewById(rootView, id);
      if (devicesList == null) {
        break missingId;
      }

      id = R.id.doneBtn;
      Button doneBtn = ViewBindings.findChildViewById(rootView, id);
      if (doneBtn == null) {
        break missingId;
      }

      // pickerRoot is the root itself rather than a child lookup, so it has no id check and is the
      // same object getRoot returns.
      LinearLayout pickerRoot = (LinearLayout) rootView;

      id = R.id.selectedCount;
      TextView selectedCount = ViewBindings.findChildViewById(rootView, id);
      if (selectedCount == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ActivityGoveeDevicePickerBinding((LinearLayout) rootView, devicesList, doneBtn,
          pickerRoot, selectedCount, subtitle, title);
    }
    // For example, if devicesList is found but doneBtn is not, id still holds R.id.doneBtn here
    // and the message ends with a name of the form package:id/doneBtn.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
