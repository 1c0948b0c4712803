/*
 * Binds main_menu_tile, a FrameLayout tile with an icon, title and subtitle. bind resolves
 * iconView, casts the root, then resolves subtitleText and titleText. Only when all three are
 * found is the binding built, with the root kept as both rootView and menuTileRoot.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class MainMenuTileBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView iconView;

  /**
   * menuTileRoot is the same FrameLayout that getRoot() returns.
   */
  @NonNull
  public final FrameLayout menuTileRoot;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView titleText;

  private MainMenuTileBinding(@NonNull FrameLayout rootView, @NonNull ImageView iconView,
      @NonNull FrameLayout menuTileRoot, @NonNull TextView subtitleText,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.iconView = iconView;
    this.menuTileRoot = menuTileRoot;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainMenuTileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainMenuTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true calls addView on parent, so parent must then be non-null.
    View root = inflater.inflate(R.layout.main_menu_tile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainMenuTileBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The order decides which error is raised. A missing iconView is reported before the root type
    // is checked. After that, a non-FrameLayout root throws ClassCastException even if
    // subtitleText or titleText is also missing.
    missingId: {
      id = R.id.iconView;
      ImageView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      FrameLayout menuTileRoot = (FrameLayout) rootView;

      id = R.id.subtitleText;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new MainMenuTileBinding((FrameLayout) rootView, iconView, menuTileRoot, subtitleText,
          titleText);
    }
    // id holds the failed lookup, for example R.id.subtitleText when the icon was found but the
    // subtitle was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
