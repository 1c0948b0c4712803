/*
 * Binds the VOD library screen's inflated layout to typed fields, so callers can reach its lists,
 * state panels, preview player and search box without repeated lookups. Callers get a binding from
 * one of the inflate overloads, which end in bind, or by passing an already inflated root to bind
 * directly. bind looks up each required child in a fixed order and builds the binding only when
 * every one is found. The first absent view stops the walk and is reported by resource name in a
 * NullPointerException. Every field is final and set once in the constructor, so a binding always
 * refers to the views of a single inflation.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

/**
 * Holds one final reference per required view; vodRoot and the private rootView both point to the
 * layout's root FrameLayout.
 */
public final class ActivityVodLibraryBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind fills it by casting the passed view to FrameLayout, so the layout's
   * root must be one.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView categoryList;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final TextView emptySubtitle;

  @NonNull
  public final TextView emptyTitle;

  @NonNull
  public final TextView errorMessage;

  @NonNull
  public final LinearLayout errorState;

  @NonNull
  public final RecyclerView itemsGrid;

  @NonNull
  public final TextView librarySubtitle;

  @NonNull
  public final TextView libraryTitle;

  @NonNull
  public final LinearLayout loadingState;

  @NonNull
  public final ProgressBar prewarmProgress;

  @NonNull
  public final TextView selectionPill;

  @NonNull
  public final ImageView vodBackdrop;

  @NonNull
  public final View vodBackdropScrim;

  @NonNull
  public final FrameLayout vodPreviewContainer;

  @NonNull
  public final TextView vodPreviewLabel;

  @NonNull
  public final PlayerView vodPreviewPlayerView;

  /**
   * vodRoot is not looked up by id: bind assigns it the root itself, so it is the same object that
   * getRoot returns.
   */
  @NonNull
  public final FrameLayout vodRoot;

  @NonNull
  public final SearchView vodSearch;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null
   * before calling it.
   */
  private ActivityVodLibraryBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView categoryList, @NonNull LinearLayout emptyState,
      @NonNull TextView emptySubtitle, @NonNull TextView emptyTitle,
      @NonNull TextView errorMessage, @NonNull LinearLayout errorState,
      @NonNull RecyclerView itemsGrid, @NonNull TextView librarySubtitle,
      @NonNull TextView libraryTitle, @NonNull LinearLayout loadingState,
      @NonNull ProgressBar prewarmProgress, @NonNull TextView selectionPill,
      @NonNull ImageView vodBackdrop, @NonNull View vodBackdropScrim,
      @NonNull FrameLayout vodPreviewContainer, @NonNull TextView vodPreviewLabel,
      @NonNull PlayerView vodPreviewPlayerView, @NonNull FrameLayout vodRoot,
      @NonNull SearchView vodSearch) {
    this.rootView = rootView;
    this.categoryList = categoryList;
    this.emptyState = emptyState;
    this.emptySubtitle = emptySubtitle;
    this.emptyTitle = emptyTitle;
    this.errorMessage = errorMessage;
    this.errorState = errorState;
    this.itemsGrid = itemsGrid;
    this.librarySubtitle = librarySubtitle;
    this.libraryTitle = libraryTitle;
    this.loadingState = loadingState;
    this.prewarmProgress = prewarmProgress;
    this.selectionPill = selectionPill;
    this.vodBackdrop = vodBackdrop;
    this.vodBackdropScrim = vodBackdropScrim;
    this.vodPreviewContainer = vodPreviewContainer;
    this.vodPreviewLabel = vodPreviewLabel;
    this.vodPreviewPlayerView = vodPreviewPlayerView;
    this.vodRoot = vodRoot;
    this.vodSearch = vodSearch;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and the caller
   * must attach it itself.
   */
  @NonNull
  public static ActivityVodLibraryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVodLibraryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed here so the inflater uses parent only to build layout params, and attaching
    // happens in the next step instead; when attachToParent is true, parent must be non-null or
    // addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_vod_library, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attachment, so if a required view is missing the exception is raised
    // with root already added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityVodLibraryBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    // Each step assigns id before its lookup, so on a break id holds the first absent view and
    // later views are not checked; for example, if both emptyTitle and vodSearch are absent, only
    // emptyTitle is reported.
    missingId: {
      id = R.id.categoryList;
      RecyclerView categoryList = ViewBindings.findChildViewById(rootView, id);
      if (categoryList == null) {
        break missingId;
      }

      id = R.id.emptyState;
      LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.emptySubtitle;
      TextView emptySubtitle = ViewBindings.findChildViewById(rootView, id);
      if (emptySubtitle == null) {
        break missingId;
      }

      id = R.id.emptyTitle;
      TextView emptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (emptyTitle == null) {
        break missingId;
      }

      id = R.id.errorMessage;
      TextView errorMessage = ViewBindings.findChildViewById(rootView, id);
      if (errorMessage == null) {
        break missingId;
      }

      id = R.id.errorState;
      LinearLayout errorState = ViewBindings.findChildViewById(rootView, id);
      if (errorState == null) {
        break missingId;
      }

      id = R.id.itemsGrid;
      RecyclerView itemsGrid = ViewBindings.findChildViewById(rootView, id);
      if (itemsGrid == null) {
        break missingId;
      }

      id = R.id.librarySubtitle;
      TextView librarySubtitle = ViewBindings.findChildViewById(rootView, id);
      if (librarySubtitle == null) {
        break missingId;
      }

      id = R.id.libraryTitle;
      TextView libraryTitle = ViewBindings.findChildViewById(rootView, id);
      if (libraryTitle == null) {
        break missingId;
      }

      id = R.id.loadingState;
      LinearLayout loadingState = ViewBindings.findChildViewById(rootView, id);
      if (loadingState == null) {
        break missingId;
      }

      id = R.id.prewarmProgress;
      ProgressBar prewarmProgress = ViewBindings.findChildViewById(rootView, id);
      if (prewarmProgress == null) {
        break missingId;
      }

      id = R.id.selectionPill;
      TextView selectionPill = ViewBindings.findChildViewById(rootView, id);
      if (selectionPill == null) {
        break missingId;
      }

      id = R.id.vodBackdrop;
      ImageView vodBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (vodBackdrop == null) {
        break missingId;
      }

      id = R.id.vodBackdropScrim;
      View vodBackdropScrim = ViewBindings.findChildViewById(rootView, id);
      if (vodBackdropScrim == null) {
        break missingId;
      }

      id = R.id.vodPreviewContainer;
      FrameLayout vodPreviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (vodPreviewContainer == null) {
        break missingId;
      }

      id = R.id.vodPreviewLabel;
      TextView vodPreviewLabel = ViewBindings.findChildViewById(rootView, id);
      if (vodPreviewLabel == null) {
        break missingId;
      }

      id = R.id.vodPreviewPlayerView;
      PlayerView vodPreviewPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (vodPreviewPlayerView == null) {
        break missingId;
      }

      // The root is cast here rather than searched for, so a root that is not a FrameLayout fails
      // with ClassCastException at this point, before vodSearch is ever checked.
      FrameLayout vodRoot = (FrameLayout) rootView;

      id = R.id.vodSearch;
      SearchView vodSearch = ViewBindings.findChildViewById(rootView, id);
      if (vodSearch == null) {
        break missingId;
      }

      // Reached only after every lookup has succeeded, so no constructor argument is null.
      return new ActivityVodLibraryBinding((FrameLayout) rootView, categoryList, emptyState,
          emptySubtitle, emptyTitle, errorMessage, errorState, itemsGrid, librarySubtitle,
          libraryTitle, loadingState, prewarmProgress, selectionPill, vodBackdrop,
          vodBackdropScrim, vodPreviewContainer, vodPreviewLabel, vodPreviewPlayerView, vodRoot,
          vodSearch);
    }
    // The message carries the full resource name, for example "com.obrivio.tv:id/vodSearch" when
    // the search view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Every missing view raises the same exception type, so the message is the only place that
    // tells which view was absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
