/*
 * Holds typed references to every required view of the activity_player layout, so callers reach
 * each widget through a field instead of searching by id. Control enters through inflate, which
 * builds the tree from R.layout.activity_player, or directly through bind when a tree already
 * exists. bind looks up each required id under the root in a fixed order, stops at the first one
 * that is absent and throws, and otherwise passes all found views to the private constructor in a
 * single call. The object shares its views with the tree it was built from, so it stays meaningful
 * only as long as that tree is in use, and it adds no listeners, text or state of its own.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

/**
 * Implements ViewBinding so generic code can reach the root through getRoot without knowing the
 * concrete class; every public field is final and assigned once in the constructor, so a binding
 * never switches to a different view after it is built.
 */
public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * Root of the bound tree and the value getRoot returns; it is the same object as playerRoot,
   * because bind derives both from the one view it was given.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Nested binding built over the view found under R.id.aspectRatioPickerStub, so that view's own
   * children are reached through this object rather than through fields of this class.
   */
  @NonNull
  public final OverlayAspectRatioPickerBinding aspectRatioPickerStub;

  /**
   * The four goveeQuickDim views come from separate lookups under the root; the binding only
   * stores them, so whatever text and visibility they show comes from the layout or from calling
   * code.
   */
  @NonNull
  public final TextView goveeQuickDimMode;

  @NonNull
  public final LinearLayout goveeQuickDimOverlay;

  @NonNull
  public final TextView goveeQuickDimTitle;

  @NonNull
  public final TextView goveeQuickDimValue;

  /**
   * The hudsonBuffering fields mix concrete and loose types; each must match the class of the view
   * that carries its id, or the assignment inside bind fails with a ClassCastException.
   */
  @NonNull
  public final TextView hudsonBufferingBrand;

  /**
   * Declared as plain View, so any widget class under this id is accepted, and callers get only
   * the View API without a cast of their own; the same holds for the other two dot fields.
   */
  @NonNull
  public final View hudsonBufferingDot1;

  @NonNull
  public final View hudsonBufferingDot2;

  @NonNull
  public final View hudsonBufferingDot3;

  @NonNull
  public final LinearLayout hudsonBufferingLoader;

  @NonNull
  public final TextView hudsonBufferingStatus;

  /**
   * The liveBuffer views are stored independently; nothing here links the progress bar to the
   * left, right or meta text, so keeping them consistent is left to calling code.
   */
  @NonNull
  public final TextView liveBufferLeft;

  @NonNull
  public final TextView liveBufferMeta;

  @NonNull
  public final LinearLayout liveBufferOverlay;

  /**
   * Typed as ProgressBar, which makes the progress and max setters available directly; a SeekBar
   * under this id would also pass, since SeekBar extends ProgressBar.
   */
  @NonNull
  public final ProgressBar liveBufferProgress;

  @NonNull
  public final TextView liveBufferRight;

  /**
   * The next* fields are separate children of the root; none is nested under another field's
   * binding, so each one may sit anywhere in the tree below the root.
   */
  @NonNull
  public final TextView nextCardSeriesTitle;

  @NonNull
  public final View nextCountdownBar;

  @NonNull
  public final TextView nextCountdownText;

  @NonNull
  public final LinearLayout nextEpisodeChip;

  @NonNull
  public final TextView nextEpisodeDismiss;

  @NonNull
  public final ImageView nextEpisodeLogo;

  /**
   * A Space under this id draws nothing and only takes room in layout, which is why it is kept as
   * its own field: callers can change its visibility or size on its own.
   */
  @NonNull
  public final Space nextEpisodeLogoSpacer;

  @NonNull
  public final TextView nextEpisodeMeta;

  @NonNull
  public final TextView nextEpisodeText;

  @NonNull
  public final TextView nextEpisodeWatchCredits;

  @NonNull
  public final TextView optionWatchParty;

  /**
   * Only a FrameLayout or a subclass is accepted under this id; replacing it in the layout with
   * another container type breaks bind at this field's lookup.
   */
  @NonNull
  public final FrameLayout overlayContainer;

  @NonNull
  public final LinearLayout playerOptionsCard;

  @NonNull
  public final FrameLayout playerOptionsRoot;

  /**
   * Not found by id: bind assigns the root itself here, because the child lookup searches only
   * below the root and would never return the root view.
   */
  @NonNull
  public final FrameLayout playerRoot;

  /**
   * Media3 PlayerView found under the root; the binding holds the reference only and never
   * attaches a player to it, so that step belongs to the caller.
   */
  @NonNull
  public final PlayerView playerView;

  /**
   * The premPv fields cover many view classes; like every field here, each is guaranteed non-null
   * once bind returns, so callers need no null checks.
   */
  @NonNull
  public final TextView premPvAnotherTv;

  @NonNull
  public final TextView premPvAspect;

  @NonNull
  public final TextView premPvAudio;

  @NonNull
  public final TextView premPvBadge4k;

  @NonNull
  public final TextView premPvBadgeAudio;

  @NonNull
  public final LinearLayout premPvBar;

  @NonNull
  public final TextView premPvBrand;

  @NonNull
  public final LinearLayout premPvCastRow;

  @NonNull
  public final LinearLayout premPvCastRowSeries;

  /**
   * Both cast scroll views are HorizontalScrollView, which holds at most one direct child; the
   * matching premPvCastRow and premPvCastRowSeries layouts are looked up independently and are not
   * checked to be that child.
   */
  @NonNull
  public final HorizontalScrollView premPvCastScroll;

  @NonNull
  public final HorizontalScrollView premPvCastScrollSeries;

  @NonNull
  public final LinearLayout premPvCastSeriesWrap;

  @NonNull
  public final TextView premPvCastToggle;

  @NonNull
  public final TextView premPvContext;

  @NonNull
  public final LinearLayout premPvDetails;

  @NonNull
  public final TextView premPvElapsed;

  @NonNull
  public final ImageView premPvLogo;

  @NonNull
  public final TextView premPvMeta;

  @NonNull
  public final TextView premPvNameText;

  @NonNull
  public final LinearLayout premPvNext;

  @NonNull
  public final ImageView premPvPlayPause;

  @NonNull
  public final ImageView premPvPoster;

  @NonNull
  public final LinearLayout premPvPrev;

  @NonNull
  public final TextView premPvRemain;

  /**
   * SeekBar under this id; the binding installs no change listener, so seek handling comes from
   * calling code.
   */
  @NonNull
  public final SeekBar premPvSeek;

  @NonNull
  public final TextView premPvSeekHint;

  @NonNull
  public final TextView premPvShare;

  /**
   * Plain View, so any widget class is accepted under this id.
   */
  @NonNull
  public final View premPvSpacer;

  @NonNull
  public final ImageView premPvStop;

  @NonNull
  public final TextView premPvSubs;

  @NonNull
  public final TextView premPvSyn;

  @NonNull
  public final TextView premPvVersions;

  /**
   * Another FrameLayout distinct from the root; overlayContainer, playerOptionsRoot and this field
   * are three separate lookups even though they share a type.
   */
  @NonNull
  public final FrameLayout premVodControls;

  @NonNull
  public final TextView vodAdBtn;

  @NonNull
  public final TextView vodAspectBtn;

  @NonNull
  public final TextView vodBrandTag;

  @NonNull
  public final LinearLayout vodCastContainer;

  /**
   * vodCastImage1 to vodCastImage6 pair with vodCastName1 to vodCastName6 by number; the count of
   * six is fixed by the fields themselves, with no array or list to iterate, so callers pick slots
   * by field name.
   */
  @NonNull
  public final ImageView vodCastImage1;

  @NonNull
  public final ImageView vodCastImage2;

  @NonNull
  public final ImageView vodCastImage3;

  @NonNull
  public final ImageView vodCastImage4;

  @NonNull
  public final ImageView vodCastImage5;

  @NonNull
  public final ImageView vodCastImage6;

  @NonNull
  public final TextView vodCastLabel;

  @NonNull
  public final TextView vodCastName1;

  @NonNull
  public final TextView vodCastName2;

  @NonNull
  public final TextView vodCastName3;

  @NonNull
  public final TextView vodCastName4;

  @NonNull
  public final TextView vodCastName5;

  @NonNull
  public final TextView vodCastName6;

  @NonNull
  public final TextView vodCcBtn;

  @NonNull
  public final TextView vodChatBtn;

  @NonNull
  public final LinearLayout vodControlsOverlay;

  @NonNull
  public final ImageView vodCoverArt;

  @NonNull
  public final TextView vodEpisodeLine;

  @NonNull
  public final ImageView vodLogo;

  @NonNull
  public final TextView vodMoreBtn;

  /**
   * The vodNextBtn, vodPlayPauseBtn and vodPrevBtn fields are ImageButton while other vod buttons
   * are TextView; a layout change that swaps a class under one of these ids fails at that
   * assignment in bind.
   */
  @NonNull
  public final ImageButton vodNextBtn;

  @NonNull
  public final TextView vodOverview;

  @NonNull
  public final LinearLayout vodPauseActions;

  @NonNull
  public final TextView vodPauseCastHeader;

  /**
   * RecyclerView stored without an adapter or layout manager; both have to be supplied by calling
   * code before it shows items.
   */
  @NonNull
  public final RecyclerView vodPauseCastList;

  @NonNull
  public final LinearLayout vodPauseCastRail;

  @NonNull
  public final ImageButton vodPlayPauseBtn;

  @NonNull
  public final ImageView vodPosterThumb;

  @NonNull
  public final ImageButton vodPrevBtn;

  @NonNull
  public final SeekBar vodSeek;

  @NonNull
  public final TextView vodState;

  @NonNull
  public final TextView vodStopBtn;

  @NonNull
  public final TextView vodTime;

  @NonNull
  public final TextView vodTitle;

  @NonNull
  public final TextView vodWpSession;

  @NonNull
  public final TextView wpStatusPill;

  /**
   * The zap fields are the last ones bind checks, so a missing id among them is reported only
   * after every earlier lookup has passed.
   */
  @NonNull
  public final TextView zapName;

  @NonNull
  public final TextView zapNumber;

  @NonNull
  public final LinearLayout zapOverlay;

  @NonNull
  public final TextView zapStatus;

  /**
   * Private, so bind is the only way to obtain an instance, and bind reaches this call only after
   * every lookup succeeded, which is what makes the NonNull annotations hold. Argument order in
   * bind must match this parameter list exactly: many neighbours share the type TextView, so
   * swapping two would still compile yet wire each field to the other's view.
   */
  private ActivityPlayerBinding(@NonNull FrameLayout rootView,
      @NonNull OverlayAspectRatioPickerBinding aspectRatioPickerStub,
      @NonNull TextView goveeQuickDimMode, @NonNull LinearLayout goveeQuickDimOverlay,
      @NonNull TextView goveeQuickDimTitle, @NonNull TextView goveeQuickDimValue,
      @NonNull TextView hudsonBufferingBrand, @NonNull View hudsonBufferingDot1,
      @NonNull View hudsonBufferingDot2, @NonNull View hudsonBufferingDot3,
      @NonNull LinearLayout hudsonBufferingLoader, @NonNull TextView hudsonBufferingStatus,
      @NonNull TextView liveBufferLeft, @NonNull TextView liveBufferMeta,
      @NonNull LinearLayout liveBufferOverlay, @NonNull ProgressBar liveBufferProgress,
      @NonNull TextView liveBufferRight, @NonNull TextView nextCardSeriesTitle,
      @NonNull View nextCountdownBar, @NonNull TextView nextCountdownText,
      @NonNull LinearLayout nextEpisodeChip, @NonNull TextView nextEpisodeDismiss,
      @NonNull ImageView nextEpisodeLogo, @NonNull Space nextEpisodeLogoSpacer,
      @NonNull TextView nextEpisodeMeta, @NonNull TextView nextEpisodeText,
      @NonNull TextView nextEpisodeWatchCredits, @NonNull TextView optionWatchParty,
      @NonNull FrameLayout overlayContainer, @NonNull LinearLayout playerOptionsCard,
      @NonNull FrameLayout playerOptionsRoot, @NonNull FrameLayout playerRoot,
      @NonNull PlayerView playerView, @NonNull TextView premPvAnotherTv,
      @NonNull TextView premPvAspect, @NonNull TextView premPvAudio, @NonNull TextView premPvBadge4k,
      @NonNull TextView premPvBadgeAudio, @NonNull LinearLayout premPvBar,
      @NonNull TextView premPvBrand, @NonNull LinearLayout premPvCastRow,
      @NonNull LinearLayout premPvCastRowSeries, @NonNull HorizontalScrollView premPvCastScroll,
      @NonNull HorizontalScrollView premPvCastScrollSeries,
      @NonNull LinearLayout premPvCastSeriesWrap, @NonNull TextView premPvCastToggle,
      @NonNull TextView premPvContext, @NonNull LinearLayout premPvDetails,
      @NonNull TextView premPvElapsed, @NonNull ImageView premPvLogo, @NonNull TextView premPvMeta,
      @NonNull TextView premPvNameText, @NonNull LinearLayout premPvNext,
      @NonNull ImageView premPvPlayPause, @NonNull ImageView premPvPoster,
      @NonNull LinearLayout premPvPrev, @NonNull TextView premPvRemain, @NonNull SeekBar premPvSeek,
      @NonNull TextView premPvSeekHint, @NonNull TextView premPvShare, @NonNull View premPvSpacer,
      @NonNull ImageView premPvStop, @NonNull TextView premPvSubs, @NonNull TextView premPvSyn,
      @NonNull TextView premPvVersions, @NonNull FrameLayout premVodControls,
      @NonNull TextView vodAdBtn, @NonNull TextView vodAspectBtn, @NonNull TextView vodBrandTag,
      @NonNull LinearLayout vodCastContainer, @NonNull ImageView vodCastImage1,
      @NonNull ImageView vodCastImage2, @NonNull ImageView vodCastImage3,
      @NonNull ImageView vodCastImage4, @NonNull ImageView vodCastImage5,
      @NonNull ImageView vodCastImage6, @NonNull TextView vodCastLabel,
      @NonNull TextView vodCastName1, @NonNull TextView vodCastName2, @NonNull TextView vodCastName3,
      @NonNull TextView vodCastName4, @NonNull TextView vodCastName5, @NonNull TextView vodCastName6,
      @NonNull TextView vodCcBtn, @NonNull TextView vodChatBtn,
      @NonNull LinearLayout vodControlsOverlay, @NonNull ImageView vodCoverArt,
      @NonNull TextView vodEpisodeLine, @NonNull ImageView vodLogo, @NonNull TextView vodMoreBtn,
      @NonNull ImageButton vodNextBtn, @NonNull TextView vodOverview,
      @NonNull LinearLayout vodPauseActions, @NonNull TextView vodPauseCastHeader,
      @NonNull RecyclerView vodPauseCastList, @NonNull LinearLayout vodPauseCastRail,
      @NonNull ImageButton vodPlayPauseBtn, @NonNull ImageView vodPosterThumb,
      @NonNull ImageButton vodPrevBtn, @NonNull SeekBar vodSeek, @NonNull TextView vodState,
      @NonNull TextView vodStopBtn, @NonNull TextView vodTime, @NonNull TextView vodTitle,
      @NonNull TextView vodWpSession, @NonNull TextView wpStatusPill, @NonNull TextView zapName,
      @NonNull TextView zapNumber, @NonNull LinearLayout zapOverlay, @NonNull TextView zapStatus) {
    // The assignments store the given references unchanged and perform no checks; the non-null
    // guarantee comes entirely from bind.
    this.rootView = rootView;
    this.aspectRatioPickerStub = aspectRatioPickerStub;
    this.goveeQuickDimMode = goveeQuickDimMode;
    this.goveeQuickDimOverlay = goveeQuickDimOverlay;
    this.goveeQuickDimTitle = goveeQuickDimTitle;
    this.goveeQuickDimValue = goveeQuickDimValue;
    this.hudsonBufferingBrand = hudsonBufferingBrand;
    this.hudsonBufferingDot1 = hudsonBufferingDot1;
    this.hudsonBufferingDot2 = hudsonBufferingDot2;
    this.hudsonBufferingDot3 = hudsonBufferingDot3;
    this.hudsonBufferingLoader = hudsonBufferingLoader;
    this.hudsonBufferingStatus = hudsonBufferingStatus;
    this.liveBufferLeft = liveBufferLeft;
    this.liveBufferMeta = liveBufferMeta;
    this.liveBufferOverlay = liveBufferOverlay;
    this.liveBufferProgress = liveBufferProgress;
    this.liveBufferRight = liveBufferRight;
    this.nextCardSeriesTitle = nextCardSeriesTitle;
    this.nextCountdownBar = nextCountdownBar;
    this.nextCountdownText = nextCountdownText;
    this.nextEpisodeChip = nextEpisodeChip;
    this.nextEpisodeDismiss = nextEpisodeDismiss;
    this.nextEpisodeLogo = nextEpisodeLogo;
    this.nextEpisodeLogoSpacer = nextEpisodeLogoSpacer;
    this.nextEpisodeMeta = nextEpisodeMeta;
    this.nextEpisodeText = nextEpisodeText;
    this.nextEpisodeWatchCredits = nextEpisodeWatchCredits;
    this.optionWatchParty = optionWatchParty;
    this.overlayContainer = overlayContainer;
    this.playerOptionsCard = playerOptionsCard;
    this.playerOptionsRoot = playerOptionsRoot;
    this.playerRoot = playerRoot;
    this.playerView = playerView;
    this.premPvAnotherTv = premPvAnotherTv;
    this.premPvAspect = premPvAspect;
    this.premPvAudio = premPvAudio;
    this.premPvBadge4k = premPvBadge4k;
    this.premPvBadgeAudio = premPvBadgeAudio;
    this.premPvBar = premPvBar;
    this.premPvBrand = premPvBrand;
    this.premPvCastRow = premPvCastRow;
    this.premPvCastRowSeries = premPvCastRowSeries;
    this.premPvCastScroll = premPvCastScroll;
    this.premPvCastScrollSeries = premPvCastScrollSeries;
    this.premPvCastSeriesWrap = premPvCastSeriesWrap;
    this.premPvCastToggle = premPvCastToggle;
    this.premPvContext = premPvContext;
    this.premPvDetails = premPvDetails;
    this.premPvElapsed = premPvElapsed;
    this.premPvLogo = premPvLogo;
    this.premPvMeta = premPvMeta;
    this.premPvNameText = premPvNameText;
    this.premPvNext = premPvNext;
    this.premPvPlayPause = premPvPlayPause;
    this.premPvPoster = premPvPoster;
    this.premPvPrev = premPvPrev;
    this.premPvRemain = premPvRemain;
    this.premPvSeek = premPvSeek;
    this.premPvSeekHint = premPvSeekHint;
    this.premPvShare = premPvShare;
    this.premPvSpacer = premPvSpacer;
    this.premPvStop = premPvStop;
    this.premPvSubs = premPvSubs;
    this.premPvSyn = premPvSyn;
    this.premPvVersions = premPvVersions;
    this.premVodControls = premVodControls;
    this.vodAdBtn = vodAdBtn;
    this.vodAspectBtn = vodAspectBtn;
    this.vodBrandTag = vodBrandTag;
    this.vodCastContainer = vodCastContainer;
    this.vodCastImage1 = vodCastImage1;
    this.vodCastImage2 = vodCastImage2;
    this.vodCastImage3 = vodCastImage3;
    this.vodCastImage4 = vodCastImage4;
    this.vodCastImage5 = vodCastImage5;
    this.vodCastImage6 = vodCastImage6;
    this.vodCastLabel = vodCastLabel;
    this.vodCastName1 = vodCastName1;
    this.vodCastName2 = vodCastName2;
    this.vodCastName3 = vodCastName3;
    this.vodCastName4 = vodCastName4;
    this.vodCastName5 = vodCastName5;
    this.vodCastName6 = vodCastName6;
    this.vodCcBtn = vodCcBtn;
    this.vodChatBtn = vodChatBtn;
    this.vodControlsOverlay = vodControlsOverlay;
    this.vodCoverArt = vodCoverArt;
    this.vodEpisodeLine = vodEpisodeLine;
    this.vodLogo = vodLogo;
    this.vodMoreBtn = vodMoreBtn;
    this.vodNextBtn = vodNextBtn;
    this.vodOverview = vodOverview;
    this.vodPauseActions = vodPauseActions;
    this.vodPauseCastHeader = vodPauseCastHeader;
    this.vodPauseCastList = vodPauseCastList;
    this.vodPauseCastRail = vodPauseCastRail;
    this.vodPlayPauseBtn = vodPlayPauseBtn;
    this.vodPosterThumb = vodPosterThumb;
    this.vodPrevBtn = vodPrevBtn;
    this.vodSeek = vodSeek;
    this.vodState = vodState;
    this.vodStopBtn = vodStopBtn;
    this.vodTime = vodTime;
    this.vodTitle = vodTitle;
    this.vodWpSession = vodWpSession;
    this.wpStatusPill = wpStatusPill;
    this.zapName = zapName;
    this.zapNumber = zapNumber;
    this.zapOverlay = zapOverlay;
    this.zapStatus = zapStatus;
  }

  /**
   * Returns the root typed as FrameLayout, a covariant narrowing of ViewBinding.getRoot, so
   * callers can use FrameLayout methods on it without casting.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for inflating with no parent and no attaching; with a null parent, LayoutInflater has
   * no container to build layout params from, so the root element's layout_ attributes are not
   * applied.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true the parent must be non-null, since it is dereferenced to add the
   * root; with false, the parent is used only while inflating and may be null.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attach, because LayoutInflater.inflate returns the parent rather
    // than the inflated root when attaching, and bind needs the inflated root; the parent still
    // supplies layout params for the root element.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    if (attachToParent) {
      // The root is added to the parent before bind runs, so if bind then throws for a missing
      // view, the inflated tree stays attached to the parent.
      parent.addView(root);
    }
    // Both inflate overloads end here, so the checks and failures of bind apply equally to freshly
    // inflated trees.
    return bind(root);
  }

  /**
   * Accepts any view whose descendants carry the required ids, not only one produced by inflate,
   * but the root itself must be a FrameLayout. Example: a LinearLayout root that holds every id
   * checked before playerRoot passes those lookups and then fails with a ClassCastException at the
   * playerRoot cast, not with the missing-view message.
   */
  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // Holds the id of the most recent lookup; the error path after the block reads it, so each
    // step must assign id before searching for that view.
    int id;
    // Labeled block: any missing view breaks out to the shared error path below, and the only
    // normal exit is the return at its end, so code after the block runs only on failure.
    missingId: {
      id = R.id.aspectRatioPickerStub;
      // ViewBindings.findChildViewById returns null when rootView is not a ViewGroup; otherwise it
      // searches each child of rootView and that child's subtree for the id, but not rootView
      // itself.
      View aspectRatioPickerStub = ViewBindings.findChildViewById(rootView, id);
      if (aspectRatioPickerStub == null) {
        break missingId;
      }
      // The nested binding is created as soon as its root view is found, before any other id is
      // checked.
      OverlayAspectRatioPickerBinding binding_aspectRatioPickerStub = OverlayAspectRatioPickerBinding.bind(aspectRatioPickerStub);

      id = R.id.goveeQuickDimMode;
      // The result type is inferred from the declared variable through an unchecked generic cast,
      // so a view of the wrong class under this id throws a ClassCastException here instead of
      // taking the missing-view path.
      TextView goveeQuickDimMode = ViewBindings.findChildViewById(rootView, id);
      if (goveeQuickDimMode == null) {
        break missingId;
      }

      id = R.id.goveeQuickDimOverlay;
      LinearLayout goveeQuickDimOverlay = ViewBindings.findChildViewById(rootView, id);
      if (goveeQuickDimOverlay == null) {
        break missingId;
      }

      id = R.id.goveeQuickDimTitle;
      TextView goveeQuickDimTitle = ViewBindings.findChildViewById(rootView, id);
      if (goveeQuickDimTitle == null) {
        break missingId;
      }

      id = R.id.goveeQuickDimValue;
      TextView goveeQuickDimValue = ViewBindings.findChildViewById(rootView, id);
      if (goveeQuickDimValue == null) {
        break missingId;
      }

      id = R.id.hudsonBufferingBrand;
      TextView hudsonBufferingBrand = ViewBindings.findChildViewById(rootView, id);
      if (hudsonBufferingBrand == null) {
        break missingId;
      }

      id = R.id.hudsonBufferingDot1;
      // Declared as View, so this lookup succeeds for a view of any class, and only a missing id
      // can fail it.
      View hudsonBufferingDot1 = ViewBindings.findChildViewById(rootView, id);
      if (hudsonBufferingDot1 == null) {
        break missingId;
      }

      id = R.id.hudsonBufferingDot2;
      View hudsonBufferingDot2 = ViewBindings.findChildViewById(rootView, id);
      if (hudsonBufferingDot2 == null) {
        break missingId;
      }

      id = R.id.hudsonBufferingDot3;
      View hudsonBufferingDot3 = ViewBindings.findChildViewById(rootView, id);
      if (hudsonBufferingDot3 == null) {
        break missingId;
      }

      id = R.id.hudsonBufferingLoader;
      LinearLayout hudsonBufferingLoader = ViewBindings.findChildViewById(rootView, id);
      if (hudsonBufferingLoader == null) {
        break missingId;
      }

      id = R.id.hudsonBufferingStatus;
      TextView hudsonBufferingStatus = ViewBindings.findChildViewById(rootView, id);
      if (hudsonBufferingStatus == null) {
        break missingId;
      }

      id = R.id.liveBufferLeft;
      TextView liveBufferLeft = ViewBindings.findChildViewById(rootView, id);
      if (liveBufferLeft == null) {
        break missingId;
      }

      id = R.id.liveBufferMeta;
      TextView liveBufferMeta = ViewBindings.findChildViewById(rootView, id);
      if (liveBufferMeta == null) {
        break missingId;
      }

      id = R.id.liveBufferOverlay;
      LinearLayout liveBufferOverlay = ViewBindings.findChildViewById(rootView, id);
      if (liveBufferOverlay == null) {
        break missingId;
      }

      id = R.id.liveBufferProgress;
      // Assignment to ProgressBar accepts ProgressBar and its subclasses; a plain View under this
      // id fails the cast here.
      ProgressBar liveBufferProgress = ViewBindings.findChildViewById(rootView, id);
      if (liveBufferProgress == null) {
        break missingId;
      }

      id = R.id.liveBufferRight;
      TextView liveBufferRight = ViewBindings.findChildViewById(rootView, id);
      if (liveBufferRight == null) {
        break missingId;
      }

      id = R.id.nextCardSeriesTitle;
      TextView nextCardSeriesTitle = ViewBindings.findChildViewById(rootView, id);
      if (nextCardSeriesTitle == null) {
        break missingId;
      }

      id = R.id.nextCountdownBar;
      View nextCountdownBar = ViewBindings.findChildViewById(rootView, id);
      if (nextCountdownBar == null) {
        break missingId;
      }

      id = R.id.nextCountdownText;
      TextView nextCountdownText = ViewBindings.findChildViewById(rootView, id);
      if (nextCountdownText == null) {
        break missingId;
      }

      id = R.id.nextEpisodeChip;
      LinearLayout nextEpisodeChip = ViewBindings.findChildViewById(rootView, id);
      if (nextEpisodeChip == null) {
        break missingId;
      }

      id = R.id.nextEpisodeDismiss;
      TextView nextEpisodeDismiss = ViewBindings.findChildViewById(rootView, id);
      if (nextEpisodeDismiss == null) {
        break missingId;
      }

      id = R.id.nextEpisodeLogo;
      ImageView nextEpisodeLogo = ViewBindings.findChildViewById(rootView, id);
      if (nextEpisodeLogo == null) {
        break missingId;
      }

      id = R.id.nextEpisodeLogoSpacer;
      // A Space carries an id like any other view, so it is found by the same search even though
      // it draws nothing.
      Space nextEpisodeLogoSpacer = ViewBindings.findChildViewById(rootView, id);
      if (nextEpisodeLogoSpacer == null) {
        break missingId;
      }

      id = R.id.nextEpisodeMeta;
      TextView nextEpisodeMeta = ViewBindings.findChildViewById(rootView, id);
      if (nextEpisodeMeta == null) {
        break missingId;
      }

      id = R.id.nextEpisodeText;
      TextView nextEpisodeText = ViewBindings.findChildViewById(rootView, id);
      if (nextEpisodeText == null) {
        break missingId;
      }

      id = R.id.nextEpisodeWatchCredits;
      TextView nextEpisodeWatchCredits = ViewBindings.findChildViewById(rootView, id);
      if (nextEpisodeWatchCredits == null) {
        break missingId;
      }

      id = R.id.optionWatchParty;
      TextView optionWatchParty = ViewBindings.findChildViewById(rootView, id);
      if (optionWatchParty == null) {
        break missingId;
      }

      id = R.id.overlayContainer;
      FrameLayout overlayContainer = ViewBindings.findChildViewById(rootView, id);
      if (overlayContainer == null) {
        break missingId;
      }

      id = R.id.playerOptionsCard;
      LinearLayout playerOptionsCard = ViewBindings.findChildViewById(rootView, id);
      if (playerOptionsCard == null) {
        break missingId;
      }

      id = R.id.playerOptionsRoot;
      FrameLayout playerOptionsRoot = ViewBindings.findChildViewById(rootView, id);
      if (playerOptionsRoot == null) {
        break missingId;
      }

      // Taken from the root by cast instead of by lookup; this is the point where a root that is
      // not a FrameLayout fails, after all earlier lookups have already run.
      FrameLayout playerRoot = (FrameLayout) rootView;

      id = R.id.playerView;
      // PlayerView is a FrameLayout subclass; the search still finds it only below the root, so
      // the root itself cannot be this view.
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.premPvAnotherTv;
      TextView premPvAnotherTv = ViewBindings.findChildViewById(rootView, id);
      if (premPvAnotherTv == null) {
        break missingId;
      }

      id = R.id.premPvAspect;
      TextView premPvAspect = ViewBindings.findChildViewById(rootView, id);
      if (premPvAspect == null) {
        break missingId;
      }

      id = R.id.premPvAudio;
      TextView premPvAudio = ViewBindings.findChildViewById(rootView, id);
      if (premPvAudio == null) {
        break missingId;
      }

      id = R.id.premPvBadge4k;
      TextView premPvBadge4k = ViewBindings.findChildViewById(rootView, id);
      if (premPvBadge4k == null) {
        break missingId;
      }

      id = R.id.premPvBadgeAudio;
      TextView premPvBadgeAudio = ViewBindings.findChildViewById(rootView, id);
      if (premPvBadgeAudio == null) {
        break missingId;
      }

      id = R.id.premPvBar;
      LinearLayout premPvBar = ViewBindings.findChildViewById(rootView, id);
      if (premPvBar == null) {
        break missingId;
      }

      id = R.id.premPvBrand;
      TextView premPvBrand = ViewBindings.findChildViewById(rootView, id);
      if (premPvBrand == null) {
        break missingId;
      }

      id = R.id.premPvCastRow;
      LinearLayout premPvCastRow = ViewBindings.findChildViewById(rootView, id);
      if (premPvCastRow == null) {
        break missingId;
      }

      id = R.id.premPvCastRowSeries;
      LinearLayout premPvCastRowSeries = ViewBindings.findChildViewById(rootView, id);
      if (premPvCastRowSeries == null) {
        break missingId;
      }

      id = R.id.premPvCastScroll;
      // A HorizontalScrollView is matched only by exact class or subclass, so a plain ScrollView
      // under this id fails the cast here.
      HorizontalScrollView premPvCastScroll = ViewBindings.findChildViewById(rootView, id);
      if (premPvCastScroll == null) {
        break missingId;
      }

      id = R.id.premPvCastScrollSeries;
      HorizontalScrollView premPvCastScrollSeries = ViewBindings.findChildViewById(rootView, id);
      if (premPvCastScrollSeries == null) {
        break missingId;
      }

      id = R.id.premPvCastSeriesWrap;
      LinearLayout premPvCastSeriesWrap = ViewBindings.findChildViewById(rootView, id);
      if (premPvCastSeriesWrap == null) {
        break missingId;
      }

      id = R.id.premPvCastToggle;
      TextView premPvCastToggle = ViewBindings.findChildViewById(rootView, id);
      if (premPvCastToggle == null) {
        break missingId;
      }

      id = R.id.premPvContext;
      TextView premPvContext = ViewBindings.findChildViewById(rootView, id);
      if (premPvContext == null) {
        break missingId;
      }

      id = R.id.premPvDetails;
      LinearLayout premPvDetails = ViewBindings.findChildViewById(rootView, id);
      if (premPvDetails == null) {
        break missingId;
      }

      id = R.id.premPvElapsed;
      TextView premPvElapsed = ViewBindings.findChildViewById(rootView, id);
      if (premPvElapsed == null) {
        break missingId;
      }

      id = R.id.premPvLogo;
      ImageView premPvLogo = ViewBindings.findChildViewById(rootView, id);
      if (premPvLogo == null) {
        break missingId;
      }

      id = R.id.premPvMeta;
      TextView premPvMeta = ViewBindings.findChildViewById(rootView, id);
      if (premPvMeta == null) {
        break missingId;
      }

      id = R.id.premPvNameText;
      TextView premPvNameText = ViewBindings.findChildViewById(rootView, id);
      if (premPvNameText == null) {
        break missingId;
      }

      id = R.id.premPvNext;
      LinearLayout premPvNext = ViewBindings.findChildViewById(rootView, id);
      if (premPvNext == null) {
        break missingId;
      }

      id = R.id.premPvPlayPause;
      ImageView premPvPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (premPvPlayPause == null) {
        break missingId;
      }

      id = R.id.premPvPoster;
      ImageView premPvPoster = ViewBindings.findChildViewById(rootView, id);
      if (premPvPoster == null) {
        break missingId;
      }

      id = R.id.premPvPrev;
      LinearLayout premPvPrev = ViewBindings.findChildViewById(rootView, id);
      if (premPvPrev == null) {
        break missingId;
      }

      id = R.id.premPvRemain;
      TextView premPvRemain = ViewBindings.findChildViewById(rootView, id);
      if (premPvRemain == null) {
        break missingId;
      }

      id = R.id.premPvSeek;
      // Both SeekBar fields, premPvSeek here and vodSeek later, are checked independently; a
      // layout with only one of them fails at the other's id.
      SeekBar premPvSeek = ViewBindings.findChildViewById(rootView, id);
      if (premPvSeek == null) {
        break missingId;
      }

      id = R.id.premPvSeekHint;
      TextView premPvSeekHint = ViewBindings.findChildViewById(rootView, id);
      if (premPvSeekHint == null) {
        break missingId;
      }

      id = R.id.premPvShare;
      TextView premPvShare = ViewBindings.findChildViewById(rootView, id);
      if (premPvShare == null) {
        break missingId;
      }

      id = R.id.premPvSpacer;
      View premPvSpacer = ViewBindings.findChildViewById(rootView, id);
      if (premPvSpacer == null) {
        break missingId;
      }

      id = R.id.premPvStop;
      ImageView premPvStop = ViewBindings.findChildViewById(rootView, id);
      if (premPvStop == null) {
        break missingId;
      }

      id = R.id.premPvSubs;
      TextView premPvSubs = ViewBindings.findChildViewById(rootView, id);
      if (premPvSubs == null) {
        break missingId;
      }

      id = R.id.premPvSyn;
      TextView premPvSyn = ViewBindings.findChildViewById(rootView, id);
      if (premPvSyn == null) {
        break missingId;
      }

      id = R.id.premPvVersions;
      TextView premPvVersions = ViewBindings.findChildViewById(rootView, id);
      if (premPvVersions == null) {
        break missingId;
      }

      id = R.id.premVodControls;
      FrameLayout premVodControls = ViewBindings.findChildViewById(rootView, id);
      if (premVodControls == null) {
        break missingId;
      }

      id = R.id.vodAdBtn;
      TextView vodAdBtn = ViewBindings.findChildViewById(rootView, id);
      if (vodAdBtn == null) {
        break missingId;
      }

      id = R.id.vodAspectBtn;
      TextView vodAspectBtn = ViewBindings.findChildViewById(rootView, id);
      if (vodAspectBtn == null) {
        break missingId;
      }

      id = R.id.vodBrandTag;
      TextView vodBrandTag = ViewBindings.findChildViewById(rootView, id);
      if (vodBrandTag == null) {
        break missingId;
      }

      id = R.id.vodCastContainer;
      LinearLayout vodCastContainer = ViewBindings.findChildViewById(rootView, id);
      if (vodCastContainer == null) {
        break missingId;
      }

      id = R.id.vodCastImage1;
      // The six cast image lookups run in numeric order, so if several are missing the lowest
      // number is the one reported.
      ImageView vodCastImage1 = ViewBindings.findChildViewById(rootView, id);
      if (vodCastImage1 == null) {
        break missingId;
      }

      id = R.id.vodCastImage2;
      ImageView vodCastImage2 = ViewBindings.findChildViewById(rootView, id);
      if (vodCastImage2 == null) {
        break missingId;
      }

      id = R.id.vodCastImage3;
      ImageView vodCastImage3 = ViewBindings.findChildViewById(rootView, id);
      if (vodCastImage3 == null) {
        break missingId;
      }

      id = R.id.vodCastImage4;
      ImageView vodCastImage4 = ViewBindings.findChildViewById(rootView, id);
      if (vodCastImage4 == null) {
        break missingId;
      }

      id = R.id.vodCastImage5;
      ImageView vodCastImage5 = ViewBindings.findChildViewById(rootView, id);
      if (vodCastImage5 == null) {
        break missingId;
      }

      id = R.id.vodCastImage6;
      ImageView vodCastImage6 = ViewBindings.findChildViewById(rootView, id);
      if (vodCastImage6 == null) {
        break missingId;
      }

      id = R.id.vodCastLabel;
      TextView vodCastLabel = ViewBindings.findChildViewById(rootView, id);
      if (vodCastLabel == null) {
        break missingId;
      }

      id = R.id.vodCastName1;
      // The name lookups follow all six image lookups, so a missing vodCastName slot is reported
      // only once every vodCastImage slot has been found.
      TextView vodCastName1 = ViewBindings.findChildViewById(rootView, id);
      if (vodCastName1 == null) {
        break missingId;
      }

      id = R.id.vodCastName2;
      TextView vodCastName2 = ViewBindings.findChildViewById(rootView, id);
      if (vodCastName2 == null) {
        break missingId;
      }

      id = R.id.vodCastName3;
      TextView vodCastName3 = ViewBindings.findChildViewById(rootView, id);
      if (vodCastName3 == null) {
        break missingId;
      }

      id = R.id.vodCastName4;
      TextView vodCastName4 = ViewBindings.findChildViewById(rootView, id);
      if (vodCastName4 == null) {
        break missingId;
      }

      id = R.id.vodCastName5;
      TextView vodCastName5 = ViewBindings.findChildViewById(rootView, id);
      if (vodCastName5 == null) {
        break missingId;
      }

      id = R.id.vodCastName6;
      TextView vodCastName6 = ViewBindings.findChildViewById(rootView, id);
      if (vodCastName6 == null) {
        break missingId;
      }

      id = R.id.vodCcBtn;
      TextView vodCcBtn = ViewBindings.findChildViewById(rootView, id);
      if (vodCcBtn == null) {
        break missingId;
      }

      id = R.id.vodChatBtn;
      TextView vodChatBtn = ViewBindings.findChildViewById(rootView, id);
      if (vodChatBtn == null) {
        break missingId;
      }

      id = R.id.vodControlsOverlay;
      LinearLayout vodControlsOverlay = ViewBindings.findChildViewById(rootView, id);
      if (vodControlsOverlay == null) {
        break missingId;
      }

      id = R.id.vodCoverArt;
      ImageView vodCoverArt = ViewBindings.findChildViewById(rootView, id);
      if (vodCoverArt == null) {
        break missingId;
      }

      id = R.id.vodEpisodeLine;
      TextView vodEpisodeLine = ViewBindings.findChildViewById(rootView, id);
      if (vodEpisodeLine == null) {
        break missingId;
      }

      id = R.id.vodLogo;
      ImageView vodLogo = ViewBindings.findChildViewById(rootView, id);
      if (vodLogo == null) {
        break missingId;
      }

      id = R.id.vodMoreBtn;
      TextView vodMoreBtn = ViewBindings.findChildViewById(rootView, id);
      if (vodMoreBtn == null) {
        break missingId;
      }

      id = R.id.vodNextBtn;
      ImageButton vodNextBtn = ViewBindings.findChildViewById(rootView, id);
      if (vodNextBtn == null) {
        break missingId;
      }

      id = R.id.vodOverview;
      TextView vodOverview = ViewBindings.findChildViewById(rootView, id);
      if (vodOverview == null) {
        break missingId;
      }

      id = R.id.vodPauseActions;
      LinearLayout vodPauseActions = ViewBindings.findChildViewById(rootView, id);
      if (vodPauseActions == null) {
        break missingId;
      }

      id = R.id.vodPauseCastHeader;
      TextView vodPauseCastHeader = ViewBindings.findChildViewById(rootView, id);
      if (vodPauseCastHeader == null) {
        break missingId;
      }

      id = R.id.vodPauseCastList;
      // The list is found like any other view; the search does not look inside the RecyclerView's
      // item views in any special way, and at bind time those items have not been created by this
      // code.
      RecyclerView vodPauseCastList = ViewBindings.findChildViewById(rootView, id);
      if (vodPauseCastList == null) {
        break missingId;
      }

      id = R.id.vodPauseCastRail;
      LinearLayout vodPauseCastRail = ViewBindings.findChildViewById(rootView, id);
      if (vodPauseCastRail == null) {
        break missingId;
      }

      id = R.id.vodPlayPauseBtn;
      ImageButton vodPlayPauseBtn = ViewBindings.findChildViewById(rootView, id);
      if (vodPlayPauseBtn == null) {
        break missingId;
      }

      id = R.id.vodPosterThumb;
      ImageView vodPosterThumb = ViewBindings.findChildViewById(rootView, id);
      if (vodPosterThumb == null) {
        break missingId;
      }

      id = R.id.vodPrevBtn;
      ImageButton vodPrevBtn = ViewBindings.findChildViewById(rootView, id);
      if (vodPrevBtn == null) {
        break missingId;
      }

      id = R.id.vodSeek;
      // vodSeek is checked after vodPrevBtn, following the same fixed order as the fields.
      SeekBar vodSeek = ViewBindings.findChildViewById(rootView, id);
      if (vodSeek == null) {
        break missingId;
      }

      id = R.id.vodState;
      TextView vodState = ViewBindings.findChildViewById(rootView, id);
      if (vodState == null) {
        break missingId;
      }

      id = R.id.vodStopBtn;
      TextView vodStopBtn = ViewBindings.findChildViewById(rootView, id);
      if (vodStopBtn == null) {
        break missingId;
      }

      id = R.id.vodTime;
      TextView vodTime = ViewBindings.findChildViewById(rootView, id);
      if (vodTime == null) {
        break missingId;
      }

      id = R.id.vodTitle;
      TextView vodTitle = ViewBindings.findChildViewById(rootView, id);
      if (vodTitle == null) {
        break missingId;
      }

      id = R.id.vodWpSession;
      TextView vodWpSession = ViewBindings.findChildViewById(rootView, id);
      if (vodWpSession == null) {
        break missingId;
      }

      id = R.id.wpStatusPill;
      TextView wpStatusPill = ViewBindings.findChildViewById(rootView, id);
      if (wpStatusPill == null) {
        break missingId;
      }

      id = R.id.zapName;
      TextView zapName = ViewBindings.findChildViewById(rootView, id);
      if (zapName == null) {
        break missingId;
      }

      id = R.id.zapNumber;
      TextView zapNumber = ViewBindings.findChildViewById(rootView, id);
      if (zapNumber == null) {
        break missingId;
      }

      id = R.id.zapOverlay;
      LinearLayout zapOverlay = ViewBindings.findChildViewById(rootView, id);
      if (zapOverlay == null) {
        break missingId;
      }

      id = R.id.zapStatus;
      // Last lookup; reaching the line after it means every required view exists with a compatible
      // class.
      TextView zapStatus = ViewBindings.findChildViewById(rootView, id);
      if (zapStatus == null) {
        break missingId;
      }

      // The root is cast a second time for the rootView parameter, so rootView and playerRoot end
      // up as the same object. The argument list mirrors the constructor parameters in order, with
      // the nested picker binding passed where a view would otherwise go.
      return new ActivityPlayerBinding((FrameLayout) rootView, binding_aspectRatioPickerStub,
          goveeQuickDimMode, goveeQuickDimOverlay, goveeQuickDimTitle, goveeQuickDimValue,
          hudsonBufferingBrand, hudsonBufferingDot1, hudsonBufferingDot2, hudsonBufferingDot3,
          hudsonBufferingLoader, hudsonBufferingStatus, liveBufferLeft, liveBufferMeta,
          liveBufferOverlay, liveBufferProgress, liveBufferRight, nextCardSeriesTitle,
          nextCountdownBar, nextCountdownText, nextEpisodeChip, nextEpisodeDismiss, nextEpisodeLogo,
          nextEpisodeLogoSpacer, nextEpisodeMeta, nextEpisodeText, nextEpisodeWatchCredits,
          optionWatchParty, overlayContainer, playerOptionsCard, playerOptionsRoot, playerRoot,
          playerView, premPvAnotherTv, premPvAspect, premPvAudio, premPvBadge4k, premPvBadgeAudio,
          premPvBar, premPvBrand, premPvCastRow, premPvCastRowSeries, premPvCastScroll,
          premPvCastScrollSeries, premPvCastSeriesWrap, premPvCastToggle, premPvContext,
          premPvDetails, premPvElapsed, premPvLogo, premPvMeta, premPvNameText, premPvNext,
          premPvPlayPause, premPvPoster, premPvPrev, premPvRemain, premPvSeek, premPvSeekHint,
          premPvShare, premPvSpacer, premPvStop, premPvSubs, premPvSyn, premPvVersions,
          premVodControls, vodAdBtn, vodAspectBtn, vodBrandTag, vodCastContainer, vodCastImage1,
          vodCastImage2, vodCastImage3, vodCastImage4, vodCastImage5, vodCastImage6, vodCastLabel,
          vodCastName1, vodCastName2, vodCastName3, vodCastName4, vodCastName5, vodCastName6,
          vodCcBtn, vodChatBtn, vodControlsOverlay, vodCoverArt, vodEpisodeLine, vodLogo,
          vodMoreBtn, vodNextBtn, vodOverview, vodPauseActions, vodPauseCastHeader, vodPauseCastList,
          vodPauseCastRail, vodPlayPauseBtn, vodPosterThumb, vodPrevBtn, vodSeek, vodState,
          vodStopBtn, vodTime, vodTitle, vodWpSession, wpStatusPill, zapName, zapNumber,
          zapOverlay, zapStatus);
    }
    // Reached only through a break, with id still holding the failed lookup. getResourceName
    // returns a package:type/entry string; for example, if every id before vodSeek is present and
    // vodSeek is absent, the name ends in :id/vodSeek, while an id missing from the resource table
    // makes this call throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws NullPointerException rather than a checked exception, so callers get no compile-time
    // prompt to handle it. Only the first absent id is reported: with both vodTitle and zapName
    // missing, the message names vodTitle, because it is looked up first.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
