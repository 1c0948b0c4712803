/*
 * Holds typed references to the views of the activity_playlists layout, whose root must be a
 * LinearLayout. inflate builds the layout and passes it to bind. bind finds each required child by
 * id in the order the fields are declared, then either returns a binding with all of them or
 * throws naming the first one absent, so no field is ever null.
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

public final class ActivityPlaylistsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBackPlaylist;

  @NonNull
  public final TextView btnClearPlaylist;

  @NonNull
  public final TextView playlistEmpty;

  @NonNull
  public final TextView playlistHint;

  @NonNull
  public final RecyclerView playlistList;

  @NonNull
  public final TextView playlistTitle;

  /**
   * Only bind calls this private constructor, after every lookup has succeeded.
   */
  private ActivityPlaylistsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnBackPlaylist, @NonNull TextView btnClearPlaylist,
      @NonNull TextView playlistEmpty, @NonNull TextView playlistHint,
      @NonNull RecyclerView playlistList, @NonNull TextView playlistTitle) {
    this.rootView = rootView;
    this.btnBackPlaylist = btnBackPlaylist;
    this.btnClearPlaylist = btnClearPlaylist;
    this.playlistEmpty = playlistEmpty;
    this.playlistHint = playlistHint;
    this.playlistList = playlistList;
    this.playlistTitle = playlistTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlaylistsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlaylistsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false even when a parent is given, so the parent only supplies
    // layout params and the view is added just below when asked. A null parent with attachToParent
    // true throws at addView.
    View root = inflater.inflate(R.layout.activity_playlists, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlaylistsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // If, say, btnBackPlaylist and btnClearPlaylist are found but playlistEmpty is not, id stays
    // R.id.playlistEmpty and the later lookups are skipped.
    missingId: {
      id = R.id.btnBackPlaylist;
      TextView btnBackPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (btnBackPlaylist == null) {
        break missingId;
      }

      id = R.id.btnClearPlaylist;
      TextView btnClearPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (btnClearPlaylist == null) {
        break missingId;
      }

      id = R.id.playlistEmpty;
      TextView playlistEmpty = ViewBindings.findChildViewById(rootView, id);
      if (playlistEmpty == null) {
        break missingId;
      }

      id = R.id.playlistHint;
      TextView playlistHint = ViewBindings.findChildViewById(rootView, id);
      if (playlistHint == null) {
        break missingId;
      }

      id = R.id.playlistList;
      RecyclerView playlistList = ViewBindings.findChildViewById(rootView, id);
      if (playlistList == null) {
        break missingId;
      }

      id = R.id.playlistTitle;
      TextView playlistTitle = ViewBindings.findChildViewById(rootView, id);
      if (playlistTitle == null) {
        break missingId;
      }

      // The root is cast only here, after all lookups, so a missing child is reported before a
      // root of the wrong type raises ClassCastException.
      return new ActivityPlaylistsBinding((LinearLayout) rootView, btnBackPlaylist,
          btnClearPlaylist, playlistEmpty, playlistHint, playlistList, playlistTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the resource name from getResourceName, not the numeric id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
