/*
 * Binds the item_category layout: a header LinearLayout with title and subtitle TextViews, channel
 * and program RecyclerViews, and an empty-state TextView under a ConstraintLayout root. `inflate`
 * creates the tree and delegates to `bind`. `bind` fetches the six children by ID in a fixed order
 * and casts the root, exposing it both through `getRoot` and as `guideRoot`.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ItemCategoryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView guideChannels;

  @NonNull
  public final TextView guideEmptyState;

  @NonNull
  public final LinearLayout guideHeader;

  @NonNull
  public final TextView guideHeaderSubtitle;

  @NonNull
  public final TextView guideHeaderTitle;

  @NonNull
  public final RecyclerView guidePrograms;

  /**
   * Holds the same object as `rootView`, so a change made through either field affects the other.
   */
  @NonNull
  public final ConstraintLayout guideRoot;

  private ItemCategoryBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView guideChannels, @NonNull TextView guideEmptyState,
      @NonNull LinearLayout guideHeader, @NonNull TextView guideHeaderSubtitle,
      @NonNull TextView guideHeaderTitle, @NonNull RecyclerView guidePrograms,
      @NonNull ConstraintLayout guideRoot) {
    this.rootView = rootView;
    this.guideChannels = guideChannels;
    this.guideEmptyState = guideEmptyState;
    this.guideHeader = guideHeader;
    this.guideHeaderSubtitle = guideHeaderSubtitle;
    this.guideHeaderTitle = guideHeaderTitle;
    this.guidePrograms = guidePrograms;
    this.guideRoot = guideRoot;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no parent-derived layout params. For a
    // RecyclerView item, use the three-argument form with the RecyclerView as parent and
    // attachToParent false. That gives the root proper layout params while leaving attachment to
    // the RecyclerView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCategoryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // `id` tracks the lookup in progress, so when one returns null, the break carries that ID to
      // the error message. For example, if `guideHeaderTitle` and `guidePrograms` are both absent,
      // only `guideHeaderTitle` is reported, because the later lookup never runs.
      id = R.id.guideChannels;
      RecyclerView guideChannels = ViewBindings.findChildViewById(rootView, id);
      if (guideChannels == null) {
        break missingId;
      }

      id = R.id.guideEmptyState;
      TextView guideEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (guideEmptyState == null) {
        break missingId;
      }

      id = R.id.guideHeader;
      LinearLayout guideHeader = ViewBindings.findChildViewById(rootView, id);
      if (guideHeader == null) {
        break missingId;
      }

      id = R.id.guideHeaderSubtitle;
      TextView guideHeaderSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (guideHeaderSubtitle == null) {
        break missingId;
      }

      id = R.id.guideHeaderTitle;
      TextView guideHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (guideHeaderTitle == null) {
        break missingId;
      }

      id = R.id.guidePrograms;
      RecyclerView guidePrograms = ViewBindings.findChildViewById(rootView, id);
      if (guidePrograms == null) {
        break missingId;
      }

      // `findChildViewById` skips `rootView` itself, so the root field comes from a cast. A root
      // that is not a ConstraintLayout throws ClassCastException, but only after all six lookups
      // have succeeded.
      ConstraintLayout guideRoot = (ConstraintLayout) rootView;

      return new ItemCategoryBinding((ConstraintLayout) rootView, guideChannels, guideEmptyState,
          guideHeader, guideHeaderSubtitle, guideHeaderTitle, guidePrograms, guideRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
