/*
 * Binds the item_guide_program layout: a FrameLayout root holding one title TextView. bind reuses
 * the root as guideProgramRow and finds only the title by id, throwing a NullPointerException that
 * names it if it is absent. inflate builds the tree, attaches it only on request, and then calls
 * bind.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ItemGuideProgramBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout guideProgramRow;

  @NonNull
  public final TextView guideProgramTitle;

  private ItemGuideProgramBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout guideProgramRow, @NonNull TextView guideProgramTitle) {
    this.rootView = rootView;
    this.guideProgramRow = guideProgramRow;
    this.guideProgramTitle = guideProgramTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGuideProgramBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGuideProgramBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false argument keeps the FrameLayout root as the return value, which bind needs for its
    // casts. Attaching happens only afterwards.
    View root = inflater.inflate(R.layout.item_guide_program, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGuideProgramBinding bind(@NonNull View rootView) {
    // id holds the view id looked up last; it names the missing view in the exception.
    int id;
    missingId: {
      // guideProgramRow is the root cast to FrameLayout, not a child. This line throws
      // ClassCastException for any other root type and never takes the missing-view path.
      FrameLayout guideProgramRow = (FrameLayout) rootView;

      // The title is the only lookup, so the exception message can only ever name
      // guideProgramTitle.
      id = R.id.guideProgramTitle;
      TextView guideProgramTitle = ViewBindings.findChildViewById(rootView, id);
      if (guideProgramTitle == null) {
        break missingId;
      }

      return new ItemGuideProgramBinding((FrameLayout) rootView, guideProgramRow, guideProgramTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
