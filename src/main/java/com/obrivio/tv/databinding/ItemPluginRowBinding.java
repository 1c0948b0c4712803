/*
 * Holds the configure, name, summary and toggle text views of a plugin row. A row is either
 * inflated from its layout and then bound, or an existing row root is bound directly. bind
 * resolves the four children in turn and throws a NullPointerException naming the first one it
 * cannot find. Callers read the public fields, and the root is exposed through getRoot.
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

public final class ItemPluginRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView pluginConfigure;

  @NonNull
  public final TextView pluginName;

  @NonNull
  public final TextView pluginSummary;

  @NonNull
  public final TextView pluginToggle;

  /**
   * The constructor is private, so instances come only from bind, which passes non-null views for
   * every field.
   */
  private ItemPluginRowBinding(@NonNull LinearLayout rootView, @NonNull TextView pluginConfigure,
      @NonNull TextView pluginName, @NonNull TextView pluginSummary,
      @NonNull TextView pluginToggle) {
    this.rootView = rootView;
    this.pluginConfigure = pluginConfigure;
    this.pluginName = pluginName;
    this.pluginSummary = pluginSummary;
    this.pluginToggle = pluginToggle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPluginRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPluginRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater uses parent only to make layout params; attaching happens below, and asking for
    // it with a null parent fails at addView.
    View root = inflater.inflate(R.layout.item_plugin_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPluginRowBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // id is reassigned before each lookup so that, after a break, it names the view that was not
    // found.
    missingId: {
      id = R.id.pluginConfigure;
      TextView pluginConfigure = ViewBindings.findChildViewById(rootView, id);
      if (pluginConfigure == null) {
        break missingId;
      }

      id = R.id.pluginName;
      TextView pluginName = ViewBindings.findChildViewById(rootView, id);
      if (pluginName == null) {
        break missingId;
      }

      id = R.id.pluginSummary;
      TextView pluginSummary = ViewBindings.findChildViewById(rootView, id);
      if (pluginSummary == null) {
        break missingId;
      }

      id = R.id.pluginToggle;
      TextView pluginToggle = ViewBindings.findChildViewById(rootView, id);
      if (pluginToggle == null) {
        break missingId;
      }

      // Reached only when all four lookups succeed; the cast throws ClassCastException if the row
      // root is some other ViewGroup.
      return new ItemPluginRowBinding((LinearLayout) rootView, pluginConfigure, pluginName,
          pluginSummary, pluginToggle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
