/*
 * Inflates or wraps the overlay_watch_party_badge layout and exposes three TextViews and the
 * LinearLayout root as fields. inflate always ends in bind, which is the only caller of the
 * private constructor, so all fields are non-null. bind casts the root first, then finds the
 * children by id in a fixed order and throws at the first one that is absent.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class OverlayWatchPartyBadgeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Filled by casting the root, so it is identical to rootView and getRoot.
   */
  @NonNull
  public final LinearLayout watchPartyBadgeRoot;

  @NonNull
  public final TextView watchPartyChatBadge;

  @NonNull
  public final TextView watchPartyCount;

  @NonNull
  public final TextView watchPartyRoomCode;

  private OverlayWatchPartyBadgeBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout watchPartyBadgeRoot, @NonNull TextView watchPartyChatBadge,
      @NonNull TextView watchPartyCount, @NonNull TextView watchPartyRoomCode) {
    this.rootView = rootView;
    this.watchPartyBadgeRoot = watchPartyBadgeRoot;
    this.watchPartyChatBadge = watchPartyChatBadge;
    this.watchPartyCount = watchPartyCount;
    this.watchPartyRoomCode = watchPartyRoomCode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayWatchPartyBadgeBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root has no container layout parameters and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayWatchPartyBadgeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; the view is added below when attachToParent
    // is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.overlay_watch_party_badge, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups search the root's descendants, so the root itself is cast rather than looked up; a
   * wrong child class throws ClassCastException.
   */
  @NonNull
  public static OverlayWatchPartyBadgeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      // Runs before any lookup, so a root that is not a LinearLayout throws ClassCastException
      // before children are checked.
      LinearLayout watchPartyBadgeRoot = (LinearLayout) rootView;

      id = R.id.watchPartyChatBadge;
      TextView watchPartyChatBadge = ViewBindings.findChildViewById(rootView, id);
      if (watchPartyChatBadge == null) {
        break missingId;
      }

      id = R.id.watchPartyCount;
      TextView watchPartyCount = ViewBindings.findChildViewById(rootView, id);
      if (watchPartyCount == null) {
        break missingId;
      }

      id = R.id.watchPartyRoomCode;
      TextView watchPartyRoomCode = ViewBindings.findChildViewById(rootView, id);
      if (watchPartyRoomCode == null) {
        break missingId;
      }

      return new OverlayWatchPartyBadgeBinding((LinearLayout) rootView, watchPartyBadgeRoot,
          watchPartyChatBadge, watchPartyCount, watchPartyRoomCode);
    }
    // id holds the id of the lookup that returned null; if only watchPartyCount is missing, the
    // message ends in id/watchPartyCount.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
