/*
 * Binds the item_fire_row layout, a LinearLayout holding a title TextView and a RecyclerView, to
 * typed fields. inflate builds the views, attaches them only if asked, and calls bind. bind finds
 * the recycler before the title and throws on the first one not found.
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

public final class ItemFireRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView fireRowRecycler;

  @NonNull
  public final TextView fireRowTitle;

  private ItemFireRowBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView fireRowRecycler, @NonNull TextView fireRowTitle) {
    this.rootView = rootView;
    this.fireRowRecycler = fireRowRecycler;
    this.fireRowTitle = fireRowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFireRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFireRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false makes inflate return the row root, which bind needs. The
    // parent, when given, still shapes the root's layout params.
    View root = inflater.inflate(R.layout.item_fire_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFireRowBinding bind(@NonNull View rootView) {
    // id holds the view id looked up last; it names the missing view in the exception.
    int id;
    missingId: {
      id = R.id.fireRowRecycler;
      // findChildViewById returns the view cast to the declared type, so if this id sits on a view
      // that is not a RecyclerView, the assignment throws ClassCastException.
      RecyclerView fireRowRecycler = ViewBindings.findChildViewById(rootView, id);
      if (fireRowRecycler == null) {
        break missingId;
      }

      id = R.id.fireRowTitle;
      TextView fireRowTitle = ViewBindings.findChildViewById(rootView, id);
      if (fireRowTitle == null) {
        break missingId;
      }

      return new ItemFireRowBinding((LinearLayout) rootView, fireRowRecycler, fireRowTitle);
    }
    // Reached only through a break, with id set to the recycler or the title id, whichever was not
    // found first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
