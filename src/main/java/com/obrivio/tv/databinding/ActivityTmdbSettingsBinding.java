/*
 * Binds the activity_tmdb_settings layout, exposing five TextViews for the clear-cache, edit-token
 * and test-token controls and the token preview and status lines. inflate creates the view tree
 * and passes its root to bind, which finds each child by id, wraps them with the root, and throws
 * NullPointerException naming the first one absent.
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

public final class ActivityTmdbSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tmdbClearCacheBtn;

  @NonNull
  public final TextView tmdbEditTokenBtn;

  @NonNull
  public final TextView tmdbTestTokenBtn;

  @NonNull
  public final TextView tmdbTokenPreview;

  @NonNull
  public final TextView tmdbTokenStatus;

  /**
   * Only reachable through bind, which makes sure every argument is non-null before this runs.
   */
  private ActivityTmdbSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tmdbClearCacheBtn, @NonNull TextView tmdbEditTokenBtn,
      @NonNull TextView tmdbTestTokenBtn, @NonNull TextView tmdbTokenPreview,
      @NonNull TextView tmdbTokenStatus) {
    this.rootView = rootView;
    this.tmdbClearCacheBtn = tmdbClearCacheBtn;
    this.tmdbEditTokenBtn = tmdbEditTokenBtn;
    this.tmdbTestTokenBtn = tmdbTestTokenBtn;
    this.tmdbTokenPreview = tmdbTokenPreview;
    this.tmdbTokenStatus = tmdbTokenStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTmdbSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload with no parent and no attachment, so the caller decides where the root
    // goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTmdbSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the returned view is the layout root itself; when
    // attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.activity_tmdb_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTmdbSettingsBinding bind(@NonNull View rootView) {
    // On a missing view, id still holds its resource id for the error message.
    int id;
    // Searches run top to bottom: if tmdbTestTokenBtn were missing, the first two lookups succeed,
    // the third breaks out, and the message names tmdbTestTokenBtn.
    missingId: {
      id = R.id.tmdbClearCacheBtn;
      TextView tmdbClearCacheBtn = ViewBindings.findChildViewById(rootView, id);
      if (tmdbClearCacheBtn == null) {
        break missingId;
      }

      id = R.id.tmdbEditTokenBtn;
      TextView tmdbEditTokenBtn = ViewBindings.findChildViewById(rootView, id);
      if (tmdbEditTokenBtn == null) {
        break missingId;
      }

      id = R.id.tmdbTestTokenBtn;
      TextView tmdbTestTokenBtn = ViewBindings.findChildViewById(rootView, id);
      if (tmdbTestTokenBtn == null) {
        break missingId;
      }

      id = R.id.tmdbTokenPreview;
      TextView tmdbTokenPreview = ViewBindings.findChildViewById(rootView, id);
      if (tmdbTokenPreview == null) {
        break missingId;
      }

      id = R.id.tmdbTokenStatus;
      TextView tmdbTokenStatus = ViewBindings.findChildViewById(rootView, id);
      if (tmdbTokenStatus == null) {
        break missingId;
      }

      // Requires a LinearLayout root; a root of any other type throws ClassCastException after all
      // five lookups have passed.
      return new ActivityTmdbSettingsBinding((LinearLayout) rootView, tmdbClearCacheBtn,
          tmdbEditTokenBtn, tmdbTestTokenBtn, tmdbTokenPreview, tmdbTokenStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
