/*
 * Wraps the activity_series_details layout in one object whose public final fields are typed
 * references to its views, so callers reach each view without their own lookups and casts. Control
 * runs from either inflate overload through LayoutInflater into bind, which fetches each view by
 * its R.id, checks it for null, and hands them all to the private constructor in a single call.
 * The object keeps no state beyond these references, which are set once and never changed. If the
 * layout lacks any looked-up id, bind throws a NullPointerException naming the first missing id,
 * so the layout and the fields must be kept in step.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

/**
 * Implements ViewBinding so code written against that interface can take this object and call
 * getRoot on it; the class is final and its constructor private, so instances come only from bind
 * or from inflate, which calls bind.
 */
public final class ActivitySeriesDetailsBinding implements ViewBinding {
  /**
   * The layout's outermost view, kept private and exposed through getRoot; it is the same object
   * that is later stored in the public root field.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView actionHint;

  @NonNull
  public final ImageView bgArt;

  /**
   * Typed as plain View, as are bgScrimSide, bgVignette and coverFlowProgressFill, so callers get
   * only View methods on them without a cast; the declared type must be the layout element's class
   * or a supertype of it.
   */
  @NonNull
  public final View bgScrimBottom;

  @NonNull
  public final View bgScrimSide;

  @NonNull
  public final View bgVignette;

  @NonNull
  public final TextView btnAddPlaylist;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView btnClassic;

  @NonNull
  public final TextView btnFavorite;

  @NonNull
  public final TextView btnFixMatch;

  @NonNull
  public final TextView btnFollow;

  @NonNull
  public final TextView btnShare;

  @NonNull
  public final TextView btnTrailer;

  @NonNull
  public final TextView btnWatchLater;

  @NonNull
  public final TextView btnWatchParty;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final LinearLayout coverFlowInfoPanel;

  @NonNull
  public final TextView coverFlowMeta;

  @NonNull
  public final TextView coverFlowProgress;

  @NonNull
  public final FrameLayout coverFlowProgressBar;

  @NonNull
  public final View coverFlowProgressFill;

  @NonNull
  public final TextView coverFlowSynopsis;

  @NonNull
  public final TextView coverFlowTitle;

  /**
   * One of four RecyclerView fields, with episodesList, seasonsList and showCastList; the binding
   * sets no adapter or layout manager on any of them, so the caller must do that before they show
   * items.
   */
  @NonNull
  public final RecyclerView episodeCoverFlow;

  @NonNull
  public final FrameLayout episodeCoverFlowContainer;

  @NonNull
  public final FrameLayout episodeListContainer;

  @NonNull
  public final TextView episodesEmpty;

  @NonNull
  public final TextView episodesHeader;

  @NonNull
  public final RecyclerView episodesList;

  @NonNull
  public final TextView episodesNavHint;

  @NonNull
  public final TextView episodesScrollMore;

  @NonNull
  public final TextView errorMessage;

  @NonNull
  public final LinearLayout errorState;

  @NonNull
  public final LinearLayout loadingState;

  @NonNull
  public final ImageView poster;

  @NonNull
  public final TextView providerTag8k;

  @NonNull
  public final TextView providerTagLabel;

  @NonNull
  public final LinearLayout providerTagRow;

  @NonNull
  public final TextView providerTagTrex;

  /**
   * Not found by lookup: bind fills it by casting rootView, so this field and getRoot() always
   * return the same FrameLayout.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final TextView seasonHeader;

  @NonNull
  public final RecyclerView seasonsList;

  @NonNull
  public final FrameLayout seriesMiniPlayerCard;

  @NonNull
  public final TextView seriesMiniPlayerLabel;

  /**
   * One of three media3 PlayerView fields, with seriesTrailerView and trailerPlayerView; nothing
   * in this class attaches a player to any of them.
   */
  @NonNull
  public final PlayerView seriesMiniPlayerView;

  @NonNull
  public final FrameLayout seriesTrailerCard;

  @NonNull
  public final TextView seriesTrailerOkHint;

  @NonNull
  public final PlayerView seriesTrailerView;

  @NonNull
  public final TextView showCast;

  @NonNull
  public final LinearLayout showCastContainer;

  @NonNull
  public final RecyclerView showCastList;

  @NonNull
  public final TextView showMetaLine;

  @NonNull
  public final TextView showPlot;

  @NonNull
  public final TextView statsLine;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  @NonNull
  public final ImageView titleLogo;

  @NonNull
  public final TextView trailerCloseHint;

  @NonNull
  public final TextView trailerMuteBadge;

  @NonNull
  public final PlayerView trailerPlayerView;

  @NonNull
  public final CardView trailerPopupRoot;

  @NonNull
  public final TextView trailerUnavailableLabel;

  /**
   * Only bind calls this. Most parameters share a type, TextView above all, so swapping two of
   * them here or in the call from bind would still compile but wire the wrong view to a field; the
   * order must match that call argument for argument.
   */
  private ActivitySeriesDetailsBinding(@NonNull FrameLayout rootView, @NonNull TextView actionHint,
      @NonNull ImageView bgArt, @NonNull View bgScrimBottom, @NonNull View bgScrimSide,
      @NonNull View bgVignette, @NonNull TextView btnAddPlaylist, @NonNull TextView btnBack,
      @NonNull TextView btnClassic, @NonNull TextView btnFavorite, @NonNull TextView btnFixMatch,
      @NonNull TextView btnFollow, @NonNull TextView btnShare, @NonNull TextView btnTrailer,
      @NonNull TextView btnWatchLater, @NonNull TextView btnWatchParty,
      @NonNull LinearLayout content, @NonNull LinearLayout coverFlowInfoPanel,
      @NonNull TextView coverFlowMeta, @NonNull TextView coverFlowProgress,
      @NonNull FrameLayout coverFlowProgressBar, @NonNull View coverFlowProgressFill,
      @NonNull TextView coverFlowSynopsis, @NonNull TextView coverFlowTitle,
      @NonNull RecyclerView episodeCoverFlow, @NonNull FrameLayout episodeCoverFlowContainer,
      @NonNull FrameLayout episodeListContainer, @NonNull TextView episodesEmpty,
      @NonNull TextView episodesHeader, @NonNull RecyclerView episodesList,
      @NonNull TextView episodesNavHint, @NonNull TextView episodesScrollMore,
      @NonNull TextView errorMessage, @NonNull LinearLayout errorState,
      @NonNull LinearLayout loadingState, @NonNull ImageView poster,
      @NonNull TextView providerTag8k, @NonNull TextView providerTagLabel,
      @NonNull LinearLayout providerTagRow, @NonNull TextView providerTagTrex,
      @NonNull FrameLayout root, @NonNull TextView seasonHeader,
      @NonNull RecyclerView seasonsList, @NonNull FrameLayout seriesMiniPlayerCard,
      @NonNull TextView seriesMiniPlayerLabel, @NonNull PlayerView seriesMiniPlayerView,
      @NonNull FrameLayout seriesTrailerCard, @NonNull TextView seriesTrailerOkHint,
      @NonNull PlayerView seriesTrailerView, @NonNull TextView showCast,
      @NonNull LinearLayout showCastContainer, @NonNull RecyclerView showCastList,
      @NonNull TextView showMetaLine, @NonNull TextView showPlot, @NonNull TextView statsLine,
      @NonNull TextView subtitle, @NonNull TextView title, @NonNull ImageView titleLogo,
      @NonNull TextView trailerCloseHint, @NonNull TextView trailerMuteBadge,
      @NonNull PlayerView trailerPlayerView, @NonNull CardView trailerPopupRoot,
      @NonNull TextView trailerUnavailableLabel) {
    // Stores each argument as it is; no view is copied, checked or changed here, since bind has
    // already rejected every null.
    this.rootView = rootView;
    this.actionHint = actionHint;
    this.bgArt = bgArt;
    this.bgScrimBottom = bgScrimBottom;
    this.bgScrimSide = bgScrimSide;
    this.bgVignette = bgVignette;
    this.btnAddPlaylist = btnAddPlaylist;
    this.btnBack = btnBack;
    this.btnClassic = btnClassic;
    this.btnFavorite = btnFavorite;
    this.btnFixMatch = btnFixMatch;
    this.btnFollow = btnFollow;
    this.btnShare = btnShare;
    this.btnTrailer = btnTrailer;
    this.btnWatchLater = btnWatchLater;
    this.btnWatchParty = btnWatchParty;
    this.content = content;
    this.coverFlowInfoPanel = coverFlowInfoPanel;
    this.coverFlowMeta = coverFlowMeta;
    this.coverFlowProgress = coverFlowProgress;
    this.coverFlowProgressBar = coverFlowProgressBar;
    this.coverFlowProgressFill = coverFlowProgressFill;
    this.coverFlowSynopsis = coverFlowSynopsis;
    this.coverFlowTitle = coverFlowTitle;
    this.episodeCoverFlow = episodeCoverFlow;
    this.episodeCoverFlowContainer = episodeCoverFlowContainer;
    this.episodeListContainer = episodeListContainer;
    this.episodesEmpty = episodesEmpty;
    this.episodesHeader = episodesHeader;
    this.episodesList = episodesList;
    this.episodesNavHint = episodesNavHint;
    this.episodesScrollMore = episodesScrollMore;
    this.errorMessage = errorMessage;
    this.errorState = errorState;
    this.loadingState = loadingState;
    this.poster = poster;
    this.providerTag8k = providerTag8k;
    this.providerTagLabel = providerTagLabel;
    this.providerTagRow = providerTagRow;
    this.providerTagTrex = providerTagTrex;
    this.root = root;
    this.seasonHeader = seasonHeader;
    this.seasonsList = seasonsList;
    this.seriesMiniPlayerCard = seriesMiniPlayerCard;
    this.seriesMiniPlayerLabel = seriesMiniPlayerLabel;
    this.seriesMiniPlayerView = seriesMiniPlayerView;
    this.seriesTrailerCard = seriesTrailerCard;
    this.seriesTrailerOkHint = seriesTrailerOkHint;
    this.seriesTrailerView = seriesTrailerView;
    this.showCast = showCast;
    this.showCastContainer = showCastContainer;
    this.showCastList = showCastList;
    this.showMetaLine = showMetaLine;
    this.showPlot = showPlot;
    this.statsLine = statsLine;
    this.subtitle = subtitle;
    this.title = title;
    this.titleLogo = titleLogo;
    this.trailerCloseHint = trailerCloseHint;
    this.trailerMuteBadge = trailerMuteBadge;
    this.trailerPlayerView = trailerPlayerView;
    this.trailerPopupRoot = trailerPopupRoot;
    this.trailerUnavailableLabel = trailerUnavailableLabel;
  }

  /**
   * Returns the FrameLayout given to the constructor; the return type is narrower than
   * ViewBinding's View, which Java allows for an override.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySeriesDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root element's layout_* attributes have no parent to build
    // LayoutParams from, so they are not applied until the view gets params when it is added
    // somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySeriesDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, even when the caller asked to attach, so the parent
    // only supplies LayoutParams here and the returned view is the layout root rather than the
    // parent; attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_series_details, parent, false);
    // When attachToParent is true, parent must not be null, or parent.addView throws a
    // NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after attaching, so if a view is missing the exception leaves the inflated
    // root already added to parent.
    return bind(root);
  }

  /**
   * Works on any view already inflated from this layout, not only on the result of inflate;
   * rootView must be a FrameLayout and must hold every looked-up id beneath it.
   */
  @NonNull
  public static ActivitySeriesDetailsBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so the failure message can name the missing view.
    int id;
    // A labeled block: each failed lookup uses break missingId to leave it at once, skipping the
    // remaining lookups, while the success path returns from inside it.
    missingId: {
      id = R.id.actionHint;
      // findChildViewById is generic, so its result is cast to TextView through this assignment;
      // if the element under this id were not a TextView, a ClassCastException would be thrown
      // here rather than the NullPointerException at the end.
      TextView actionHint = ViewBindings.findChildViewById(rootView, id);
      if (actionHint == null) {
        break missingId;
      }

      id = R.id.bgArt;
      ImageView bgArt = ViewBindings.findChildViewById(rootView, id);
      if (bgArt == null) {
        break missingId;
      }

      id = R.id.bgScrimBottom;
      View bgScrimBottom = ViewBindings.findChildViewById(rootView, id);
      if (bgScrimBottom == null) {
        break missingId;
      }

      id = R.id.bgScrimSide;
      View bgScrimSide = ViewBindings.findChildViewById(rootView, id);
      if (bgScrimSide == null) {
        break missingId;
      }

      id = R.id.bgVignette;
      View bgVignette = ViewBindings.findChildViewById(rootView, id);
      if (bgVignette == null) {
        break missingId;
      }

      id = R.id.btnAddPlaylist;
      TextView btnAddPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (btnAddPlaylist == null) {
        break missingId;
      }

      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnClassic;
      TextView btnClassic = ViewBindings.findChildViewById(rootView, id);
      if (btnClassic == null) {
        break missingId;
      }

      id = R.id.btnFavorite;
      TextView btnFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnFavorite == null) {
        break missingId;
      }

      id = R.id.btnFixMatch;
      TextView btnFixMatch = ViewBindings.findChildViewById(rootView, id);
      if (btnFixMatch == null) {
        break missingId;
      }

      id = R.id.btnFollow;
      TextView btnFollow = ViewBindings.findChildViewById(rootView, id);
      if (btnFollow == null) {
        break missingId;
      }

      id = R.id.btnShare;
      TextView btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.btnTrailer;
      TextView btnTrailer = ViewBindings.findChildViewById(rootView, id);
      if (btnTrailer == null) {
        break missingId;
      }

      id = R.id.btnWatchLater;
      TextView btnWatchLater = ViewBindings.findChildViewById(rootView, id);
      if (btnWatchLater == null) {
        break missingId;
      }

      id = R.id.btnWatchParty;
      TextView btnWatchParty = ViewBindings.findChildViewById(rootView, id);
      if (btnWatchParty == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.coverFlowInfoPanel;
      LinearLayout coverFlowInfoPanel = ViewBindings.findChildViewById(rootView, id);
      if (coverFlowInfoPanel == null) {
        break missingId;
      }

      id = R.id.coverFlowMeta;
      TextView coverFlowMeta = ViewBindings.findChildViewById(rootView, id);
      if (coverFlowMeta == null) {
        break missingId;
      }

      id = R.id.coverFlowProgress;
      TextView coverFlowProgress = ViewBindings.findChildViewById(rootView, id);
      if (coverFlowProgress == null) {
        break missingId;
      }

      id = R.id.coverFlowProgressBar;
      FrameLayout coverFlowProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (coverFlowProgressBar == null) {
        break missingId;
      }

      id = R.id.coverFlowProgressFill;
      View coverFlowProgressFill = ViewBindings.findChildViewById(rootView, id);
      if (coverFlowProgressFill == null) {
        break missingId;
      }

      id = R.id.coverFlowSynopsis;
      TextView coverFlowSynopsis = ViewBindings.findChildViewById(rootView, id);
      if (coverFlowSynopsis == null) {
        break missingId;
      }

      id = R.id.coverFlowTitle;
      TextView coverFlowTitle = ViewBindings.findChildViewById(rootView, id);
      if (coverFlowTitle == null) {
        break missingId;
      }

      id = R.id.episodeCoverFlow;
      RecyclerView episodeCoverFlow = ViewBindings.findChildViewById(rootView, id);
      if (episodeCoverFlow == null) {
        break missingId;
      }

      id = R.id.episodeCoverFlowContainer;
      FrameLayout episodeCoverFlowContainer = ViewBindings.findChildViewById(rootView, id);
      if (episodeCoverFlowContainer == null) {
        break missingId;
      }

      id = R.id.episodeListContainer;
      FrameLayout episodeListContainer = ViewBindings.findChildViewById(rootView, id);
      if (episodeListContainer == null) {
        break missingId;
      }

      id = R.id.episodesEmpty;
      TextView episodesEmpty = ViewBindings.findChildViewById(rootView, id);
      if (episodesEmpty == null) {
        break missingId;
      }

      id = R.id.episodesHeader;
      TextView episodesHeader = ViewBindings.findChildViewById(rootView, id);
      if (episodesHeader == null) {
        break missingId;
      }

      // Lookups run in alphabetical order of field name, not layout order, so the reported id is
      // the first missing one in that order; with both episodesList and title absent, the message
      // names episodesList.
      id = R.id.episodesList;
      RecyclerView episodesList = ViewBindings.findChildViewById(rootView, id);
      if (episodesList == null) {
        break missingId;
      }

      id = R.id.episodesNavHint;
      TextView episodesNavHint = ViewBindings.findChildViewById(rootView, id);
      if (episodesNavHint == null) {
        break missingId;
      }

      id = R.id.episodesScrollMore;
      TextView episodesScrollMore = ViewBindings.findChildViewById(rootView, id);
      if (episodesScrollMore == null) {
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

      id = R.id.loadingState;
      LinearLayout loadingState = ViewBindings.findChildViewById(rootView, id);
      if (loadingState == null) {
        break missingId;
      }

      id = R.id.poster;
      ImageView poster = ViewBindings.findChildViewById(rootView, id);
      if (poster == null) {
        break missingId;
      }

      id = R.id.providerTag8k;
      TextView providerTag8k = ViewBindings.findChildViewById(rootView, id);
      if (providerTag8k == null) {
        break missingId;
      }

      id = R.id.providerTagLabel;
      TextView providerTagLabel = ViewBindings.findChildViewById(rootView, id);
      if (providerTagLabel == null) {
        break missingId;
      }

      id = R.id.providerTagRow;
      LinearLayout providerTagRow = ViewBindings.findChildViewById(rootView, id);
      if (providerTagRow == null) {
        break missingId;
      }

      id = R.id.providerTagTrex;
      TextView providerTagTrex = ViewBindings.findChildViewById(rootView, id);
      if (providerTagTrex == null) {
        break missingId;
      }

      // No lookup for root: rootView itself is cast. The cast sits between providerTagTrex and
      // seasonHeader, so a non-FrameLayout root fails with a ClassCastException only after every
      // earlier lookup has passed, while a missing earlier view is reported first as a
      // NullPointerException.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.seasonHeader;
      TextView seasonHeader = ViewBindings.findChildViewById(rootView, id);
      if (seasonHeader == null) {
        break missingId;
      }

      id = R.id.seasonsList;
      RecyclerView seasonsList = ViewBindings.findChildViewById(rootView, id);
      if (seasonsList == null) {
        break missingId;
      }

      id = R.id.seriesMiniPlayerCard;
      FrameLayout seriesMiniPlayerCard = ViewBindings.findChildViewById(rootView, id);
      if (seriesMiniPlayerCard == null) {
        break missingId;
      }

      id = R.id.seriesMiniPlayerLabel;
      TextView seriesMiniPlayerLabel = ViewBindings.findChildViewById(rootView, id);
      if (seriesMiniPlayerLabel == null) {
        break missingId;
      }

      id = R.id.seriesMiniPlayerView;
      PlayerView seriesMiniPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (seriesMiniPlayerView == null) {
        break missingId;
      }

      id = R.id.seriesTrailerCard;
      FrameLayout seriesTrailerCard = ViewBindings.findChildViewById(rootView, id);
      if (seriesTrailerCard == null) {
        break missingId;
      }

      id = R.id.seriesTrailerOkHint;
      TextView seriesTrailerOkHint = ViewBindings.findChildViewById(rootView, id);
      if (seriesTrailerOkHint == null) {
        break missingId;
      }

      id = R.id.seriesTrailerView;
      PlayerView seriesTrailerView = ViewBindings.findChildViewById(rootView, id);
      if (seriesTrailerView == null) {
        break missingId;
      }

      id = R.id.showCast;
      TextView showCast = ViewBindings.findChildViewById(rootView, id);
      if (showCast == null) {
        break missingId;
      }

      id = R.id.showCastContainer;
      LinearLayout showCastContainer = ViewBindings.findChildViewById(rootView, id);
      if (showCastContainer == null) {
        break missingId;
      }

      id = R.id.showCastList;
      RecyclerView showCastList = ViewBindings.findChildViewById(rootView, id);
      if (showCastList == null) {
        break missingId;
      }

      id = R.id.showMetaLine;
      TextView showMetaLine = ViewBindings.findChildViewById(rootView, id);
      if (showMetaLine == null) {
        break missingId;
      }

      id = R.id.showPlot;
      TextView showPlot = ViewBindings.findChildViewById(rootView, id);
      if (showPlot == null) {
        break missingId;
      }

      id = R.id.statsLine;
      TextView statsLine = ViewBindings.findChildViewById(rootView, id);
      if (statsLine == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.titleLogo;
      ImageView titleLogo = ViewBindings.findChildViewById(rootView, id);
      if (titleLogo == null) {
        break missingId;
      }

      id = R.id.trailerCloseHint;
      TextView trailerCloseHint = ViewBindings.findChildViewById(rootView, id);
      if (trailerCloseHint == null) {
        break missingId;
      }

      id = R.id.trailerMuteBadge;
      TextView trailerMuteBadge = ViewBindings.findChildViewById(rootView, id);
      if (trailerMuteBadge == null) {
        break missingId;
      }

      id = R.id.trailerPlayerView;
      PlayerView trailerPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (trailerPlayerView == null) {
        break missingId;
      }

      id = R.id.trailerPopupRoot;
      CardView trailerPopupRoot = ViewBindings.findChildViewById(rootView, id);
      if (trailerPopupRoot == null) {
        break missingId;
      }

      // Last lookup; once it passes, every local holds a non-null view, so the constructor call
      // below never receives a null.
      id = R.id.trailerUnavailableLabel;
      TextView trailerUnavailableLabel = ViewBindings.findChildViewById(rootView, id);
      if (trailerUnavailableLabel == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; rootView is cast again for the first argument
      // and the same object also goes in as root, so those two arguments always refer to one view.
      return new ActivitySeriesDetailsBinding((FrameLayout) rootView, actionHint, bgArt,
          bgScrimBottom, bgScrimSide, bgVignette, btnAddPlaylist, btnBack, btnClassic, btnFavorite,
          btnFixMatch, btnFollow, btnShare, btnTrailer, btnWatchLater, btnWatchParty, content,
          coverFlowInfoPanel, coverFlowMeta, coverFlowProgress, coverFlowProgressBar,
          coverFlowProgressFill, coverFlowSynopsis, coverFlowTitle, episodeCoverFlow,
          episodeCoverFlowContainer, episodeListContainer, episodesEmpty, episodesHeader,
          episodesList, episodesNavHint, episodesScrollMore, errorMessage, errorState, loadingState,
          poster, providerTag8k, providerTagLabel, providerTagRow, providerTagTrex, root,
          seasonHeader, seasonsList, seriesMiniPlayerCard, seriesMiniPlayerLabel,
          seriesMiniPlayerView, seriesTrailerCard, seriesTrailerOkHint, seriesTrailerView,
          showCast, showCastContainer, showCastList, showMetaLine, showPlot, statsLine, subtitle,
          title, titleLogo, trailerCloseHint, trailerMuteBadge, trailerPlayerView, trailerPopupRoot,
          trailerUnavailableLabel);
    }
    // This runs only after a break, so id holds the first id that was not found. getResourceName
    // returns the full "package:type/entry" form, for example "com.obrivio.tv:id/btnBack" when
    // btnBack is the first missing view.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is a NullPointerException rather than a dedicated type, so a caller that wants
    // to handle a missing view must catch that type; missingId is never null here, because
    // getResourceName throws Resources.NotFoundException for an unknown id instead of returning
    // null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
