/*
 * Binds the views of the overlay_wp_lobby_panel layout (a RecyclerView, a ProgressBar and six
 * TextViews under a LinearLayout root) to typed final fields. inflate produces the detached root,
 * optionally adds it to a parent and calls bind, which checks each required child id and passes
 * the views to the private constructor. The first missing id stops binding with an exception
 * carrying its resource name. Here the root itself is the LinearLayout published as wpLobbyPanel,
 * so unlike a FrameLayout-rooted binding, getRoot and wpLobbyPanel return the same panel.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class OverlayWpLobbyPanelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView wpLobbyDisplayName;

  @NonNull
  public final TextView wpLobbyEmpty;

  @NonNull
  public final TextView wpLobbyEnterCode;

  @NonNull
  public final TextView wpLobbyNoStream;

  /**
   * Not looked up by id: bind casts rootView into this field, so it is always the same object
   * getRoot returns.
   */
  @NonNull
  public final LinearLayout wpLobbyPanel;

  @NonNull
  public final ProgressBar wpLobbyProgress;

  @NonNull
  public final RecyclerView wpLobbyRoomList;

  @NonNull
  public final TextView wpLobbyStart;

  @NonNull
  public final TextView wpLobbySubtitle;

  /**
   * Private so only bind, after its null checks, can build an instance; the constructor just
   * stores references.
   */
  private OverlayWpLobbyPanelBinding(@NonNull LinearLayout rootView,
      @NonNull TextView wpLobbyDisplayName, @NonNull TextView wpLobbyEmpty,
      @NonNull TextView wpLobbyEnterCode, @NonNull TextView wpLobbyNoStream,
      @NonNull LinearLayout wpLobbyPanel, @NonNull ProgressBar wpLobbyProgress,
      @NonNull RecyclerView wpLobbyRoomList, @NonNull TextView wpLobbyStart,
      @NonNull TextView wpLobbySubtitle) {
    this.rootView = rootView;
    this.wpLobbyDisplayName = wpLobbyDisplayName;
    this.wpLobbyEmpty = wpLobbyEmpty;
    this.wpLobbyEnterCode = wpLobbyEnterCode;
    this.wpLobbyNoStream = wpLobbyNoStream;
    this.wpLobbyPanel = wpLobbyPanel;
    this.wpLobbyProgress = wpLobbyProgress;
    this.wpLobbyRoomList = wpLobbyRoomList;
    this.wpLobbyStart = wpLobbyStart;
    this.wpLobbySubtitle = wpLobbySubtitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayWpLobbyPanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayWpLobbyPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout's root rather than the parent, while the
    // parent still provides layout parameters; bind needs that root for its LinearLayout cast.
    View root = inflater.inflate(R.layout.overlay_wp_lobby_panel, parent, false);
    // Attaching is done by hand after inflating, so the binding still wraps the layout root when
    // the caller asks to attach.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayWpLobbyPanelBinding bind(@NonNull View rootView) {
    // Holds the id being looked up so a missing view can be named in the error.
    int id;
    // Every failed lookup breaks out of this block to the single error path; reaching the return
    // means all lookups succeeded.
    missingId: {
      // id is set before each lookup so that, after a break, it names the view that was not found.
      id = R.id.wpLobbyDisplayName;
      TextView wpLobbyDisplayName = ViewBindings.findChildViewById(rootView, id);
      if (wpLobbyDisplayName == null) {
        break missingId;
      }

      id = R.id.wpLobbyEmpty;
      TextView wpLobbyEmpty = ViewBindings.findChildViewById(rootView, id);
      if (wpLobbyEmpty == null) {
        break missingId;
      }

      id = R.id.wpLobbyEnterCode;
      TextView wpLobbyEnterCode = ViewBindings.findChildViewById(rootView, id);
      if (wpLobbyEnterCode == null) {
        break missingId;
      }

      id = R.id.wpLobbyNoStream;
      TextView wpLobbyNoStream = ViewBindings.findChildViewById(rootView, id);
      if (wpLobbyNoStream == null) {
        break missingId;
      }

      // The panel is the root itself, so it is cast rather than looked up; a rootView that is not
      // a LinearLayout throws ClassCastException here instead of the missing-view error.
      LinearLayout wpLobbyPanel = (LinearLayout) rootView;

      id = R.id.wpLobbyProgress;
      ProgressBar wpLobbyProgress = ViewBindings.findChildViewById(rootView, id);
      if (wpLobbyProgress == null) {
        break missingId;
      }

      id = R.id.wpLobbyRoomList;
      RecyclerView wpLobbyRoomList = ViewBindings.findChildViewById(rootView, id);
      if (wpLobbyRoomList == null) {
        break missingId;
      }

      id = R.id.wpLobbyStart;
      TextView wpLobbyStart = ViewBindings.findChildViewById(rootView, id);
      if (wpLobbyStart == null) {
        break missingId;
      }

      // Checked last, so a missing wpLobbySubtitle is reported only when every earlier view was
      // found.
      id = R.id.wpLobbySubtitle;
      TextView wpLobbySubtitle = ViewBindings.findChildViewById(rootView, id);
      if (wpLobbySubtitle == null) {
        break missingId;
      }

      return new OverlayWpLobbyPanelBinding((LinearLayout) rootView, wpLobbyDisplayName,
          wpLobbyEmpty, wpLobbyEnterCode, wpLobbyNoStream, wpLobbyPanel, wpLobbyProgress,
          wpLobbyRoomList, wpLobbyStart, wpLobbySubtitle);
    }
    // getResourceName yields a package:type/entry string, e.g. a missing wpLobbyStart gives a
    // message ending in :id/wpLobbyStart, pointing to the layout entry to restore.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
