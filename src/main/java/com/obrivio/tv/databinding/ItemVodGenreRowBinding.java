/*
 * Holds typed references to the four child views of the item_vod_genre_row layout, whose root is a
 * LinearLayout. Both inflate overloads end in bind, and bind also accepts a view inflated
 * elsewhere. bind finds every required id before it builds the object, so a returned binding never
 * has a null field.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ItemVodGenreRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView vodGenreEmptyHint;

  @NonNull
  public final RecyclerView vodGenreItems;

  @NonNull
  public final TextView vodGenreProviderBadge;

  @NonNull
  public final TextView vodGenreTitle;

  private ItemVodGenreRowBinding(@NonNull LinearLayout rootView,
      @NonNull TextView vodGenreEmptyHint, @NonNull RecyclerView vodGenreItems,
      @NonNull TextView vodGenreProviderBadge, @NonNull TextView vodGenreTitle) {
    this.rootView = rootView;
    this.vodGenreEmptyHint = vodGenreEmptyHint;
    this.vodGenreItems = vodGenreItems;
    this.vodGenreProviderBadge = vodGenreProviderBadge;
    this.vodGenreTitle = vodGenreTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVodGenreRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVodGenreRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when the caller wants the row attached, because with true the
    // inflater would return the parent instead of the row that bind needs; parent still supplies
    // layout params.
    View root = inflater.inflate(R.layout.item_vod_genre_row, parent, false);
    if (attachToParent) {
      // parent is nullable, so passing attachToParent true with a null parent throws
      // NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVodGenreRowBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this labelled block while id still holds the id just tried, so
    // the first absent view in lookup order is the one reported.
    missingId: {
      id = R.id.vodGenreEmptyHint;
      TextView vodGenreEmptyHint = ViewBindings.findChildViewById(rootView, id);
      if (vodGenreEmptyHint == null) {
        break missingId;
      }

      id = R.id.vodGenreItems;
      RecyclerView vodGenreItems = ViewBindings.findChildViewById(rootView, id);
      if (vodGenreItems == null) {
        break missingId;
      }

      id = R.id.vodGenreProviderBadge;
      TextView vodGenreProviderBadge = ViewBindings.findChildViewById(rootView, id);
      if (vodGenreProviderBadge == null) {
        break missingId;
      }

      id = R.id.vodGenreTitle;
      TextView vodGenreTitle = ViewBindings.findChildViewById(rootView, id);
      if (vodGenreTitle == null) {
        break missingId;
      }

      // The cast needs the layout root to be a LinearLayout; any other view passed to bind fails
      // with ClassCastException.
      return new ItemVodGenreRowBinding((LinearLayout) rootView, vodGenreEmptyHint, vodGenreItems,
          vodGenreProviderBadge, vodGenreTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
