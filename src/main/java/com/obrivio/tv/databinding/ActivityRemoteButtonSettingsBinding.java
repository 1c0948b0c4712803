/*
 * Binds the remote-button settings layout, whose root is a LinearLayout, to three typed fields:
 * two text views and a RecyclerView list. inflate inflates the layout and passes it to bind, which
 * looks up each view by ID and throws a NullPointerException naming the first one that is absent.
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

public final class ActivityRemoteButtonSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnDetectRemote;

  @NonNull
  public final TextView btnKeyLearn;

  @NonNull
  public final RecyclerView remoteButtonList;

  private ActivityRemoteButtonSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnDetectRemote, @NonNull TextView btnKeyLearn,
      @NonNull RecyclerView remoteButtonList) {
    this.rootView = rootView;
    this.btnDetectRemote = btnDetectRemote;
    this.btnKeyLearn = btnKeyLearn;
    this.remoteButtonList = remoteButtonList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRemoteButtonSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRemoteButtonSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater; the parent only shapes the root's layout params,
    // and attachToParent true needs a non-null parent for the addView below.
    View root = inflater.inflate(R.layout.activity_remote_button_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRemoteButtonSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Views are checked in the order btnDetectRemote, btnKeyLearn, remoteButtonList, with id
    // tracking the current one, so a layout missing both buttons reports btnDetectRemote.
    missingId: {
      id = R.id.btnDetectRemote;
      TextView btnDetectRemote = ViewBindings.findChildViewById(rootView, id);
      if (btnDetectRemote == null) {
        break missingId;
      }

      id = R.id.btnKeyLearn;
      TextView btnKeyLearn = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyLearn == null) {
        break missingId;
      }

      id = R.id.remoteButtonList;
      RecyclerView remoteButtonList = ViewBindings.findChildViewById(rootView, id);
      if (remoteButtonList == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all three lookups pass, so a root of another
      // type fails with ClassCastException, not with the missing-view error.
      return new ActivityRemoteButtonSettingsBinding((LinearLayout) rootView, btnDetectRemote,
          btnKeyLearn, remoteButtonList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
