/*
 * Binds the activity_favorite_teams layout, whose top view is a ScrollView, to typed fields for
 * two buttons, a count label and a sections container. inflate builds the layout and passes its
 * top view to bind, and bind can also be called on a view the caller already has. bind looks up
 * every field by id and throws a NullPointerException naming the first id it cannot find, so a
 * returned binding never holds a null view.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ActivityFavoriteTeamsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button favTeamsBtnClear;

  @NonNull
  public final Button favTeamsBtnDone;

  @NonNull
  public final TextView favTeamsCountLabel;

  @NonNull
  public final LinearLayout favTeamsSectionsContainer;

  private ActivityFavoriteTeamsBinding(@NonNull ScrollView rootView,
      @NonNull Button favTeamsBtnClear, @NonNull Button favTeamsBtnDone,
      @NonNull TextView favTeamsCountLabel, @NonNull LinearLayout favTeamsSectionsContainer) {
    this.rootView = rootView;
    this.favTeamsBtnClear = favTeamsBtnClear;
    this.favTeamsBtnDone = favTeamsBtnDone;
    this.favTeamsCountLabel = favTeamsCountLabel;
    this.favTeamsSectionsContainer = favTeamsSectionsContainer;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFavoriteTeamsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFavoriteTeamsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view; parent only shapes the layout params, and addView
    // below does the attaching, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_favorite_teams, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFavoriteTeamsBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first one missing breaks out to the error below.
    int id;
    missingId: {
      id = R.id.favTeamsBtnClear;
      Button favTeamsBtnClear = ViewBindings.findChildViewById(rootView, id);
      if (favTeamsBtnClear == null) {
        break missingId;
      }

      id = R.id.favTeamsBtnDone;
      Button favTeamsBtnDone = ViewBindings.findChildViewById(rootView, id);
      if (favTeamsBtnDone == null) {
        break missingId;
      }

      id = R.id.favTeamsCountLabel;
      TextView favTeamsCountLabel = ViewBindings.findChildViewById(rootView, id);
      if (favTeamsCountLabel == null) {
        break missingId;
      }

      id = R.id.favTeamsSectionsContainer;
      LinearLayout favTeamsSectionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (favTeamsSectionsContainer == null) {
        break missingId;
      }

      return new ActivityFavoriteTeamsBinding((ScrollView) rootView, favTeamsBtnClear,
          favTeamsBtnDone, favTeamsCountLabel, favTeamsSectionsContainer);
    }
    // Turns the int id left by the failed lookup into its resource name for the message; a layout
    // lacking favTeamsBtnDone reports that id and never the ids checked after it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
