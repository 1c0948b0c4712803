/*
 * Inflates or wraps the overlay_trailer_popup layout and holds its views: three TextViews, a
 * media3 PlayerView and the CardView root. Both inflate overloads pass the new view to bind, which
 * alone calls the private constructor, so every field of an instance is non-null. bind resolves
 * each child by id in a fixed order, casts the root, and throws at the first missing child.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class OverlayTrailerPopupBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView trailerCloseHint;

  @NonNull
  public final TextView trailerMuteBadge;

  @NonNull
  public final PlayerView trailerPlayerView;

  /**
   * The cast root, the same object as rootView and getRoot.
   */
  @NonNull
  public final CardView trailerPopupRoot;

  @NonNull
  public final TextView trailerUnavailableLabel;

  private OverlayTrailerPopupBinding(@NonNull CardView rootView,
      @NonNull TextView trailerCloseHint, @NonNull TextView trailerMuteBadge,
      @NonNull PlayerView trailerPlayerView, @NonNull CardView trailerPopupRoot,
      @NonNull TextView trailerUnavailableLabel) {
    this.rootView = rootView;
    this.trailerCloseHint = trailerCloseHint;
    this.trailerMuteBadge = trailerMuteBadge;
    this.trailerPlayerView = trailerPlayerView;
    this.trailerPopupRoot = trailerPopupRoot;
    this.trailerUnavailableLabel = trailerUnavailableLabel;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayTrailerPopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayTrailerPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only; attaching happens below when attachToParent is
    // true and then needs a non-null parent.
    View root = inflater.inflate(R.layout.overlay_trailer_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Children come from ViewBindings.findChildViewById, which searches the root's descendants; a
   * match of the wrong class throws ClassCastException rather than the missing-view error.
   */
  @NonNull
  public static OverlayTrailerPopupBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.trailerCloseHint;
      TextView trailerCloseHint = ViewBindings.findChildViewById(rootView, id);
      if (trailerCloseHint == null) {
        break missingId;
      }

      id = R.id.trailerMuteBadge;
      TextView trailerMuteBadge = ViewBindings.findChildViewById(rootView, id);
      if (trailerMuteBadge == null) {
        break missingId;
      }

      id = R.id.trailerPlayerView;
      // A view found under this id must be a PlayerView, or the assignment throws
      // ClassCastException.
      PlayerView trailerPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (trailerPlayerView == null) {
        break missingId;
      }

      // The root is cast because the lookup never returns it; a root that is not a CardView throws
      // ClassCastException here.
      CardView trailerPopupRoot = (CardView) rootView;

      id = R.id.trailerUnavailableLabel;
      TextView trailerUnavailableLabel = ViewBindings.findChildViewById(rootView, id);
      if (trailerUnavailableLabel == null) {
        break missingId;
      }

      return new OverlayTrailerPopupBinding((CardView) rootView, trailerCloseHint,
          trailerMuteBadge, trailerPlayerView, trailerPopupRoot, trailerUnavailableLabel);
    }
    // Reached only after a break, when id is the first missing child's id, shown as a name like
    // package:id/entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
