/*
 * A view binding for the activity_vod_details layout that exposes each of its id-bearing views as
 * a typed final field. inflate builds the view tree and hands its root to bind. bind looks up
 * every required id under that root in a fixed order and passes the results to the private
 * constructor. If any lookup comes back null, bind stops at that first missing id and throws a
 * NullPointerException naming the resource. The root must be a FrameLayout, and it is stored
 * twice: as rootView, which getRoot returns, and as the public vodDetailsRoot field.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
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
 * Holds one reference per view, fixed when the binding is built. Because the constructor is
 * private, instances come only from bind, either directly or through inflate.
 */
public final class ActivityVodDetailsBinding implements ViewBinding {
  /**
   * The top of the bound tree. bind casts the root it is given to FrameLayout, so a layout whose
   * root is another type fails there, and the same object is also stored in vodDetailsRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public view field is final and filled once by the constructor from a lookup that bind has
   * already checked for null. Callers can therefore use these fields without null checks for the
   * life of the binding.
   */
  @NonNull
  public final ImageView bgArt;

  @NonNull
  public final View bgScrimBottom;

  @NonNull
  public final View bgScrimSide;

  @NonNull
  public final View bgVignette;

  @NonNull
  public final TextView btnAddPlaylist;

  @NonNull
  public final TextView btnClassic;

  @NonNull
  public final TextView btnFavorite;

  @NonNull
  public final TextView btnFixMatch;

  @NonNull
  public final TextView btnPlay;

  @NonNull
  public final TextView btnShare;

  @NonNull
  public final TextView btnWatchLater;

  @NonNull
  public final TextView btnWatchParty;

  @NonNull
  public final TextView castBody;

  @NonNull
  public final TextView castHeader;

  /**
   * Only the RecyclerView itself is bound. This class sets no adapter or layout manager, so the
   * list shows no items until other code supplies them.
   */
  @NonNull
  public final RecyclerView castList;

  @NonNull
  public final LinearLayout castPanel;

  @NonNull
  public final Space castSpacer;

  @NonNull
  public final Space castSpacerBottom;

  @NonNull
  public final TextView certificationBadge;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final TextView detailsBody;

  @NonNull
  public final ScrollView detailsScroll;

  @NonNull
  public final TextView directorText;

  @NonNull
  public final TextView episodesEmpty;

  @NonNull
  public final RecyclerView episodesList;

  @NonNull
  public final TextView genresText;

  @NonNull
  public final LinearLayout metaRow;

  @NonNull
  public final FrameLayout movieMiniPlayerCard;

  @NonNull
  public final TextView movieMiniPlayerLabel;

  /**
   * Only the media3 PlayerView reference is held here. No player is attached by this class, so the
   * view shows nothing until a player is set on it.
   */
  @NonNull
  public final PlayerView movieMiniPlayerView;

  @NonNull
  public final LinearLayout moviePane;

  @NonNull
  public final ImageView poster;

  @NonNull
  public final TextView posterTag;

  @NonNull
  public final TextView providerTag8k;

  @NonNull
  public final TextView providerTagLabel;

  @NonNull
  public final LinearLayout providerTagRow;

  @NonNull
  public final TextView providerTagTrex;

  @NonNull
  public final TextView ratingBadge;

  @NonNull
  public final TextView runtimeText;

  @NonNull
  public final RecyclerView seasonsList;

  @NonNull
  public final TextView selectedSeasonLabel;

  @NonNull
  public final TextView seriesError;

  @NonNull
  public final TextView seriesLoading;

  @NonNull
  public final LinearLayout seriesRailsRoot;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView taglineText;

  @NonNull
  public final TextView title;

  @NonNull
  public final ImageView titleLogo;

  @NonNull
  public final ImageView titleLogoCorner;

  @NonNull
  public final TextView titleLogoCornerText;

  @NonNull
  public final TextView trailerCloseHint;

  @NonNull
  public final TextView trailerMuteBadge;

  /**
   * Bound to its own id, separate from movieMiniPlayerView, so the two PlayerView fields are
   * distinct views that can each be given a different player.
   */
  @NonNull
  public final PlayerView trailerPlayerView;

  /**
   * Typed as the androidx CardView, so the layout element with this id has to be that class or a
   * subclass. Otherwise the generic lookup in bind fails with a ClassCastException.
   */
  @NonNull
  public final CardView trailerPopupRoot;

  @NonNull
  public final TextView trailerUnavailableLabel;

  /**
   * Not found by an id lookup: bind fills it with the root view itself, so it is the same object
   * that getRoot returns.
   */
  @NonNull
  public final FrameLayout vodDetailsRoot;

  @NonNull
  public final TextView yearText;

  /**
   * Only stores its arguments. The argument order must match the call at the end of bind, and many
   * arguments share the TextView type, so swapping two of them would still compile but bind the
   * wrong views.
   */
  private ActivityVodDetailsBinding(@NonNull FrameLayout rootView, @NonNull ImageView bgArt,
      @NonNull View bgScrimBottom, @NonNull View bgScrimSide, @NonNull View bgVignette,
      @NonNull TextView btnAddPlaylist, @NonNull TextView btnClassic, @NonNull TextView btnFavorite,
      @NonNull TextView btnFixMatch, @NonNull TextView btnPlay, @NonNull TextView btnShare,
      @NonNull TextView btnWatchLater, @NonNull TextView btnWatchParty, @NonNull TextView castBody,
      @NonNull TextView castHeader, @NonNull RecyclerView castList,
      @NonNull LinearLayout castPanel, @NonNull Space castSpacer, @NonNull Space castSpacerBottom,
      @NonNull TextView certificationBadge, @NonNull LinearLayout content,
      @NonNull TextView detailsBody, @NonNull ScrollView detailsScroll,
      @NonNull TextView directorText, @NonNull TextView episodesEmpty,
      @NonNull RecyclerView episodesList, @NonNull TextView genresText,
      @NonNull LinearLayout metaRow, @NonNull FrameLayout movieMiniPlayerCard,
      @NonNull TextView movieMiniPlayerLabel, @NonNull PlayerView movieMiniPlayerView,
      @NonNull LinearLayout moviePane, @NonNull ImageView poster, @NonNull TextView posterTag,
      @NonNull TextView providerTag8k, @NonNull TextView providerTagLabel,
      @NonNull LinearLayout providerTagRow, @NonNull TextView providerTagTrex,
      @NonNull TextView ratingBadge, @NonNull TextView runtimeText,
      @NonNull RecyclerView seasonsList, @NonNull TextView selectedSeasonLabel,
      @NonNull TextView seriesError, @NonNull TextView seriesLoading,
      @NonNull LinearLayout seriesRailsRoot, @NonNull TextView subtitle,
      @NonNull TextView taglineText, @NonNull TextView title, @NonNull ImageView titleLogo,
      @NonNull ImageView titleLogoCorner, @NonNull TextView titleLogoCornerText,
      @NonNull TextView trailerCloseHint, @NonNull TextView trailerMuteBadge,
      @NonNull PlayerView trailerPlayerView, @NonNull CardView trailerPopupRoot,
      @NonNull TextView trailerUnavailableLabel, @NonNull FrameLayout vodDetailsRoot,
      @NonNull TextView yearText) {
    this.rootView = rootView;
    this.bgArt = bgArt;
    this.bgScrimBottom = bgScrimBottom;
    this.bgScrimSide = bgScrimSide;
    this.bgVignette = bgVignette;
    this.btnAddPlaylist = btnAddPlaylist;
    this.btnClassic = btnClassic;
    this.btnFavorite = btnFavorite;
    this.btnFixMatch = btnFixMatch;
    this.btnPlay = btnPlay;
    this.btnShare = btnShare;
    this.btnWatchLater = btnWatchLater;
    this.btnWatchParty = btnWatchParty;
    this.castBody = castBody;
    this.castHeader = castHeader;
    this.castList = castList;
    this.castPanel = castPanel;
    this.castSpacer = castSpacer;
    this.castSpacerBottom = castSpacerBottom;
    this.certificationBadge = certificationBadge;
    this.content = content;
    this.detailsBody = detailsBody;
    this.detailsScroll = detailsScroll;
    this.directorText = directorText;
    this.episodesEmpty = episodesEmpty;
    this.episodesList = episodesList;
    this.genresText = genresText;
    this.metaRow = metaRow;
    this.movieMiniPlayerCard = movieMiniPlayerCard;
    this.movieMiniPlayerLabel = movieMiniPlayerLabel;
    this.movieMiniPlayerView = movieMiniPlayerView;
    this.moviePane = moviePane;
    this.poster = poster;
    this.posterTag = posterTag;
    this.providerTag8k = providerTag8k;
    this.providerTagLabel = providerTagLabel;
    this.providerTagRow = providerTagRow;
    this.providerTagTrex = providerTagTrex;
    this.ratingBadge = ratingBadge;
    this.runtimeText = runtimeText;
    this.seasonsList = seasonsList;
    this.selectedSeasonLabel = selectedSeasonLabel;
    this.seriesError = seriesError;
    this.seriesLoading = seriesLoading;
    this.seriesRailsRoot = seriesRailsRoot;
    this.subtitle = subtitle;
    this.taglineText = taglineText;
    this.title = title;
    this.titleLogo = titleLogo;
    this.titleLogoCorner = titleLogoCorner;
    this.titleLogoCornerText = titleLogoCornerText;
    this.trailerCloseHint = trailerCloseHint;
    this.trailerMuteBadge = trailerMuteBadge;
    this.trailerPlayerView = trailerPlayerView;
    this.trailerPopupRoot = trailerPopupRoot;
    this.trailerUnavailableLabel = trailerUnavailableLabel;
    this.vodDetailsRoot = vodDetailsRoot;
    this.yearText = yearText;
  }

  /**
   * Returns the FrameLayout root, as the ViewBinding contract requires. For an activity, this is
   * the view passed to setContentView.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Form with no parent: the layout is inflated without a container, so the root's own layout
   * parameters are not applied, and it is never attached anywhere.
   */
  @NonNull
  public static ActivityVodDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is used only to supply layout parameters during inflation. It is attached by hand
   * afterwards if requested, and then the new root is bound.
   */
  @NonNull
  public static ActivityVodDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the layout's own root. Passing true
    // would return the parent instead, and bind would then search and cast the wrong view.
    View root = inflater.inflate(R.layout.activity_vod_details, parent, false);
    // A true flag with a null parent throws a NullPointerException at addView, because parent is
    // not checked first.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after the attach step. A missing id therefore still throws even after root has
    // already been added to parent.
    return bind(root);
  }

  /**
   * Works on any view already inflated from this layout, such as the one built by inflate. Every
   * required id must exist under it, or the method throws naming the first absent id.
   */
  @NonNull
  public static ActivityVodDetailsBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress. After a break it names exactly the view that was not
    // found, and the code after the block turns that id into the error message.
    int id;
    // A labeled block used as a single failure exit. Every null lookup breaks out to the throw
    // below, while reaching the end of the block returns the finished binding instead.
    missingId: {
      id = R.id.bgArt;
      // findChildViewById searches the views under rootView and returns null when the id is
      // absent. Its result is cast to the declared type, so an element of another class fails with
      // a ClassCastException rather than the missing-id error.
      ImageView bgArt = ViewBindings.findChildViewById(rootView, id);
      if (bgArt == null) {
        break missingId;
      }

      // Checks run in the order written. For example, if bgArt is found but this view is not, id
      // still holds R.id.bgScrimBottom at the break, so the message names bgScrimBottom and no
      // later view is examined.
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

      id = R.id.btnPlay;
      TextView btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.btnShare;
      TextView btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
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

      id = R.id.castBody;
      TextView castBody = ViewBindings.findChildViewById(rootView, id);
      if (castBody == null) {
        break missingId;
      }

      id = R.id.castHeader;
      TextView castHeader = ViewBindings.findChildViewById(rootView, id);
      if (castHeader == null) {
        break missingId;
      }

      id = R.id.castList;
      RecyclerView castList = ViewBindings.findChildViewById(rootView, id);
      if (castList == null) {
        break missingId;
      }

      id = R.id.castPanel;
      LinearLayout castPanel = ViewBindings.findChildViewById(rootView, id);
      if (castPanel == null) {
        break missingId;
      }

      id = R.id.castSpacer;
      // A Space is still a View, so it is found the same way even though it draws nothing.
      // Removing it from the layout would still make bind throw.
      Space castSpacer = ViewBindings.findChildViewById(rootView, id);
      if (castSpacer == null) {
        break missingId;
      }

      id = R.id.castSpacerBottom;
      Space castSpacerBottom = ViewBindings.findChildViewById(rootView, id);
      if (castSpacerBottom == null) {
        break missingId;
      }

      id = R.id.certificationBadge;
      TextView certificationBadge = ViewBindings.findChildViewById(rootView, id);
      if (certificationBadge == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.detailsBody;
      TextView detailsBody = ViewBindings.findChildViewById(rootView, id);
      if (detailsBody == null) {
        break missingId;
      }

      id = R.id.detailsScroll;
      ScrollView detailsScroll = ViewBindings.findChildViewById(rootView, id);
      if (detailsScroll == null) {
        break missingId;
      }

      id = R.id.directorText;
      TextView directorText = ViewBindings.findChildViewById(rootView, id);
      if (directorText == null) {
        break missingId;
      }

      id = R.id.episodesEmpty;
      TextView episodesEmpty = ViewBindings.findChildViewById(rootView, id);
      if (episodesEmpty == null) {
        break missingId;
      }

      id = R.id.episodesList;
      RecyclerView episodesList = ViewBindings.findChildViewById(rootView, id);
      if (episodesList == null) {
        break missingId;
      }

      id = R.id.genresText;
      TextView genresText = ViewBindings.findChildViewById(rootView, id);
      if (genresText == null) {
        break missingId;
      }

      id = R.id.metaRow;
      LinearLayout metaRow = ViewBindings.findChildViewById(rootView, id);
      if (metaRow == null) {
        break missingId;
      }

      id = R.id.movieMiniPlayerCard;
      FrameLayout movieMiniPlayerCard = ViewBindings.findChildViewById(rootView, id);
      if (movieMiniPlayerCard == null) {
        break missingId;
      }

      id = R.id.movieMiniPlayerLabel;
      TextView movieMiniPlayerLabel = ViewBindings.findChildViewById(rootView, id);
      if (movieMiniPlayerLabel == null) {
        break missingId;
      }

      id = R.id.movieMiniPlayerView;
      PlayerView movieMiniPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (movieMiniPlayerView == null) {
        break missingId;
      }

      id = R.id.moviePane;
      LinearLayout moviePane = ViewBindings.findChildViewById(rootView, id);
      if (moviePane == null) {
        break missingId;
      }

      id = R.id.poster;
      ImageView poster = ViewBindings.findChildViewById(rootView, id);
      if (poster == null) {
        break missingId;
      }

      id = R.id.posterTag;
      TextView posterTag = ViewBindings.findChildViewById(rootView, id);
      if (posterTag == null) {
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

      id = R.id.ratingBadge;
      TextView ratingBadge = ViewBindings.findChildViewById(rootView, id);
      if (ratingBadge == null) {
        break missingId;
      }

      id = R.id.runtimeText;
      TextView runtimeText = ViewBindings.findChildViewById(rootView, id);
      if (runtimeText == null) {
        break missingId;
      }

      id = R.id.seasonsList;
      RecyclerView seasonsList = ViewBindings.findChildViewById(rootView, id);
      if (seasonsList == null) {
        break missingId;
      }

      id = R.id.selectedSeasonLabel;
      TextView selectedSeasonLabel = ViewBindings.findChildViewById(rootView, id);
      if (selectedSeasonLabel == null) {
        break missingId;
      }

      id = R.id.seriesError;
      TextView seriesError = ViewBindings.findChildViewById(rootView, id);
      if (seriesError == null) {
        break missingId;
      }

      id = R.id.seriesLoading;
      TextView seriesLoading = ViewBindings.findChildViewById(rootView, id);
      if (seriesLoading == null) {
        break missingId;
      }

      id = R.id.seriesRailsRoot;
      LinearLayout seriesRailsRoot = ViewBindings.findChildViewById(rootView, id);
      if (seriesRailsRoot == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.taglineText;
      TextView taglineText = ViewBindings.findChildViewById(rootView, id);
      if (taglineText == null) {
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

      id = R.id.titleLogoCorner;
      ImageView titleLogoCorner = ViewBindings.findChildViewById(rootView, id);
      if (titleLogoCorner == null) {
        break missingId;
      }

      id = R.id.titleLogoCornerText;
      TextView titleLogoCornerText = ViewBindings.findChildViewById(rootView, id);
      if (titleLogoCornerText == null) {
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

      id = R.id.trailerUnavailableLabel;
      TextView trailerUnavailableLabel = ViewBindings.findChildViewById(rootView, id);
      if (trailerUnavailableLabel == null) {
        break missingId;
      }

      // The root is cast rather than looked up, because the root itself carries this id. There is
      // no null check, and a root of another type throws a ClassCastException here instead of the
      // missing-id exception.
      FrameLayout vodDetailsRoot = (FrameLayout) rootView;

      // This lookup runs after the root cast, so a layout whose root is not a FrameLayout fails
      // with a ClassCastException before yearText is ever checked.
      id = R.id.yearText;
      TextView yearText = ViewBindings.findChildViewById(rootView, id);
      if (yearText == null) {
        break missingId;
      }

      // The root is cast again for the rootView argument. It is the same object as vodDetailsRoot,
      // so both fields refer to one view.
      return new ActivityVodDetailsBinding((FrameLayout) rootView, bgArt, bgScrimBottom,
          bgScrimSide, bgVignette, btnAddPlaylist, btnClassic, btnFavorite, btnFixMatch, btnPlay,
          btnShare, btnWatchLater, btnWatchParty, castBody, castHeader, castList, castPanel,
          castSpacer, castSpacerBottom, certificationBadge, content, detailsBody, detailsScroll,
          directorText, episodesEmpty, episodesList, genresText, metaRow, movieMiniPlayerCard,
          movieMiniPlayerLabel, movieMiniPlayerView, moviePane, poster, posterTag, providerTag8k,
          providerTagLabel, providerTagRow, providerTagTrex, ratingBadge, runtimeText, seasonsList,
          selectedSeasonLabel, seriesError, seriesLoading, seriesRailsRoot, subtitle, taglineText,
          title, titleLogo, titleLogoCorner, titleLogoCornerText, trailerCloseHint,
          trailerMuteBadge, trailerPlayerView, trailerPopupRoot, trailerUnavailableLabel,
          vodDetailsRoot, yearText);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full resource
    // name (package, type and entry) so the message is readable. An id the resources do not know
    // would instead throw Resources.NotFoundException here.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, instead of returning null, keeps the @NonNull result of bind and inflate
    // true. Callers never receive a partially filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
