/*
 * Gives typed access to the views of the item_premium_search_poster layout, so callers reach them
 * without repeated id lookups. inflate builds the view tree and passes it to bind; callers that
 * already hold an inflated tree can call bind directly. bind looks up each required child by id
 * and throws if one is absent. The root view must be a LinearLayout, because bind casts it to that
 * type and also exposes it as premVodCardRoot.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ItemPremiumSearchPosterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout premSearchPosterFrame;

  @NonNull
  public final ImageView premVodCardArt;

  @NonNull
  public final TextView premVodCardMeta;

  @NonNull
  public final ProgressBar premVodCardProgress;

  /**
   * Same object as the private rootView: bind assigns the cast root here instead of searching for
   * a child with this id.
   */
  @NonNull
  public final LinearLayout premVodCardRoot;

  @NonNull
  public final TextView premVodCardTitle;

  private ItemPremiumSearchPosterBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout premSearchPosterFrame, @NonNull ImageView premVodCardArt,
      @NonNull TextView premVodCardMeta, @NonNull ProgressBar premVodCardProgress,
      @NonNull LinearLayout premVodCardRoot, @NonNull TextView premVodCardTitle) {
    this.rootView = rootView;
    this.premSearchPosterFrame = premSearchPosterFrame;
    this.premVodCardArt = premVodCardArt;
    this.premVodCardMeta = premVodCardMeta;
    this.premVodCardProgress = premVodCardProgress;
    this.premVodCardRoot = premVodCardRoot;
    this.premVodCardTitle = premVodCardTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPremiumSearchPosterBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout parameters from the XML are not resolved against
    // any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPremiumSearchPosterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets the inflater build layout parameters for that parent
    // without attaching the view. The view is added by hand only when requested, so attachToParent
    // set to true requires a non-null parent.
    View root = inflater.inflate(R.layout.item_premium_search_poster, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPremiumSearchPosterBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the id of the latest lookup. Breaking out of this block leaves it on the
    // first view that was not found, and the message below names that view.
    missingId: {
      id = R.id.premSearchPosterFrame;
      FrameLayout premSearchPosterFrame = ViewBindings.findChildViewById(rootView, id);
      if (premSearchPosterFrame == null) {
        break missingId;
      }

      id = R.id.premVodCardArt;
      ImageView premVodCardArt = ViewBindings.findChildViewById(rootView, id);
      if (premVodCardArt == null) {
        break missingId;
      }

      id = R.id.premVodCardMeta;
      TextView premVodCardMeta = ViewBindings.findChildViewById(rootView, id);
      if (premVodCardMeta == null) {
        break missingId;
      }

      id = R.id.premVodCardProgress;
      ProgressBar premVodCardProgress = ViewBindings.findChildViewById(rootView, id);
      if (premVodCardProgress == null) {
        break missingId;
      }

      // The root is reused rather than looked up, so a root that is not a LinearLayout fails here
      // with ClassCastException.
      LinearLayout premVodCardRoot = (LinearLayout) rootView;

      id = R.id.premVodCardTitle;
      TextView premVodCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (premVodCardTitle == null) {
        break missingId;
      }

      return new ItemPremiumSearchPosterBinding((LinearLayout) rootView, premSearchPosterFrame,
          premVodCardArt, premVodCardMeta, premVodCardProgress, premVodCardRoot, premVodCardTitle);
    }
    // getResourceName returns the full resource name. For example, if the art view is the first
    // one missing, it returns com.obrivio.tv:id/premVodCardArt.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
