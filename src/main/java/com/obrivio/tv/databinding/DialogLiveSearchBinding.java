/*
 * Binds the live-search dialog layout: an EditText for the query and a RecyclerView for results,
 * both under a LinearLayout root. `inflate` creates R.layout.dialog_live_search, and `bind` looks
 * up the two children by ID, throwing a NullPointerException that names the first one missing.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class DialogLiveSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText liveSearchInput;

  @NonNull
  public final RecyclerView liveSearchResults;

  private DialogLiveSearchBinding(@NonNull LinearLayout rootView,
      @NonNull EditText liveSearchInput, @NonNull RecyclerView liveSearchResults) {
    this.rootView = rootView;
    this.liveSearchInput = liveSearchInput;
    this.liveSearchResults = liveSearchResults;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLiveSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLiveSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so `parent`, if given, only provides layout params. Attaching is done
    // by the `addView` below, which needs a non-null `parent` when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_live_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLiveSearchBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.liveSearchInput;
      EditText liveSearchInput = ViewBindings.findChildViewById(rootView, id);
      if (liveSearchInput == null) {
        break missingId;
      }

      // Reached only after `liveSearchInput` was found, so if both IDs are missing, the message
      // names `liveSearchInput`.
      id = R.id.liveSearchResults;
      RecyclerView liveSearchResults = ViewBindings.findChildViewById(rootView, id);
      if (liveSearchResults == null) {
        break missingId;
      }

      // No field exposes the root under another name here. The cast to LinearLayout throws
      // ClassCastException if the layout's root is some other type.
      return new DialogLiveSearchBinding((LinearLayout) rootView, liveSearchInput,
          liveSearchResults);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
