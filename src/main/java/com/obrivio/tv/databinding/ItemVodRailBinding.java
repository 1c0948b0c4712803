/*
 * Binds the item_vod_rail layout, a LinearLayout holding a title and a RecyclerView list. Callers
 * go through inflate or bind; bind checks that both children exist before it constructs the
 * binding.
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

public final class ItemVodRailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView vodRailList;

  @NonNull
  public final TextView vodRailTitle;

  private ItemVodRailBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView vodRailList, @NonNull TextView vodRailTitle) {
    this.rootView = rootView;
    this.vodRailList = vodRailList;
    this.vodRailTitle = vodRailTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVodRailBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, layout_ attributes on the root are not applied until a container adds the
    // view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVodRailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_vod_rail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVodRailBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The list is checked first, so a layout that lacks both children reports vodRailList.
      id = R.id.vodRailList;
      RecyclerView vodRailList = ViewBindings.findChildViewById(rootView, id);
      if (vodRailList == null) {
        break missingId;
      }

      id = R.id.vodRailTitle;
      TextView vodRailTitle = ViewBindings.findChildViewById(rootView, id);
      if (vodRailTitle == null) {
        break missingId;
      }

      return new ItemVodRailBinding((LinearLayout) rootView, vodRailList, vodRailTitle);
    }
    // The id left in id is the one that failed. getResourceName expands it to its
    // package:type/name form for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
