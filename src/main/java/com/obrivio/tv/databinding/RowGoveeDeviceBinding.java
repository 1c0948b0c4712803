/*
 * Gives typed access to the row_govee_device layout: a check box plus device name and meta text
 * inside a LinearLayout root. inflate builds the row from the resource and bind resolves the three
 * children, failing fast on the first one absent, then stores the root twice, as rootView and
 * deviceRowRoot.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class RowGoveeDeviceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found under the ID check; its checked state lives in the view itself, since this class keeps
   * no state of its own.
   */
  @NonNull
  public final CheckBox check;

  @NonNull
  public final TextView deviceMeta;

  @NonNull
  public final TextView deviceName;

  @NonNull
  public final LinearLayout deviceRowRoot;

  private RowGoveeDeviceBinding(@NonNull LinearLayout rootView, @NonNull CheckBox check,
      @NonNull TextView deviceMeta, @NonNull TextView deviceName,
      @NonNull LinearLayout deviceRowRoot) {
    this.rootView = rootView;
    this.check = check;
    this.deviceMeta = deviceMeta;
    this.deviceName = deviceName;
    this.deviceRowRoot = deviceRowRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowGoveeDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflating against parent gives the row matching layout params even when it is not attached;
   * attaching requires parent to be non-null.
   */
  @NonNull
  public static RowGoveeDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_govee_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowGoveeDeviceBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.check;
      CheckBox check = ViewBindings.findChildViewById(rootView, id);
      if (check == null) {
        break missingId;
      }

      id = R.id.deviceMeta;
      TextView deviceMeta = ViewBindings.findChildViewById(rootView, id);
      if (deviceMeta == null) {
        break missingId;
      }

      id = R.id.deviceName;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      LinearLayout deviceRowRoot = (LinearLayout) rootView;

      return new RowGoveeDeviceBinding((LinearLayout) rootView, check, deviceMeta, deviceName,
          deviceRowRoot);
    }
    // id still holds the failed lookup, so the message names exactly that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
