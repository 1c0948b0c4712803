/*
 * Binds the live-TV content views: category and channel RecyclerViews, a content ConstraintLayout,
 * an empty-state TextView, and a preview CardView holding a label and a media3 PlayerView. Here
 * `inflate` requires a parent, inflates the layout straight into it and binds against that parent.
 * As a result, `getRoot` returns the container the caller supplied.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ContentLiveTvBinding implements ViewBinding {
  /**
   * Typed as plain View because the root is whatever container was passed to `inflate` or `bind`,
   * not a view declared in this layout.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final RecyclerView categoryList;

  @NonNull
  public final RecyclerView channelList;

  @NonNull
  public final ConstraintLayout contentArea;

  @NonNull
  public final TextView emptyState;

  @NonNull
  public final CardView previewContainer;

  @NonNull
  public final TextView previewLabel;

  @NonNull
  public final PlayerView previewPlayerView;

  private ContentLiveTvBinding(@NonNull View rootView, @NonNull RecyclerView categoryList,
      @NonNull RecyclerView channelList, @NonNull ConstraintLayout contentArea,
      @NonNull TextView emptyState, @NonNull CardView previewContainer,
      @NonNull TextView previewLabel, @NonNull PlayerView previewPlayerView) {
    this.rootView = rootView;
    this.categoryList = categoryList;
    this.channelList = channelList;
    this.contentArea = contentArea;
    this.emptyState = emptyState;
    this.previewContainer = previewContainer;
    this.previewLabel = previewLabel;
    this.previewPlayerView = previewPlayerView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentLiveTvBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The @NonNull annotation is not enforced at runtime. A null parent is therefore rejected
    // here, with an exception naming the argument, before inflation starts.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument `inflate` attaches the inflated views to `parent`. That is why `bind` then
    // searches `parent` rather than a separately returned root view.
    inflater.inflate(R.layout.content_live_tv, parent);
    return bind(parent);
  }

  @NonNull
  public static ContentLiveTvBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Seven lookups are each checked for null in turn. `contentArea` and `previewContainer` are
    // found as descendants like the rest, since none of the fields is the root itself. The first
    // missing ID breaks out and is reported by name below.
    missingId: {
      id = R.id.categoryList;
      RecyclerView categoryList = ViewBindings.findChildViewById(rootView, id);
      if (categoryList == null) {
        break missingId;
      }

      id = R.id.channelList;
      RecyclerView channelList = ViewBindings.findChildViewById(rootView, id);
      if (channelList == null) {
        break missingId;
      }

      id = R.id.contentArea;
      ConstraintLayout contentArea = ViewBindings.findChildViewById(rootView, id);
      if (contentArea == null) {
        break missingId;
      }

      id = R.id.emptyState;
      TextView emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.previewContainer;
      CardView previewContainer = ViewBindings.findChildViewById(rootView, id);
      if (previewContainer == null) {
        break missingId;
      }

      id = R.id.previewLabel;
      TextView previewLabel = ViewBindings.findChildViewById(rootView, id);
      if (previewLabel == null) {
        break missingId;
      }

      id = R.id.previewPlayerView;
      PlayerView previewPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (previewPlayerView == null) {
        break missingId;
      }

      // `rootView` is stored uncast, so any View type works as the root here. Other bindings
      // instead cast the root to a specific layout class.
      return new ContentLiveTvBinding(rootView, categoryList, channelList, contentArea, emptyState,
          previewContainer, previewLabel, previewPlayerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
