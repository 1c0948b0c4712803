/*
 * Holds typed references to the views of the activity_plugins layout, whose root must be a
 * ScrollView. inflate builds the layout and hands it to bind. bind looks up each required child by
 * id in turn, then either returns a binding holding all of them or throws naming the first id it
 * could not find.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ActivityPluginsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button pluginsBtnDone;

  @NonNull
  public final TextView pluginsMasterHint;

  @NonNull
  public final TextView pluginsMasterToggle;

  /**
   * A LinearLayout reached through the ScrollView root; the binding keeps no reference to any
   * views added to it later.
   */
  @NonNull
  public final LinearLayout pluginsRowContainer;

  private ActivityPluginsBinding(@NonNull ScrollView rootView, @NonNull Button pluginsBtnDone,
      @NonNull TextView pluginsMasterHint, @NonNull TextView pluginsMasterToggle,
      @NonNull LinearLayout pluginsRowContainer) {
    this.rootView = rootView;
    this.pluginsBtnDone = pluginsBtnDone;
    this.pluginsMasterHint = pluginsMasterHint;
    this.pluginsMasterToggle = pluginsMasterToggle;
    this.pluginsRowContainer = pluginsRowContainer;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPluginsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPluginsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params. It must be non-null if attachToParent
    // is true, since addView is called on it.
    View root = inflater.inflate(R.layout.activity_plugins, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPluginsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // For example, with pluginsBtnDone present and pluginsMasterHint absent, the break leaves id
    // at R.id.pluginsMasterHint, and the toggle and row container are never searched.
    missingId: {
      id = R.id.pluginsBtnDone;
      Button pluginsBtnDone = ViewBindings.findChildViewById(rootView, id);
      if (pluginsBtnDone == null) {
        break missingId;
      }

      id = R.id.pluginsMasterHint;
      TextView pluginsMasterHint = ViewBindings.findChildViewById(rootView, id);
      if (pluginsMasterHint == null) {
        break missingId;
      }

      id = R.id.pluginsMasterToggle;
      TextView pluginsMasterToggle = ViewBindings.findChildViewById(rootView, id);
      if (pluginsMasterToggle == null) {
        break missingId;
      }

      id = R.id.pluginsRowContainer;
      LinearLayout pluginsRowContainer = ViewBindings.findChildViewById(rootView, id);
      if (pluginsRowContainer == null) {
        break missingId;
      }

      // Casting only after every lookup means a missing child is reported before a non-ScrollView
      // root throws ClassCastException.
      return new ActivityPluginsBinding((ScrollView) rootView, pluginsBtnDone, pluginsMasterHint,
          pluginsMasterToggle, pluginsRowContainer);
    }
    // The thrown message carries the resource name from getResourceName, not the numeric id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
