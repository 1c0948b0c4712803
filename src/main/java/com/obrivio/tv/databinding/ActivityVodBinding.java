/*
 * Binds the VOD screen: a search EditText, a RecyclerView and an empty-state TextView under a
 * ConstraintLayout root. `inflate` builds R.layout.activity_vod and passes it to `bind`, which
 * looks up the three children by ID in that order and then casts the root. `vodRoot` and
 * `rootView` end up as the same object.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ActivityVodBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final RecyclerView vodRecycler;

  @NonNull
  public final ConstraintLayout vodRoot;

  private ActivityVodBinding(@NonNull ConstraintLayout rootView, @NonNull TextView emptyView,
      @NonNull EditText searchInput, @NonNull RecyclerView vodRecycler,
      @NonNull ConstraintLayout vodRoot) {
    this.rootView = rootView;
    this.emptyView = emptyView;
    this.searchInput = searchInput;
    this.vodRecycler = vodRecycler;
    this.vodRoot = vodRoot;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVodBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVodBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // `parent` only lends layout params here, since attachToRoot is false. When attachToParent is
    // true, `parent` must be non-null for the `addView` below.
    View root = inflater.inflate(R.layout.activity_vod, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVodBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Lookups stop at the first null. At that point `id` still holds that view's ID, which the
      // code after the block turns into the exception message.
      id = R.id.emptyView;
      TextView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.vodRecycler;
      RecyclerView vodRecycler = ViewBindings.findChildViewById(rootView, id);
      if (vodRecycler == null) {
        break missingId;
      }

      // `findChildViewById` skips `rootView` itself, so the root cannot be found by lookup and is
      // cast directly. A root that is not a ConstraintLayout throws ClassCastException.
      ConstraintLayout vodRoot = (ConstraintLayout) rootView;

      return new ActivityVodBinding((ConstraintLayout) rootView, emptyView, searchInput,
          vodRecycler, vodRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
