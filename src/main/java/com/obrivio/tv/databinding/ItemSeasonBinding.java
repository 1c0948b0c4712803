/*
 * Wraps the item_season layout, whose root is a single TextView. inflate passes it to bind, which
 * casts it and stores it as both rootView and seasonName, so the two fields are one view.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obrivio.tv.R;

public final class ItemSeasonBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView seasonName;

  private ItemSeasonBinding(@NonNull TextView rootView, @NonNull TextView seasonName) {
    this.rootView = rootView;
    this.seasonName = seasonName;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSeasonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSeasonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, the root is added to parent after inflation, which requires parent
    // to be non-null.
    View root = inflater.inflate(R.layout.item_season, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSeasonBinding bind(@NonNull View rootView) {
    // The explicit check makes a null argument fail here with the message rootView, before the
    // cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is not a TextView.
    TextView seasonName = (TextView) rootView;

    return new ItemSeasonBinding((TextView) rootView, seasonName);
  }
}
