/*
 * Wraps the activity_tmdb_match_picker layout in a binding with final typed references to its
 * header texts, rename row and button, search field, results list and status text. Callers obtain
 * it through inflate, which builds the tree from the layout and delegates to bind, or call bind
 * directly on an existing root. bind resolves all seven children by id and fails with a
 * NullPointerException naming the first one missing.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ActivityTmdbMatchPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView headerSubtitle;

  @NonNull
  public final TextView headerTitle;

  /**
   * The only field typed as Button; bind assigns the lookup to a Button, so the view with this id
   * must be a Button or a subclass of it.
   */
  @NonNull
  public final Button renameButton;

  @NonNull
  public final LinearLayout renameRow;

  @NonNull
  public final RecyclerView resultsList;

  @NonNull
  public final EditText searchField;

  @NonNull
  public final TextView statusText;

  private ActivityTmdbMatchPickerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView headerSubtitle, @NonNull TextView headerTitle, @NonNull Button renameButton,
      @NonNull LinearLayout renameRow, @NonNull RecyclerView resultsList,
      @NonNull EditText searchField, @NonNull TextView statusText) {
    this.rootView = rootView;
    this.headerSubtitle = headerSubtitle;
    this.headerTitle = headerTitle;
    this.renameButton = renameButton;
    this.renameRow = renameRow;
    this.resultsList = resultsList;
    this.searchField = searchField;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTmdbMatchPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is created detached and without parent-derived
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTmdbMatchPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params here; attachToParent true with a null
    // parent fails with NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_tmdb_match_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTmdbMatchPickerBinding bind(@NonNull View rootView) {
    // On a missing view, id still holds its resource id for the error message.
    int id;
    // Lookups follow the order below and stop at the first miss: with only headerTitle absent,
    // headerSubtitle is found, headerTitle fails, and the remaining five are never searched.
    missingId: {
      id = R.id.headerSubtitle;
      TextView headerSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (headerSubtitle == null) {
        break missingId;
      }

      id = R.id.headerTitle;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.renameButton;
      Button renameButton = ViewBindings.findChildViewById(rootView, id);
      if (renameButton == null) {
        break missingId;
      }

      id = R.id.renameRow;
      LinearLayout renameRow = ViewBindings.findChildViewById(rootView, id);
      if (renameRow == null) {
        break missingId;
      }

      id = R.id.resultsList;
      RecyclerView resultsList = ViewBindings.findChildViewById(rootView, id);
      if (resultsList == null) {
        break missingId;
      }

      id = R.id.searchField;
      EditText searchField = ViewBindings.findChildViewById(rootView, id);
      if (searchField == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout whose root has another type throws
      // ClassCastException here even when all children were found.
      return new ActivityTmdbMatchPickerBinding((LinearLayout) rootView, headerSubtitle, headerTitle,
          renameButton, renameRow, resultsList, searchField, statusText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
