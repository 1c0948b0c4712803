/*
 * Binds the search screen layout, rooted in a ConstraintLayout, to twelve typed fields: an
 * EditText for input, a RecyclerView list, two LinearLayout panels, a FrameLayout results panel
 * and seven TextViews. inflate creates the view tree from the layout resource and hands it to
 * bind, which can also be called on a tree inflated elsewhere. bind looks up each view by ID in
 * declaration order and either returns a binding with every field set or throws a
 * NullPointerException naming the first missing ID. The constructor is private, so no instance
 * exists with an unset field.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ActivitySearchBinding implements ViewBinding {
  /**
   * Private root, reached through getRoot; unlike the other fields it is not looked up but is the
   * view bind was given.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView searchBack;

  @NonNull
  public final TextView searchEmpty;

  @NonNull
  public final TextView searchHeader;

  @NonNull
  public final TextView searchHint;

  /**
   * Declared as EditText, so whatever view carries this ID is assigned to an EditText variable in
   * bind; a layout using another view type for it fails with ClassCastException rather than with
   * the missing-view error.
   */
  @NonNull
  public final EditText searchInput;

  @NonNull
  public final RecyclerView searchList;

  @NonNull
  public final LinearLayout searchRecentContainer;

  @NonNull
  public final TextView searchRecentLabel;

  @NonNull
  public final TextView searchRefresh;

  @NonNull
  public final FrameLayout searchResultsPanel;

  @NonNull
  public final TextView searchScope;

  @NonNull
  public final LinearLayout searchSidePanel;

  /**
   * Only bind calls this, after every argument has passed its null check.
   */
  private ActivitySearchBinding(@NonNull ConstraintLayout rootView, @NonNull TextView searchBack,
      @NonNull TextView searchEmpty, @NonNull TextView searchHeader, @NonNull TextView searchHint,
      @NonNull EditText searchInput, @NonNull RecyclerView searchList,
      @NonNull LinearLayout searchRecentContainer, @NonNull TextView searchRecentLabel,
      @NonNull TextView searchRefresh, @NonNull FrameLayout searchResultsPanel,
      @NonNull TextView searchScope, @NonNull LinearLayout searchSidePanel) {
    this.rootView = rootView;
    this.searchBack = searchBack;
    this.searchEmpty = searchEmpty;
    this.searchHeader = searchHeader;
    this.searchHint = searchHint;
    this.searchInput = searchInput;
    this.searchList = searchList;
    this.searchRecentContainer = searchRecentContainer;
    this.searchRecentLabel = searchRecentLabel;
    this.searchRefresh = searchRefresh;
    this.searchResultsPanel = searchResultsPanel;
    this.searchScope = searchScope;
    this.searchSidePanel = searchSidePanel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root has no parent-derived layout params until the caller
   * places it.
   */
  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never handed to the inflater; a parent, if given, only supplies layout
    // params, and attaching is done by addView below, which needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySearchBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the ID before the lookup, so a break leaves id at the first missing view;
    // with searchList and searchScope both absent, the message names searchList, checked sixth,
    // not searchScope, checked eleventh.
    missingId: {
      id = R.id.searchBack;
      TextView searchBack = ViewBindings.findChildViewById(rootView, id);
      if (searchBack == null) {
        break missingId;
      }

      id = R.id.searchEmpty;
      TextView searchEmpty = ViewBindings.findChildViewById(rootView, id);
      if (searchEmpty == null) {
        break missingId;
      }

      id = R.id.searchHeader;
      TextView searchHeader = ViewBindings.findChildViewById(rootView, id);
      if (searchHeader == null) {
        break missingId;
      }

      id = R.id.searchHint;
      TextView searchHint = ViewBindings.findChildViewById(rootView, id);
      if (searchHint == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.searchList;
      RecyclerView searchList = ViewBindings.findChildViewById(rootView, id);
      if (searchList == null) {
        break missingId;
      }

      id = R.id.searchRecentContainer;
      LinearLayout searchRecentContainer = ViewBindings.findChildViewById(rootView, id);
      if (searchRecentContainer == null) {
        break missingId;
      }

      id = R.id.searchRecentLabel;
      TextView searchRecentLabel = ViewBindings.findChildViewById(rootView, id);
      if (searchRecentLabel == null) {
        break missingId;
      }

      id = R.id.searchRefresh;
      TextView searchRefresh = ViewBindings.findChildViewById(rootView, id);
      if (searchRefresh == null) {
        break missingId;
      }

      id = R.id.searchResultsPanel;
      FrameLayout searchResultsPanel = ViewBindings.findChildViewById(rootView, id);
      if (searchResultsPanel == null) {
        break missingId;
      }

      id = R.id.searchScope;
      TextView searchScope = ViewBindings.findChildViewById(rootView, id);
      if (searchScope == null) {
        break missingId;
      }

      id = R.id.searchSidePanel;
      LinearLayout searchSidePanel = ViewBindings.findChildViewById(rootView, id);
      if (searchSidePanel == null) {
        break missingId;
      }

      // Reached only when all twelve lookups returned non-null; the cast requires the root to be a
      // ConstraintLayout.
      return new ActivitySearchBinding((ConstraintLayout) rootView, searchBack, searchEmpty,
          searchHeader, searchHint, searchInput, searchList, searchRecentContainer,
          searchRecentLabel, searchRefresh, searchResultsPanel, searchScope, searchSidePanel);
    }
    // getResourceName maps the stored numeric ID back to its package:id/entry name, so the message
    // shows which layout entry is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
