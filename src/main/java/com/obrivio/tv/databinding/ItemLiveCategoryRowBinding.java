/*
 * Holds direct references to the views of one live-category row so callers skip repeated id
 * lookups. Callers either inflate the layout, which ends in bind, or pass an existing row view to
 * bind. bind resolves each required child and throws with the resource name of the first one it
 * cannot find. The root also serves as categoryRowRoot, so both fields point at one LinearLayout.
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

public final class ItemLiveCategoryRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView; bind takes it from the root by a cast, not by an id lookup.
   */
  @NonNull
  public final LinearLayout categoryRowRoot;

  @NonNull
  public final View selectedBar;

  @NonNull
  public final TextView title;

  private ItemLiveCategoryRowBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout categoryRowRoot, @NonNull View selectedBar, @NonNull TextView title) {
    this.rootView = rootView;
    this.categoryRowRoot = categoryRowRoot;
    this.selectedBar = selectedBar;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLiveCategoryRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLiveCategoryRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params suited to it, and
    // attaching is left to the next step; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_live_category_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLiveCategoryRowBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a LinearLayout fails with
      // ClassCastException before any missing child is checked.
      LinearLayout categoryRowRoot = (LinearLayout) rootView;

      id = R.id.selectedBar;
      View selectedBar = ViewBindings.findChildViewById(rootView, id);
      if (selectedBar == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ItemLiveCategoryRowBinding((LinearLayout) rootView, categoryRowRoot, selectedBar,
          title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
