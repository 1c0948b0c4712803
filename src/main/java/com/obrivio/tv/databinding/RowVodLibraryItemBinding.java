/*
 * Binds the row_vod_library_item layout: a ConstraintLayout root with a single title TextView. The
 * inflate overloads inflate the layout and hand the root to bind. bind requires that one child and
 * wraps both views in a binding whose getRoot returns the ConstraintLayout.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class RowVodLibraryItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView vodItemTitle;

  private RowVodLibraryItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView vodItemTitle) {
    this.rootView = rootView;
    this.vodItemTitle = vodItemTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowVodLibraryItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowVodLibraryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_vod_library_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowVodLibraryItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // With only one child, this block either returns the binding or breaks when vodItemTitle is
    // absent. The root is cast to ConstraintLayout only when the lookup succeeds.
    missingId: {
      id = R.id.vodItemTitle;
      TextView vodItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (vodItemTitle == null) {
        break missingId;
      }

      return new RowVodLibraryItemBinding((ConstraintLayout) rootView, vodItemTitle);
    }
    // id can only be R.id.vodItemTitle at this point, so the message always names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
