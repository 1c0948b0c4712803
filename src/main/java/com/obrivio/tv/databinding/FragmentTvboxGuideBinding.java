/*
 * Gives typed, non-null references to the views with ids in the fragment_tvbox_guide layout,
 * checked once at creation. An instance comes either from inflate, which inflates that layout and
 * passes the new root to bind, or from bind called directly on a view tree already built from it.
 * bind looks up each id beneath the root in a fixed order. The first id that cannot be found ends
 * the search and is reported in a NullPointerException. Only when every lookup succeeds does bind
 * cast the root to FrameLayout and hand all views to the private constructor. The constructor
 * stores each view in a final field, and getRoot returns the root.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;
import com.obrivio.tv.guide.GuideTimeHeaderView;
import com.obrivio.tv.ui.widget.WeatherAnimationView;

/**
 * Holds only view references, each set once by the constructor. It registers no listeners and
 * changes no view property, so everything these views show or do is set by the code that uses the
 * binding. Implementing ViewBinding lets generic code accept any binding and call getRoot on it.
 */
public final class FragmentTvboxGuideBinding implements ViewBinding {
  /**
   * Private, unlike the view fields, and reached only through getRoot. It is the view passed to
   * bind, cast to FrameLayout, so the top element of the layout must be a FrameLayout or a
   * subclass. Otherwise bind throws ClassCastException, but only after every id lookup has
   * succeeded.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView epgCtxFavorite;

  /**
   * bind finds each id anywhere beneath the root, so this overlay and the epgCtx text views are
   * looked up independently of one another. Nothing here depends on how the layout nests them.
   * Moving a view under another parent leaves the binding working as long as its id and class stay
   * the same.
   */
  @NonNull
  public final FrameLayout epgCtxOverlay;

  @NonNull
  public final TextView epgCtxTitle;

  @NonNull
  public final TextView epgCtxTune;

  @NonNull
  public final TextView liveChCtxFavorite;

  @NonNull
  public final TextView liveChCtxHide;

  @NonNull
  public final TextView liveChCtxLock;

  @NonNull
  public final FrameLayout liveChCtxOverlay;

  @NonNull
  public final TextView liveChCtxRecord;

  @NonNull
  public final TextView liveChCtxReminder;

  @NonNull
  public final TextView liveChCtxTitle;

  @NonNull
  public final TextView miniMenuBtnDvr;

  @NonNull
  public final TextView miniMenuBtnNotifications;

  @NonNull
  public final TextView miniMenuBtnOnDemand;

  /**
   * A LinearLayout, unlike the miniMenuBtn fields around it, which are TextViews. Text setters are
   * therefore not available on it without reaching into its children. If the layout turned this
   * element into a TextView, bind would throw ClassCastException at its lookup.
   */
  @NonNull
  public final LinearLayout miniMenuBtnProfile;

  @NonNull
  public final TextView miniMenuBtnSaved;

  @NonNull
  public final TextView miniMenuBtnSearch;

  @NonNull
  public final TextView miniMenuBtnSettings;

  @NonNull
  public final TextView miniMenuBtnWatchParty;

  @NonNull
  public final LinearLayout miniMenuButtons;

  @NonNull
  public final ImageView miniMenuProfileAvatar;

  @NonNull
  public final TextView miniMenuProfileLabel;

  @NonNull
  public final LinearLayout miniMenuSearchDrawer;

  @NonNull
  public final TextView miniMenuSearchEmpty;

  @NonNull
  public final RecyclerView miniMenuSearchResults;

  /**
   * This is the AndroidX AppCompat SearchView, not the framework android.widget.SearchView. The
   * element with this id must be the AppCompat class or a subclass of it. A framework SearchView
   * under the same id would make bind throw ClassCastException rather than report a missing view.
   */
  @NonNull
  public final SearchView miniMenuSearchView;

  @NonNull
  public final TextView miniMenuWordmark;

  @NonNull
  public final TextView pickerChannelName;

  @NonNull
  public final RecyclerView pickerList;

  @NonNull
  public final FrameLayout pickerOverlay;

  /**
   * The six options sleepOpt0 to sleepOpt5 are separate fields, not an array, so code that wants
   * to loop over them must collect them itself. Adding a seventh takes five edits: a new field, a
   * constructor parameter, its assignment, a lookup in bind, and the argument in the constructor
   * call at the end of bind.
   */
  @NonNull
  public final TextView sleepOpt0;

  @NonNull
  public final TextView sleepOpt1;

  @NonNull
  public final TextView sleepOpt2;

  @NonNull
  public final TextView sleepOpt3;

  @NonNull
  public final TextView sleepOpt4;

  @NonNull
  public final TextView sleepOpt5;

  @NonNull
  public final FrameLayout sleepTimerPickerOverlay;

  @NonNull
  public final TextView tvboxCatArrowLeft;

  @NonNull
  public final TextView tvboxCatArrowRight;

  @NonNull
  public final TextView tvboxCatCount;

  /**
   * Typed as plain View, so an element of any widget class carrying this id satisfies bind, and
   * its lookup can only fail by being absent. Callers get only View methods unless they cast. The
   * same holds for tvboxGuideInfoScrim, tvboxGuideProgramFeather, tvboxNavLeftSpacer,
   * tvboxPipDivider, tvboxVodArtScrim and tvboxWeatherFocus.
   */
  @NonNull
  public final View tvboxCatHint;

  @NonNull
  public final TextView tvboxCatLabel;

  @NonNull
  public final LinearLayout tvboxCatRow;

  @NonNull
  public final TextView tvboxClockDate;

  @NonNull
  public final LinearLayout tvboxClockPanel;

  @NonNull
  public final LinearLayout tvboxDatePanel;

  @NonNull
  public final TextView tvboxDateText;

  @NonNull
  public final FrameLayout tvboxDiscoverBanner;

  @NonNull
  public final TextView tvboxDiscoverIcon;

  @NonNull
  public final TextView tvboxDiscoverSub;

  @NonNull
  public final TextView tvboxDiscoverTitle;

  @NonNull
  public final TextView tvboxEmptyState;

  @NonNull
  public final TextView tvboxEpgResultsCount;

  /**
   * Nothing in this class sets an adapter or a LayoutManager on any RecyclerView field, including
   * this one, tvboxGuideChannels, tvboxGuideProgramGrid and tvboxVodShelf. A RecyclerView lays out
   * no items until the code using the binding supplies both.
   */
  @NonNull
  public final RecyclerView tvboxEpgResultsList;

  @NonNull
  public final LinearLayout tvboxEpgResultsOverlay;

  @NonNull
  public final ImageView tvboxGuideBrandLogo;

  @NonNull
  public final RecyclerView tvboxGuideCategories;

  @NonNull
  public final ImageView tvboxGuideChLogoInline;

  @NonNull
  public final TextView tvboxGuideChName;

  @NonNull
  public final RecyclerView tvboxGuideChannels;

  @NonNull
  public final TextView tvboxGuideClock;

  @NonNull
  public final View tvboxGuideInfoScrim;

  @NonNull
  public final FrameLayout tvboxGuideLiveInfoPanel;

  @NonNull
  public final ProgressBar tvboxGuideLoading;

  /**
   * A media3 PlayerView, so the layout element must be androidx.media3.ui.PlayerView or a subclass
   * of it. The binding only finds the view. Nothing here sets a player on it, so what it shows
   * depends entirely on the caller attaching one.
   */
  @NonNull
  public final PlayerView tvboxGuidePip;

  @NonNull
  public final TextView tvboxGuidePipBrand;

  @NonNull
  public final TextView tvboxGuidePipNowPlaying;

  @NonNull
  public final FrameLayout tvboxGuidePipWrap;

  @NonNull
  public final ImageView tvboxGuideProgramBackdrop;

  @NonNull
  public final ImageView tvboxGuideProgramBackdropFill;

  @NonNull
  public final TextView tvboxGuideProgramCast;

  @NonNull
  public final TextView tvboxGuideProgramCredits;

  @NonNull
  public final TextView tvboxGuideProgramDesc;

  @NonNull
  public final View tvboxGuideProgramFeather;

  @NonNull
  public final RecyclerView tvboxGuideProgramGrid;

  @NonNull
  public final ImageView tvboxGuideProgramPoster;

  @NonNull
  public final TextView tvboxGuideProgramTime;

  @NonNull
  public final TextView tvboxGuideProgramTitle;

  /**
   * Despite its name, this is a descendant of rootView, not the view that getRoot returns. bind
   * searches only beneath the root, so it would never find an id placed on the root element
   * itself, and this lookup targets an inner LinearLayout.
   */
  @NonNull
  public final LinearLayout tvboxGuideRoot;

  @NonNull
  public final LinearLayout tvboxGuideTimeRow;

  @NonNull
  public final TextView tvboxInfoCategory;

  @NonNull
  public final ImageView tvboxInfoChannelLogo;

  @NonNull
  public final ProgressBar tvboxInfoEpgProgress;

  @NonNull
  public final TextView tvboxInfoTicker;

  @NonNull
  public final TextView tvboxInfoUpNext;

  @NonNull
  public final LinearLayout tvboxLiveContent;

  @NonNull
  public final FrameLayout tvboxMiniMenuRoot;

  @NonNull
  public final TextView tvboxNavAppStore;

  @NonNull
  public final TextView tvboxNavDvr;

  @NonNull
  public final View tvboxNavLeftSpacer;

  @NonNull
  public final TextView tvboxNavNotif;

  @NonNull
  public final TextView tvboxNavOnDemand;

  @NonNull
  public final ImageView tvboxNavProfileAvatar;

  @NonNull
  public final TextView tvboxNavSettings;

  @NonNull
  public final TextView tvboxNavSwapPip;

  @NonNull
  public final TextView tvboxNavWatchParty;

  @NonNull
  public final LinearLayout tvboxOnDemandLayout;

  @NonNull
  public final LinearLayout tvboxOnDemandSidebar;

  /**
   * A ScrollView, and a ScrollView may hold only one direct child. tvboxOnDemandSidebar is a
   * separate lookup, so the binding does not enforce that it is that child.
   */
  @NonNull
  public final ScrollView tvboxOnDemandSidebarScroll;

  @NonNull
  public final View tvboxPipDivider;

  @NonNull
  public final TextView tvboxProviderTabPrimary;

  @NonNull
  public final TextView tvboxProviderTabSecondary;

  @NonNull
  public final LinearLayout tvboxProviderTabs;

  @NonNull
  public final TextView tvboxSidebarClassics;

  @NonNull
  public final TextView tvboxSidebarFavs;

  @NonNull
  public final TextView tvboxSidebarLocal;

  @NonNull
  public final TextView tvboxSidebarMovies;

  @NonNull
  public final TextView tvboxSidebarSeries;

  @NonNull
  public final TextView tvboxSidebarSports;

  @NonNull
  public final TextView tvboxSidebarTrailerMode;

  @NonNull
  public final TextView tvboxSidebarWatchLater;

  @NonNull
  public final TextView tvboxSubStatus;

  /**
   * GuideTimeHeaderView is a project class from com.obrivio.tv.guide. The view under
   * tvboxTimeHeader must be that class or a subclass of it, or bind fails with a
   * ClassCastException.
   */
  @NonNull
  public final GuideTimeHeaderView tvboxTimeHeader;

  @NonNull
  public final LinearLayout tvboxTopBar;

  @NonNull
  public final View tvboxVodArtScrim;

  @NonNull
  public final ImageView tvboxVodBackdropFill;

  @NonNull
  public final TextView tvboxVodCast;

  @NonNull
  public final ImageView tvboxVodCover;

  @NonNull
  public final TextView tvboxVodCredits;

  @NonNull
  public final FrameLayout tvboxVodInfoPanel;

  @NonNull
  public final LinearLayout tvboxVodLoading;

  @NonNull
  public final TextView tvboxVodLoadingText;

  @NonNull
  public final TextView tvboxVodMeta;

  @NonNull
  public final TextView tvboxVodNowPlaying;

  @NonNull
  public final TextView tvboxVodNpCredits;

  @NonNull
  public final TextView tvboxVodPlot;

  @NonNull
  public final TextView tvboxVodProviderTabPrimary;

  @NonNull
  public final TextView tvboxVodProviderTabSecondary;

  @NonNull
  public final LinearLayout tvboxVodProviderTabs;

  /**
   * An EditText rather than a SearchView, unlike miniMenuSearchView. Any text handling for it
   * comes from listeners the caller adds; the binding installs none.
   */
  @NonNull
  public final EditText tvboxVodSearch;

  @NonNull
  public final RecyclerView tvboxVodShelf;

  @NonNull
  public final TextView tvboxVodTitle;

  @NonNull
  public final TextView tvboxVodTmdbBadge;

  @NonNull
  public final TextView tvboxVodUpNext;

  @NonNull
  public final TextView tvboxWeatherAlertBadge;

  /**
   * WeatherAnimationView comes from com.obrivio.tv.ui.widget. The view declared under
   * tvboxWeatherAnim must be that class or a subclass of it.
   */
  @NonNull
  public final WeatherAnimationView tvboxWeatherAnim;

  @NonNull
  public final TextView tvboxWeatherBrand;

  @NonNull
  public final TextView tvboxWeatherCity;

  @NonNull
  public final View tvboxWeatherFocus;

  @NonNull
  public final TextView tvboxWeatherLine;

  @NonNull
  public final FrameLayout tvboxWeatherPanel;

  @NonNull
  public final TextView tvboxWeatherPlaceholder;

  /**
   * Like the other overlay FrameLayouts, it is bound with the visibility the layout gives it. The
   * binding never shows or hides any view.
   */
  @NonNull
  public final FrameLayout vodContextMenuOverlay;

  @NonNull
  public final TextView vodCtxClassics;

  @NonNull
  public final TextView vodCtxFavorite;

  @NonNull
  public final TextView vodCtxShare;

  @NonNull
  public final TextView vodCtxTitle;

  @NonNull
  public final TextView vodCtxWatchLater;

  private FragmentTvboxGuideBinding(@NonNull FrameLayout rootView, @NonNull TextView epgCtxFavorite,
      @NonNull FrameLayout epgCtxOverlay, @NonNull TextView epgCtxTitle,
      @NonNull TextView epgCtxTune, @NonNull TextView liveChCtxFavorite,
      @NonNull TextView liveChCtxHide, @NonNull TextView liveChCtxLock,
      @NonNull FrameLayout liveChCtxOverlay, @NonNull TextView liveChCtxRecord,
      @NonNull TextView liveChCtxReminder, @NonNull TextView liveChCtxTitle,
      @NonNull TextView miniMenuBtnDvr, @NonNull TextView miniMenuBtnNotifications,
      @NonNull TextView miniMenuBtnOnDemand, @NonNull LinearLayout miniMenuBtnProfile,
      @NonNull TextView miniMenuBtnSaved, @NonNull TextView miniMenuBtnSearch,
      @NonNull TextView miniMenuBtnSettings, @NonNull TextView miniMenuBtnWatchParty,
      @NonNull LinearLayout miniMenuButtons, @NonNull ImageView miniMenuProfileAvatar,
      @NonNull TextView miniMenuProfileLabel, @NonNull LinearLayout miniMenuSearchDrawer,
      @NonNull TextView miniMenuSearchEmpty, @NonNull RecyclerView miniMenuSearchResults,
      @NonNull SearchView miniMenuSearchView, @NonNull TextView miniMenuWordmark,
      @NonNull TextView pickerChannelName, @NonNull RecyclerView pickerList,
      @NonNull FrameLayout pickerOverlay, @NonNull TextView sleepOpt0, @NonNull TextView sleepOpt1,
      @NonNull TextView sleepOpt2, @NonNull TextView sleepOpt3, @NonNull TextView sleepOpt4,
      @NonNull TextView sleepOpt5, @NonNull FrameLayout sleepTimerPickerOverlay,
      @NonNull TextView tvboxCatArrowLeft, @NonNull TextView tvboxCatArrowRight,
      @NonNull TextView tvboxCatCount, @NonNull View tvboxCatHint, @NonNull TextView tvboxCatLabel,
      @NonNull LinearLayout tvboxCatRow, @NonNull TextView tvboxClockDate,
      @NonNull LinearLayout tvboxClockPanel, @NonNull LinearLayout tvboxDatePanel,
      @NonNull TextView tvboxDateText, @NonNull FrameLayout tvboxDiscoverBanner,
      @NonNull TextView tvboxDiscoverIcon, @NonNull TextView tvboxDiscoverSub,
      @NonNull TextView tvboxDiscoverTitle, @NonNull TextView tvboxEmptyState,
      @NonNull TextView tvboxEpgResultsCount, @NonNull RecyclerView tvboxEpgResultsList,
      @NonNull LinearLayout tvboxEpgResultsOverlay, @NonNull ImageView tvboxGuideBrandLogo,
      @NonNull RecyclerView tvboxGuideCategories, @NonNull ImageView tvboxGuideChLogoInline,
      @NonNull TextView tvboxGuideChName, @NonNull RecyclerView tvboxGuideChannels,
      @NonNull TextView tvboxGuideClock, @NonNull View tvboxGuideInfoScrim,
      @NonNull FrameLayout tvboxGuideLiveInfoPanel, @NonNull ProgressBar tvboxGuideLoading,
      @NonNull PlayerView tvboxGuidePip, @NonNull TextView tvboxGuidePipBrand,
      @NonNull TextView tvboxGuidePipNowPlaying, @NonNull FrameLayout tvboxGuidePipWrap,
      @NonNull ImageView tvboxGuideProgramBackdrop, @NonNull ImageView tvboxGuideProgramBackdropFill,
      @NonNull TextView tvboxGuideProgramCast, @NonNull TextView tvboxGuideProgramCredits,
      @NonNull TextView tvboxGuideProgramDesc, @NonNull View tvboxGuideProgramFeather,
      @NonNull RecyclerView tvboxGuideProgramGrid, @NonNull ImageView tvboxGuideProgramPoster,
      @NonNull TextView tvboxGuideProgramTime, @NonNull TextView tvboxGuideProgramTitle,
      @NonNull LinearLayout tvboxGuideRoot, @NonNull LinearLayout tvboxGuideTimeRow,
      @NonNull TextView tvboxInfoCategory, @NonNull ImageView tvboxInfoChannelLogo,
      @NonNull ProgressBar tvboxInfoEpgProgress, @NonNull TextView tvboxInfoTicker,
      @NonNull TextView tvboxInfoUpNext, @NonNull LinearLayout tvboxLiveContent,
      @NonNull FrameLayout tvboxMiniMenuRoot, @NonNull TextView tvboxNavAppStore,
      @NonNull TextView tvboxNavDvr, @NonNull View tvboxNavLeftSpacer,
      @NonNull TextView tvboxNavNotif, @NonNull TextView tvboxNavOnDemand,
      @NonNull ImageView tvboxNavProfileAvatar, @NonNull TextView tvboxNavSettings,
      @NonNull TextView tvboxNavSwapPip, @NonNull TextView tvboxNavWatchParty,
      @NonNull LinearLayout tvboxOnDemandLayout, @NonNull LinearLayout tvboxOnDemandSidebar,
      @NonNull ScrollView tvboxOnDemandSidebarScroll, @NonNull View tvboxPipDivider,
      @NonNull TextView tvboxProviderTabPrimary, @NonNull TextView tvboxProviderTabSecondary,
      @NonNull LinearLayout tvboxProviderTabs, @NonNull TextView tvboxSidebarClassics,
      @NonNull TextView tvboxSidebarFavs, @NonNull TextView tvboxSidebarLocal,
      @NonNull TextView tvboxSidebarMovies, @NonNull TextView tvboxSidebarSeries,
      @NonNull TextView tvboxSidebarSports, @NonNull TextView tvboxSidebarTrailerMode,
      @NonNull TextView tvboxSidebarWatchLater, @NonNull TextView tvboxSubStatus,
      @NonNull GuideTimeHeaderView tvboxTimeHeader, @NonNull LinearLayout tvboxTopBar,
      @NonNull View tvboxVodArtScrim, @NonNull ImageView tvboxVodBackdropFill,
      @NonNull TextView tvboxVodCast, @NonNull ImageView tvboxVodCover,
      @NonNull TextView tvboxVodCredits, @NonNull FrameLayout tvboxVodInfoPanel,
      @NonNull LinearLayout tvboxVodLoading, @NonNull TextView tvboxVodLoadingText,
      @NonNull TextView tvboxVodMeta, @NonNull TextView tvboxVodNowPlaying,
      @NonNull TextView tvboxVodNpCredits, @NonNull TextView tvboxVodPlot,
      @NonNull TextView tvboxVodProviderTabPrimary, @NonNull TextView tvboxVodProviderTabSecondary,
      @NonNull LinearLayout tvboxVodProviderTabs, @NonNull EditText tvboxVodSearch,
      @NonNull RecyclerView tvboxVodShelf, @NonNull TextView tvboxVodTitle,
      @NonNull TextView tvboxVodTmdbBadge, @NonNull TextView tvboxVodUpNext,
      @NonNull TextView tvboxWeatherAlertBadge, @NonNull WeatherAnimationView tvboxWeatherAnim,
      @NonNull TextView tvboxWeatherBrand, @NonNull TextView tvboxWeatherCity,
      @NonNull View tvboxWeatherFocus, @NonNull TextView tvboxWeatherLine,
      @NonNull FrameLayout tvboxWeatherPanel, @NonNull TextView tvboxWeatherPlaceholder,
      @NonNull FrameLayout vodContextMenuOverlay, @NonNull TextView vodCtxClassics,
      @NonNull TextView vodCtxFavorite, @NonNull TextView vodCtxShare, @NonNull TextView vodCtxTitle,
      @NonNull TextView vodCtxWatchLater) {
    // Each final field must be assigned exactly once in this body, or Java rejects the
    // constructor. A new field therefore cannot be forgotten here. The assignments are independent
    // writes, so their order has no effect.
    this.rootView = rootView;
    this.epgCtxFavorite = epgCtxFavorite;
    this.epgCtxOverlay = epgCtxOverlay;
    this.epgCtxTitle = epgCtxTitle;
    this.epgCtxTune = epgCtxTune;
    this.liveChCtxFavorite = liveChCtxFavorite;
    this.liveChCtxHide = liveChCtxHide;
    this.liveChCtxLock = liveChCtxLock;
    this.liveChCtxOverlay = liveChCtxOverlay;
    this.liveChCtxRecord = liveChCtxRecord;
    this.liveChCtxReminder = liveChCtxReminder;
    this.liveChCtxTitle = liveChCtxTitle;
    this.miniMenuBtnDvr = miniMenuBtnDvr;
    this.miniMenuBtnNotifications = miniMenuBtnNotifications;
    this.miniMenuBtnOnDemand = miniMenuBtnOnDemand;
    this.miniMenuBtnProfile = miniMenuBtnProfile;
    this.miniMenuBtnSaved = miniMenuBtnSaved;
    this.miniMenuBtnSearch = miniMenuBtnSearch;
    this.miniMenuBtnSettings = miniMenuBtnSettings;
    this.miniMenuBtnWatchParty = miniMenuBtnWatchParty;
    this.miniMenuButtons = miniMenuButtons;
    this.miniMenuProfileAvatar = miniMenuProfileAvatar;
    this.miniMenuProfileLabel = miniMenuProfileLabel;
    this.miniMenuSearchDrawer = miniMenuSearchDrawer;
    this.miniMenuSearchEmpty = miniMenuSearchEmpty;
    this.miniMenuSearchResults = miniMenuSearchResults;
    this.miniMenuSearchView = miniMenuSearchView;
    this.miniMenuWordmark = miniMenuWordmark;
    this.pickerChannelName = pickerChannelName;
    this.pickerList = pickerList;
    this.pickerOverlay = pickerOverlay;
    this.sleepOpt0 = sleepOpt0;
    this.sleepOpt1 = sleepOpt1;
    this.sleepOpt2 = sleepOpt2;
    this.sleepOpt3 = sleepOpt3;
    this.sleepOpt4 = sleepOpt4;
    this.sleepOpt5 = sleepOpt5;
    this.sleepTimerPickerOverlay = sleepTimerPickerOverlay;
    this.tvboxCatArrowLeft = tvboxCatArrowLeft;
    this.tvboxCatArrowRight = tvboxCatArrowRight;
    this.tvboxCatCount = tvboxCatCount;
    this.tvboxCatHint = tvboxCatHint;
    this.tvboxCatLabel = tvboxCatLabel;
    this.tvboxCatRow = tvboxCatRow;
    this.tvboxClockDate = tvboxClockDate;
    this.tvboxClockPanel = tvboxClockPanel;
    this.tvboxDatePanel = tvboxDatePanel;
    this.tvboxDateText = tvboxDateText;
    this.tvboxDiscoverBanner = tvboxDiscoverBanner;
    this.tvboxDiscoverIcon = tvboxDiscoverIcon;
    this.tvboxDiscoverSub = tvboxDiscoverSub;
    this.tvboxDiscoverTitle = tvboxDiscoverTitle;
    this.tvboxEmptyState = tvboxEmptyState;
    this.tvboxEpgResultsCount = tvboxEpgResultsCount;
    this.tvboxEpgResultsList = tvboxEpgResultsList;
    this.tvboxEpgResultsOverlay = tvboxEpgResultsOverlay;
    this.tvboxGuideBrandLogo = tvboxGuideBrandLogo;
    this.tvboxGuideCategories = tvboxGuideCategories;
    this.tvboxGuideChLogoInline = tvboxGuideChLogoInline;
    this.tvboxGuideChName = tvboxGuideChName;
    this.tvboxGuideChannels = tvboxGuideChannels;
    this.tvboxGuideClock = tvboxGuideClock;
    this.tvboxGuideInfoScrim = tvboxGuideInfoScrim;
    this.tvboxGuideLiveInfoPanel = tvboxGuideLiveInfoPanel;
    this.tvboxGuideLoading = tvboxGuideLoading;
    this.tvboxGuidePip = tvboxGuidePip;
    this.tvboxGuidePipBrand = tvboxGuidePipBrand;
    this.tvboxGuidePipNowPlaying = tvboxGuidePipNowPlaying;
    this.tvboxGuidePipWrap = tvboxGuidePipWrap;
    this.tvboxGuideProgramBackdrop = tvboxGuideProgramBackdrop;
    this.tvboxGuideProgramBackdropFill = tvboxGuideProgramBackdropFill;
    this.tvboxGuideProgramCast = tvboxGuideProgramCast;
    this.tvboxGuideProgramCredits = tvboxGuideProgramCredits;
    this.tvboxGuideProgramDesc = tvboxGuideProgramDesc;
    this.tvboxGuideProgramFeather = tvboxGuideProgramFeather;
    this.tvboxGuideProgramGrid = tvboxGuideProgramGrid;
    this.tvboxGuideProgramPoster = tvboxGuideProgramPoster;
    this.tvboxGuideProgramTime = tvboxGuideProgramTime;
    this.tvboxGuideProgramTitle = tvboxGuideProgramTitle;
    this.tvboxGuideRoot = tvboxGuideRoot;
    this.tvboxGuideTimeRow = tvboxGuideTimeRow;
    this.tvboxInfoCategory = tvboxInfoCategory;
    this.tvboxInfoChannelLogo = tvboxInfoChannelLogo;
    this.tvboxInfoEpgProgress = tvboxInfoEpgProgress;
    this.tvboxInfoTicker = tvboxInfoTicker;
    this.tvboxInfoUpNext = tvboxInfoUpNext;
    this.tvboxLiveContent = tvboxLiveContent;
    this.tvboxMiniMenuRoot = tvboxMiniMenuRoot;
    this.tvboxNavAppStore = tvboxNavAppStore;
    this.tvboxNavDvr = tvboxNavDvr;
    this.tvboxNavLeftSpacer = tvboxNavLeftSpacer;
    this.tvboxNavNotif = tvboxNavNotif;
    this.tvboxNavOnDemand = tvboxNavOnDemand;
    this.tvboxNavProfileAvatar = tvboxNavProfileAvatar;
    this.tvboxNavSettings = tvboxNavSettings;
    this.tvboxNavSwapPip = tvboxNavSwapPip;
    this.tvboxNavWatchParty = tvboxNavWatchParty;
    this.tvboxOnDemandLayout = tvboxOnDemandLayout;
    this.tvboxOnDemandSidebar = tvboxOnDemandSidebar;
    this.tvboxOnDemandSidebarScroll = tvboxOnDemandSidebarScroll;
    this.tvboxPipDivider = tvboxPipDivider;
    this.tvboxProviderTabPrimary = tvboxProviderTabPrimary;
    this.tvboxProviderTabSecondary = tvboxProviderTabSecondary;
    this.tvboxProviderTabs = tvboxProviderTabs;
    this.tvboxSidebarClassics = tvboxSidebarClassics;
    this.tvboxSidebarFavs = tvboxSidebarFavs;
    this.tvboxSidebarLocal = tvboxSidebarLocal;
    this.tvboxSidebarMovies = tvboxSidebarMovies;
    this.tvboxSidebarSeries = tvboxSidebarSeries;
    this.tvboxSidebarSports = tvboxSidebarSports;
    this.tvboxSidebarTrailerMode = tvboxSidebarTrailerMode;
    this.tvboxSidebarWatchLater = tvboxSidebarWatchLater;
    this.tvboxSubStatus = tvboxSubStatus;
    this.tvboxTimeHeader = tvboxTimeHeader;
    this.tvboxTopBar = tvboxTopBar;
    this.tvboxVodArtScrim = tvboxVodArtScrim;
    this.tvboxVodBackdropFill = tvboxVodBackdropFill;
    this.tvboxVodCast = tvboxVodCast;
    this.tvboxVodCover = tvboxVodCover;
    this.tvboxVodCredits = tvboxVodCredits;
    this.tvboxVodInfoPanel = tvboxVodInfoPanel;
    this.tvboxVodLoading = tvboxVodLoading;
    this.tvboxVodLoadingText = tvboxVodLoadingText;
    this.tvboxVodMeta = tvboxVodMeta;
    this.tvboxVodNowPlaying = tvboxVodNowPlaying;
    this.tvboxVodNpCredits = tvboxVodNpCredits;
    this.tvboxVodPlot = tvboxVodPlot;
    this.tvboxVodProviderTabPrimary = tvboxVodProviderTabPrimary;
    this.tvboxVodProviderTabSecondary = tvboxVodProviderTabSecondary;
    this.tvboxVodProviderTabs = tvboxVodProviderTabs;
    this.tvboxVodSearch = tvboxVodSearch;
    this.tvboxVodShelf = tvboxVodShelf;
    this.tvboxVodTitle = tvboxVodTitle;
    this.tvboxVodTmdbBadge = tvboxVodTmdbBadge;
    this.tvboxVodUpNext = tvboxVodUpNext;
    this.tvboxWeatherAlertBadge = tvboxWeatherAlertBadge;
    this.tvboxWeatherAnim = tvboxWeatherAnim;
    this.tvboxWeatherBrand = tvboxWeatherBrand;
    this.tvboxWeatherCity = tvboxWeatherCity;
    this.tvboxWeatherFocus = tvboxWeatherFocus;
    this.tvboxWeatherLine = tvboxWeatherLine;
    this.tvboxWeatherPanel = tvboxWeatherPanel;
    this.tvboxWeatherPlaceholder = tvboxWeatherPlaceholder;
    this.vodContextMenuOverlay = vodContextMenuOverlay;
    this.vodCtxClassics = vodCtxClassics;
    this.vodCtxFavorite = vodCtxFavorite;
    this.vodCtxShare = vodCtxShare;
    this.vodCtxTitle = vodCtxTitle;
    this.vodCtxWatchLater = vodCtxWatchLater;
  }

  /**
   * Narrows the View return type of ViewBinding.getRoot to FrameLayout, which matches the cast in
   * bind. Each call returns the same instance stored at construction.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with no parent and attachToParent false. Without a parent, the inflater has nothing
   * to turn the root element's layout_width and layout_height into LayoutParams. The returned root
   * carries none until it is added to a container.
   */
  @NonNull
  public static FragmentTvboxGuideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false. If attachToParent is true,
   * parent.addView is called on it directly, so a null parent throws NullPointerException before
   * any binding is made.
   */
  @NonNull
  public static FragmentTvboxGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false regardless of attachToParent, so the inflater returns the layout's own root
    // rather than parent. Passing true would return parent, and bind would then search and cast
    // the parent instead. parent is still supplied so the inflater can build LayoutParams for the
    // root from the parent's type.
    View root = inflater.inflate(R.layout.fragment_tvbox_guide, parent, false);
    // The view is attached here, before bind runs. If bind then throws for a missing id, the root
    // is already inside parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // Whatever inflate produced goes through the same checks as a caller-supplied view. A layout
    // edit that removes or retypes a bound id therefore fails here on first inflation.
    return bind(root);
  }

  /**
   * Accepts any view tree, not only one just inflated from fragment_tvbox_guide, as long as every
   * id below is present beneath rootView with a compatible class and rootView is a FrameLayout. A
   * missing id throws NullPointerException with the id's resource name. A wrong class throws
   * ClassCastException at the lookup or at the root cast.
   */
  @NonNull
  public static FragmentTvboxGuideBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so its last value survives the break and can be read
    // after the block to name the missing view.
    int id;
    // break missingId jumps to the first statement after this block. The return at the end of the
    // block is the only normal exit, so any path that leaves the block without returning means a
    // lookup came back null.
    missingId: {
      // Each lookup first records its id, so after a break, id names the view that failed. For
      // example, if epgCtxTitle and vodCtxShare were both absent, id would hold R.id.epgCtxTitle
      // at the break, and only that name would appear in the exception.
      id = R.id.epgCtxFavorite;
      // ViewBindings.findChildViewById returns null when rootView is not a ViewGroup. Otherwise it
      // searches each direct child's subtree in child order and returns the first match. A
      // non-ViewGroup root therefore fails at this first lookup with epgCtxFavorite reported. If
      // two views share an id, the one under the earliest child is bound.
      TextView epgCtxFavorite = ViewBindings.findChildViewById(rootView, id);
      if (epgCtxFavorite == null) {
        break missingId;
      }

      id = R.id.epgCtxOverlay;
      // The generic return type is inferred from the variable, so the class check happens at this
      // assignment. A view of the wrong class throws ClassCastException right here instead of
      // breaking out with the missing-view message. Every typed lookup below behaves the same way.
      FrameLayout epgCtxOverlay = ViewBindings.findChildViewById(rootView, id);
      if (epgCtxOverlay == null) {
        break missingId;
      }

      id = R.id.epgCtxTitle;
      TextView epgCtxTitle = ViewBindings.findChildViewById(rootView, id);
      if (epgCtxTitle == null) {
        break missingId;
      }

      id = R.id.epgCtxTune;
      TextView epgCtxTune = ViewBindings.findChildViewById(rootView, id);
      if (epgCtxTune == null) {
        break missingId;
      }

      id = R.id.liveChCtxFavorite;
      TextView liveChCtxFavorite = ViewBindings.findChildViewById(rootView, id);
      if (liveChCtxFavorite == null) {
        break missingId;
      }

      id = R.id.liveChCtxHide;
      TextView liveChCtxHide = ViewBindings.findChildViewById(rootView, id);
      if (liveChCtxHide == null) {
        break missingId;
      }

      id = R.id.liveChCtxLock;
      TextView liveChCtxLock = ViewBindings.findChildViewById(rootView, id);
      if (liveChCtxLock == null) {
        break missingId;
      }

      id = R.id.liveChCtxOverlay;
      FrameLayout liveChCtxOverlay = ViewBindings.findChildViewById(rootView, id);
      if (liveChCtxOverlay == null) {
        break missingId;
      }

      id = R.id.liveChCtxRecord;
      TextView liveChCtxRecord = ViewBindings.findChildViewById(rootView, id);
      if (liveChCtxRecord == null) {
        break missingId;
      }

      id = R.id.liveChCtxReminder;
      TextView liveChCtxReminder = ViewBindings.findChildViewById(rootView, id);
      if (liveChCtxReminder == null) {
        break missingId;
      }

      id = R.id.liveChCtxTitle;
      TextView liveChCtxTitle = ViewBindings.findChildViewById(rootView, id);
      if (liveChCtxTitle == null) {
        break missingId;
      }

      id = R.id.miniMenuBtnDvr;
      TextView miniMenuBtnDvr = ViewBindings.findChildViewById(rootView, id);
      if (miniMenuBtnDvr == null) {
        break missingId;
      }

      id = R.id.miniMenuBtnNotifications;
      TextView miniMenuBtnNotifications = ViewBindings.findChildViewById(rootView, id);
      if (miniMenuBtnNotifications == null) {
        break missingId;
      }

      id = R.id.miniMenuBtnOnDemand;
      TextView miniMenuBtnOnDemand = ViewBindings.findChildViewById(rootView, id);
      if (miniMenuBtnOnDemand == null) {
        break missingId;
      }

      id = R.id.miniMenuBtnProfile;
      // The assignment requires LinearLayout. A TextView carrying miniMenuBtnProfile would pass
      // the null check path but throw ClassCastException here.
      LinearLayout miniMenuBtnProfile = ViewBindings.findChildViewById(rootView, id);
      if (miniMenuBtnProfile == null) {
        break missingId;
      }

      id = R.id.miniMenuBtnSaved;
      TextView miniMenuBtnSaved = ViewBindings.findChildViewById(rootView, id);
      if (miniMenuBtnSaved == null) {
        break missingId;
      }

      id = R.id.miniMenuBtnSearch;
      TextView miniMenuBtnSearch = ViewBindings.findChildViewById(rootView, id);
      if (miniMenuBtnSearch == null) {
        break missingId;
      }

      id = R.id.miniMenuBtnSettings;
      TextView miniMenuBtnSettings = ViewBindings.findChildViewById(rootView, id);
      if (miniMenuBtnSettings == null) {
        break missingId;
      }

      id = R.id.miniMenuBtnWatchParty;
      TextView miniMenuBtnWatchParty = ViewBindings.findChildViewById(rootView, id);
      if (miniMenuBtnWatchParty == null) {
        break missingId;
      }

      id = R.id.miniMenuButtons;
      LinearLayout miniMenuButtons = ViewBindings.findChildViewById(rootView, id);
      if (miniMenuButtons == null) {
        break missingId;
      }

      id = R.id.miniMenuProfileAvatar;
      ImageView miniMenuProfileAvatar = ViewBindings.findChildViewById(rootView, id);
      if (miniMenuProfileAvatar == null) {
        break missingId;
      }

      id = R.id.miniMenuProfileLabel;
      TextView miniMenuProfileLabel = ViewBindings.findChildViewById(rootView, id);
      if (miniMenuProfileLabel == null) {
        break missingId;
      }

      id = R.id.miniMenuSearchDrawer;
      LinearLayout miniMenuSearchDrawer = ViewBindings.findChildViewById(rootView, id);
      if (miniMenuSearchDrawer == null) {
        break missingId;
      }

      id = R.id.miniMenuSearchEmpty;
      TextView miniMenuSearchEmpty = ViewBindings.findChildViewById(rootView, id);
      if (miniMenuSearchEmpty == null) {
        break missingId;
      }

      id = R.id.miniMenuSearchResults;
      RecyclerView miniMenuSearchResults = ViewBindings.findChildViewById(rootView, id);
      if (miniMenuSearchResults == null) {
        break missingId;
      }

      id = R.id.miniMenuSearchView;
      // Same class rule as the field: only the AppCompat SearchView or a subclass can be assigned
      // here without a ClassCastException.
      SearchView miniMenuSearchView = ViewBindings.findChildViewById(rootView, id);
      if (miniMenuSearchView == null) {
        break missingId;
      }

      id = R.id.miniMenuWordmark;
      TextView miniMenuWordmark = ViewBindings.findChildViewById(rootView, id);
      if (miniMenuWordmark == null) {
        break missingId;
      }

      id = R.id.pickerChannelName;
      TextView pickerChannelName = ViewBindings.findChildViewById(rootView, id);
      if (pickerChannelName == null) {
        break missingId;
      }

      id = R.id.pickerList;
      RecyclerView pickerList = ViewBindings.findChildViewById(rootView, id);
      if (pickerList == null) {
        break missingId;
      }

      id = R.id.pickerOverlay;
      FrameLayout pickerOverlay = ViewBindings.findChildViewById(rootView, id);
      if (pickerOverlay == null) {
        break missingId;
      }

      // The sleep options are checked in index order, so when several are missing, the
      // lowest-numbered one is the one reported.
      id = R.id.sleepOpt0;
      TextView sleepOpt0 = ViewBindings.findChildViewById(rootView, id);
      if (sleepOpt0 == null) {
        break missingId;
      }

      id = R.id.sleepOpt1;
      TextView sleepOpt1 = ViewBindings.findChildViewById(rootView, id);
      if (sleepOpt1 == null) {
        break missingId;
      }

      id = R.id.sleepOpt2;
      TextView sleepOpt2 = ViewBindings.findChildViewById(rootView, id);
      if (sleepOpt2 == null) {
        break missingId;
      }

      id = R.id.sleepOpt3;
      TextView sleepOpt3 = ViewBindings.findChildViewById(rootView, id);
      if (sleepOpt3 == null) {
        break missingId;
      }

      id = R.id.sleepOpt4;
      TextView sleepOpt4 = ViewBindings.findChildViewById(rootView, id);
      if (sleepOpt4 == null) {
        break missingId;
      }

      id = R.id.sleepOpt5;
      TextView sleepOpt5 = ViewBindings.findChildViewById(rootView, id);
      if (sleepOpt5 == null) {
        break missingId;
      }

      id = R.id.sleepTimerPickerOverlay;
      FrameLayout sleepTimerPickerOverlay = ViewBindings.findChildViewById(rootView, id);
      if (sleepTimerPickerOverlay == null) {
        break missingId;
      }

      id = R.id.tvboxCatArrowLeft;
      TextView tvboxCatArrowLeft = ViewBindings.findChildViewById(rootView, id);
      if (tvboxCatArrowLeft == null) {
        break missingId;
      }

      id = R.id.tvboxCatArrowRight;
      TextView tvboxCatArrowRight = ViewBindings.findChildViewById(rootView, id);
      if (tvboxCatArrowRight == null) {
        break missingId;
      }

      id = R.id.tvboxCatCount;
      TextView tvboxCatCount = ViewBindings.findChildViewById(rootView, id);
      if (tvboxCatCount == null) {
        break missingId;
      }

      id = R.id.tvboxCatHint;
      // The target type is View, so any found element is accepted. This lookup can fail only
      // through a null result, never through a cast.
      View tvboxCatHint = ViewBindings.findChildViewById(rootView, id);
      if (tvboxCatHint == null) {
        break missingId;
      }

      id = R.id.tvboxCatLabel;
      TextView tvboxCatLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvboxCatLabel == null) {
        break missingId;
      }

      id = R.id.tvboxCatRow;
      LinearLayout tvboxCatRow = ViewBindings.findChildViewById(rootView, id);
      if (tvboxCatRow == null) {
        break missingId;
      }

      id = R.id.tvboxClockDate;
      TextView tvboxClockDate = ViewBindings.findChildViewById(rootView, id);
      if (tvboxClockDate == null) {
        break missingId;
      }

      id = R.id.tvboxClockPanel;
      LinearLayout tvboxClockPanel = ViewBindings.findChildViewById(rootView, id);
      if (tvboxClockPanel == null) {
        break missingId;
      }

      id = R.id.tvboxDatePanel;
      LinearLayout tvboxDatePanel = ViewBindings.findChildViewById(rootView, id);
      if (tvboxDatePanel == null) {
        break missingId;
      }

      id = R.id.tvboxDateText;
      TextView tvboxDateText = ViewBindings.findChildViewById(rootView, id);
      if (tvboxDateText == null) {
        break missingId;
      }

      id = R.id.tvboxDiscoverBanner;
      FrameLayout tvboxDiscoverBanner = ViewBindings.findChildViewById(rootView, id);
      if (tvboxDiscoverBanner == null) {
        break missingId;
      }

      id = R.id.tvboxDiscoverIcon;
      TextView tvboxDiscoverIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvboxDiscoverIcon == null) {
        break missingId;
      }

      id = R.id.tvboxDiscoverSub;
      TextView tvboxDiscoverSub = ViewBindings.findChildViewById(rootView, id);
      if (tvboxDiscoverSub == null) {
        break missingId;
      }

      id = R.id.tvboxDiscoverTitle;
      TextView tvboxDiscoverTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvboxDiscoverTitle == null) {
        break missingId;
      }

      id = R.id.tvboxEmptyState;
      TextView tvboxEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (tvboxEmptyState == null) {
        break missingId;
      }

      id = R.id.tvboxEpgResultsCount;
      TextView tvboxEpgResultsCount = ViewBindings.findChildViewById(rootView, id);
      if (tvboxEpgResultsCount == null) {
        break missingId;
      }

      id = R.id.tvboxEpgResultsList;
      RecyclerView tvboxEpgResultsList = ViewBindings.findChildViewById(rootView, id);
      if (tvboxEpgResultsList == null) {
        break missingId;
      }

      id = R.id.tvboxEpgResultsOverlay;
      LinearLayout tvboxEpgResultsOverlay = ViewBindings.findChildViewById(rootView, id);
      if (tvboxEpgResultsOverlay == null) {
        break missingId;
      }

      id = R.id.tvboxGuideBrandLogo;
      ImageView tvboxGuideBrandLogo = ViewBindings.findChildViewById(rootView, id);
      if (tvboxGuideBrandLogo == null) {
        break missingId;
      }

      id = R.id.tvboxGuideCategories;
      RecyclerView tvboxGuideCategories = ViewBindings.findChildViewById(rootView, id);
      if (tvboxGuideCategories == null) {
        break missingId;
      }

      id = R.id.tvboxGuideChLogoInline;
      ImageView tvboxGuideChLogoInline = ViewBindings.findChildViewById(rootView, id);
      if (tvboxGuideChLogoInline == null) {
        break missingId;
      }

      // Lookups follow the ASCII order of the names, where uppercase sorts before lowercase. That
      // is why tvboxGuideChLogoInline and tvboxGuideChName come before tvboxGuideChannels. The
      // order matters only for which id is reported when several are missing. A new lookup can go
      // anywhere in the block, provided its argument takes the matching position in the
      // constructor call.
      id = R.id.tvboxGuideChName;
      TextView tvboxGuideChName = ViewBindings.findChildViewById(rootView, id);
      if (tvboxGuideChName == null) {
        break missingId;
      }

      id = R.id.tvboxGuideChannels;
      RecyclerView tvboxGuideChannels = ViewBindings.findChildViewById(rootView, id);
      if (tvboxGuideChannels == null) {
        break missingId;
      }

      id = R.id.tvboxGuideClock;
      TextView tvboxGuideClock = ViewBindings.findChildViewById(rootView, id);
      if (tvboxGuideClock == null) {
        break missingId;
      }

      id = R.id.tvboxGuideInfoScrim;
      View tvboxGuideInfoScrim = ViewBindings.findChildViewById(rootView, id);
      if (tvboxGuideInfoScrim == null) {
        break missingId;
      }

      id = R.id.tvboxGuideLiveInfoPanel;
      FrameLayout tvboxGuideLiveInfoPanel = ViewBindings.findChildViewById(rootView, id);
      if (tvboxGuideLiveInfoPanel == null) {
        break missingId;
      }

      id = R.id.tvboxGuideLoading;
      ProgressBar tvboxGuideLoading = ViewBindings.findChildViewById(rootView, id);
      if (tvboxGuideLoading == null) {
        break missingId;
      }

      id = R.id.tvboxGuidePip;
      // Fails with ClassCastException if the element with this id is any other video surface
      // class, for example a plain SurfaceView.
      PlayerView tvboxGuidePip = ViewBindings.findChildViewById(rootView, id);
      if (tvboxGuidePip == null) {
        break missingId;
      }

      id = R.id.tvboxGuidePipBrand;
      TextView tvboxGuidePipBrand = ViewBindings.findChildViewById(rootView, id);
      if (tvboxGuidePipBrand == null) {
        break missingId;
      }

      id = R.id.tvboxGuidePipNowPlaying;
      TextView tvboxGuidePipNowPlaying = ViewBindings.findChildViewById(rootView, id);
      if (tvboxGuidePipNowPlaying == null) {
        break missingId;
      }

      id = R.id.tvboxGuidePipWrap;
      FrameLayout tvboxGuidePipWrap = ViewBindings.findChildViewById(rootView, id);
      if (tvboxGuidePipWrap == null) {
        break missingId;
      }

      id = R.id.tvboxGuideProgramBackdrop;
      ImageView tvboxGuideProgramBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (tvboxGuideProgramBackdrop == null) {
        break missingId;
      }

      id = R.id.tvboxGuideProgramBackdropFill;
      ImageView tvboxGuideProgramBackdropFill = ViewBindings.findChildViewById(rootView, id);
      if (tvboxGuideProgramBackdropFill == null) {
        break missingId;
      }

      id = R.id.tvboxGuideProgramCast;
      TextView tvboxGuideProgramCast = ViewBindings.findChildViewById(rootView, id);
      if (tvboxGuideProgramCast == null) {
        break missingId;
      }

      id = R.id.tvboxGuideProgramCredits;
      TextView tvboxGuideProgramCredits = ViewBindings.findChildViewById(rootView, id);
      if (tvboxGuideProgramCredits == null) {
        break missingId;
      }

      id = R.id.tvboxGuideProgramDesc;
      TextView tvboxGuideProgramDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvboxGuideProgramDesc == null) {
        break missingId;
      }

      id = R.id.tvboxGuideProgramFeather;
      View tvboxGuideProgramFeather = ViewBindings.findChildViewById(rootView, id);
      if (tvboxGuideProgramFeather == null) {
        break missingId;
      }

      id = R.id.tvboxGuideProgramGrid;
      RecyclerView tvboxGuideProgramGrid = ViewBindings.findChildViewById(rootView, id);
      if (tvboxGuideProgramGrid == null) {
        break missingId;
      }

      id = R.id.tvboxGuideProgramPoster;
      ImageView tvboxGuideProgramPoster = ViewBindings.findChildViewById(rootView, id);
      if (tvboxGuideProgramPoster == null) {
        break missingId;
      }

      id = R.id.tvboxGuideProgramTime;
      TextView tvboxGuideProgramTime = ViewBindings.findChildViewById(rootView, id);
      if (tvboxGuideProgramTime == null) {
        break missingId;
      }

      id = R.id.tvboxGuideProgramTitle;
      TextView tvboxGuideProgramTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvboxGuideProgramTitle == null) {
        break missingId;
      }

      id = R.id.tvboxGuideRoot;
      // Found beneath rootView like every other id, so the root element itself must not be the
      // only view carrying tvboxGuideRoot.
      LinearLayout tvboxGuideRoot = ViewBindings.findChildViewById(rootView, id);
      if (tvboxGuideRoot == null) {
        break missingId;
      }

      id = R.id.tvboxGuideTimeRow;
      LinearLayout tvboxGuideTimeRow = ViewBindings.findChildViewById(rootView, id);
      if (tvboxGuideTimeRow == null) {
        break missingId;
      }

      id = R.id.tvboxInfoCategory;
      TextView tvboxInfoCategory = ViewBindings.findChildViewById(rootView, id);
      if (tvboxInfoCategory == null) {
        break missingId;
      }

      id = R.id.tvboxInfoChannelLogo;
      ImageView tvboxInfoChannelLogo = ViewBindings.findChildViewById(rootView, id);
      if (tvboxInfoChannelLogo == null) {
        break missingId;
      }

      id = R.id.tvboxInfoEpgProgress;
      ProgressBar tvboxInfoEpgProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvboxInfoEpgProgress == null) {
        break missingId;
      }

      id = R.id.tvboxInfoTicker;
      TextView tvboxInfoTicker = ViewBindings.findChildViewById(rootView, id);
      if (tvboxInfoTicker == null) {
        break missingId;
      }

      id = R.id.tvboxInfoUpNext;
      TextView tvboxInfoUpNext = ViewBindings.findChildViewById(rootView, id);
      if (tvboxInfoUpNext == null) {
        break missingId;
      }

      id = R.id.tvboxLiveContent;
      LinearLayout tvboxLiveContent = ViewBindings.findChildViewById(rootView, id);
      if (tvboxLiveContent == null) {
        break missingId;
      }

      id = R.id.tvboxMiniMenuRoot;
      FrameLayout tvboxMiniMenuRoot = ViewBindings.findChildViewById(rootView, id);
      if (tvboxMiniMenuRoot == null) {
        break missingId;
      }

      id = R.id.tvboxNavAppStore;
      TextView tvboxNavAppStore = ViewBindings.findChildViewById(rootView, id);
      if (tvboxNavAppStore == null) {
        break missingId;
      }

      id = R.id.tvboxNavDvr;
      TextView tvboxNavDvr = ViewBindings.findChildViewById(rootView, id);
      if (tvboxNavDvr == null) {
        break missingId;
      }

      id = R.id.tvboxNavLeftSpacer;
      View tvboxNavLeftSpacer = ViewBindings.findChildViewById(rootView, id);
      if (tvboxNavLeftSpacer == null) {
        break missingId;
      }

      id = R.id.tvboxNavNotif;
      TextView tvboxNavNotif = ViewBindings.findChildViewById(rootView, id);
      if (tvboxNavNotif == null) {
        break missingId;
      }

      id = R.id.tvboxNavOnDemand;
      TextView tvboxNavOnDemand = ViewBindings.findChildViewById(rootView, id);
      if (tvboxNavOnDemand == null) {
        break missingId;
      }

      id = R.id.tvboxNavProfileAvatar;
      ImageView tvboxNavProfileAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvboxNavProfileAvatar == null) {
        break missingId;
      }

      id = R.id.tvboxNavSettings;
      TextView tvboxNavSettings = ViewBindings.findChildViewById(rootView, id);
      if (tvboxNavSettings == null) {
        break missingId;
      }

      id = R.id.tvboxNavSwapPip;
      TextView tvboxNavSwapPip = ViewBindings.findChildViewById(rootView, id);
      if (tvboxNavSwapPip == null) {
        break missingId;
      }

      id = R.id.tvboxNavWatchParty;
      TextView tvboxNavWatchParty = ViewBindings.findChildViewById(rootView, id);
      if (tvboxNavWatchParty == null) {
        break missingId;
      }

      id = R.id.tvboxOnDemandLayout;
      LinearLayout tvboxOnDemandLayout = ViewBindings.findChildViewById(rootView, id);
      if (tvboxOnDemandLayout == null) {
        break missingId;
      }

      id = R.id.tvboxOnDemandSidebar;
      LinearLayout tvboxOnDemandSidebar = ViewBindings.findChildViewById(rootView, id);
      if (tvboxOnDemandSidebar == null) {
        break missingId;
      }

      id = R.id.tvboxOnDemandSidebarScroll;
      ScrollView tvboxOnDemandSidebarScroll = ViewBindings.findChildViewById(rootView, id);
      if (tvboxOnDemandSidebarScroll == null) {
        break missingId;
      }

      id = R.id.tvboxPipDivider;
      View tvboxPipDivider = ViewBindings.findChildViewById(rootView, id);
      if (tvboxPipDivider == null) {
        break missingId;
      }

      id = R.id.tvboxProviderTabPrimary;
      TextView tvboxProviderTabPrimary = ViewBindings.findChildViewById(rootView, id);
      if (tvboxProviderTabPrimary == null) {
        break missingId;
      }

      id = R.id.tvboxProviderTabSecondary;
      TextView tvboxProviderTabSecondary = ViewBindings.findChildViewById(rootView, id);
      if (tvboxProviderTabSecondary == null) {
        break missingId;
      }

      id = R.id.tvboxProviderTabs;
      LinearLayout tvboxProviderTabs = ViewBindings.findChildViewById(rootView, id);
      if (tvboxProviderTabs == null) {
        break missingId;
      }

      id = R.id.tvboxSidebarClassics;
      TextView tvboxSidebarClassics = ViewBindings.findChildViewById(rootView, id);
      if (tvboxSidebarClassics == null) {
        break missingId;
      }

      id = R.id.tvboxSidebarFavs;
      TextView tvboxSidebarFavs = ViewBindings.findChildViewById(rootView, id);
      if (tvboxSidebarFavs == null) {
        break missingId;
      }

      id = R.id.tvboxSidebarLocal;
      TextView tvboxSidebarLocal = ViewBindings.findChildViewById(rootView, id);
      if (tvboxSidebarLocal == null) {
        break missingId;
      }

      id = R.id.tvboxSidebarMovies;
      TextView tvboxSidebarMovies = ViewBindings.findChildViewById(rootView, id);
      if (tvboxSidebarMovies == null) {
        break missingId;
      }

      id = R.id.tvboxSidebarSeries;
      TextView tvboxSidebarSeries = ViewBindings.findChildViewById(rootView, id);
      if (tvboxSidebarSeries == null) {
        break missingId;
      }

      id = R.id.tvboxSidebarSports;
      TextView tvboxSidebarSports = ViewBindings.findChildViewById(rootView, id);
      if (tvboxSidebarSports == null) {
        break missingId;
      }

      id = R.id.tvboxSidebarTrailerMode;
      TextView tvboxSidebarTrailerMode = ViewBindings.findChildViewById(rootView, id);
      if (tvboxSidebarTrailerMode == null) {
        break missingId;
      }

      id = R.id.tvboxSidebarWatchLater;
      TextView tvboxSidebarWatchLater = ViewBindings.findChildViewById(rootView, id);
      if (tvboxSidebarWatchLater == null) {
        break missingId;
      }

      id = R.id.tvboxSubStatus;
      TextView tvboxSubStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvboxSubStatus == null) {
        break missingId;
      }

      id = R.id.tvboxTimeHeader;
      // The custom class is checked at this assignment. A mismatch escapes bind as
      // ClassCastException, not as the missing-view NullPointerException built after the block.
      GuideTimeHeaderView tvboxTimeHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvboxTimeHeader == null) {
        break missingId;
      }

      id = R.id.tvboxTopBar;
      LinearLayout tvboxTopBar = ViewBindings.findChildViewById(rootView, id);
      if (tvboxTopBar == null) {
        break missingId;
      }

      id = R.id.tvboxVodArtScrim;
      View tvboxVodArtScrim = ViewBindings.findChildViewById(rootView, id);
      if (tvboxVodArtScrim == null) {
        break missingId;
      }

      id = R.id.tvboxVodBackdropFill;
      ImageView tvboxVodBackdropFill = ViewBindings.findChildViewById(rootView, id);
      if (tvboxVodBackdropFill == null) {
        break missingId;
      }

      id = R.id.tvboxVodCast;
      TextView tvboxVodCast = ViewBindings.findChildViewById(rootView, id);
      if (tvboxVodCast == null) {
        break missingId;
      }

      id = R.id.tvboxVodCover;
      ImageView tvboxVodCover = ViewBindings.findChildViewById(rootView, id);
      if (tvboxVodCover == null) {
        break missingId;
      }

      id = R.id.tvboxVodCredits;
      TextView tvboxVodCredits = ViewBindings.findChildViewById(rootView, id);
      if (tvboxVodCredits == null) {
        break missingId;
      }

      id = R.id.tvboxVodInfoPanel;
      FrameLayout tvboxVodInfoPanel = ViewBindings.findChildViewById(rootView, id);
      if (tvboxVodInfoPanel == null) {
        break missingId;
      }

      id = R.id.tvboxVodLoading;
      LinearLayout tvboxVodLoading = ViewBindings.findChildViewById(rootView, id);
      if (tvboxVodLoading == null) {
        break missingId;
      }

      id = R.id.tvboxVodLoadingText;
      TextView tvboxVodLoadingText = ViewBindings.findChildViewById(rootView, id);
      if (tvboxVodLoadingText == null) {
        break missingId;
      }

      id = R.id.tvboxVodMeta;
      TextView tvboxVodMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvboxVodMeta == null) {
        break missingId;
      }

      id = R.id.tvboxVodNowPlaying;
      TextView tvboxVodNowPlaying = ViewBindings.findChildViewById(rootView, id);
      if (tvboxVodNowPlaying == null) {
        break missingId;
      }

      id = R.id.tvboxVodNpCredits;
      TextView tvboxVodNpCredits = ViewBindings.findChildViewById(rootView, id);
      if (tvboxVodNpCredits == null) {
        break missingId;
      }

      id = R.id.tvboxVodPlot;
      TextView tvboxVodPlot = ViewBindings.findChildViewById(rootView, id);
      if (tvboxVodPlot == null) {
        break missingId;
      }

      id = R.id.tvboxVodProviderTabPrimary;
      TextView tvboxVodProviderTabPrimary = ViewBindings.findChildViewById(rootView, id);
      if (tvboxVodProviderTabPrimary == null) {
        break missingId;
      }

      id = R.id.tvboxVodProviderTabSecondary;
      TextView tvboxVodProviderTabSecondary = ViewBindings.findChildViewById(rootView, id);
      if (tvboxVodProviderTabSecondary == null) {
        break missingId;
      }

      id = R.id.tvboxVodProviderTabs;
      LinearLayout tvboxVodProviderTabs = ViewBindings.findChildViewById(rootView, id);
      if (tvboxVodProviderTabs == null) {
        break missingId;
      }

      id = R.id.tvboxVodSearch;
      EditText tvboxVodSearch = ViewBindings.findChildViewById(rootView, id);
      if (tvboxVodSearch == null) {
        break missingId;
      }

      id = R.id.tvboxVodShelf;
      RecyclerView tvboxVodShelf = ViewBindings.findChildViewById(rootView, id);
      if (tvboxVodShelf == null) {
        break missingId;
      }

      id = R.id.tvboxVodTitle;
      TextView tvboxVodTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvboxVodTitle == null) {
        break missingId;
      }

      id = R.id.tvboxVodTmdbBadge;
      TextView tvboxVodTmdbBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvboxVodTmdbBadge == null) {
        break missingId;
      }

      id = R.id.tvboxVodUpNext;
      TextView tvboxVodUpNext = ViewBindings.findChildViewById(rootView, id);
      if (tvboxVodUpNext == null) {
        break missingId;
      }

      id = R.id.tvboxWeatherAlertBadge;
      TextView tvboxWeatherAlertBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvboxWeatherAlertBadge == null) {
        break missingId;
      }

      id = R.id.tvboxWeatherAnim;
      // As with tvboxTimeHeader, a class mismatch here escapes bind as ClassCastException instead
      // of being reported as a missing id.
      WeatherAnimationView tvboxWeatherAnim = ViewBindings.findChildViewById(rootView, id);
      if (tvboxWeatherAnim == null) {
        break missingId;
      }

      id = R.id.tvboxWeatherBrand;
      TextView tvboxWeatherBrand = ViewBindings.findChildViewById(rootView, id);
      if (tvboxWeatherBrand == null) {
        break missingId;
      }

      id = R.id.tvboxWeatherCity;
      TextView tvboxWeatherCity = ViewBindings.findChildViewById(rootView, id);
      if (tvboxWeatherCity == null) {
        break missingId;
      }

      id = R.id.tvboxWeatherFocus;
      View tvboxWeatherFocus = ViewBindings.findChildViewById(rootView, id);
      if (tvboxWeatherFocus == null) {
        break missingId;
      }

      id = R.id.tvboxWeatherLine;
      TextView tvboxWeatherLine = ViewBindings.findChildViewById(rootView, id);
      if (tvboxWeatherLine == null) {
        break missingId;
      }

      id = R.id.tvboxWeatherPanel;
      FrameLayout tvboxWeatherPanel = ViewBindings.findChildViewById(rootView, id);
      if (tvboxWeatherPanel == null) {
        break missingId;
      }

      id = R.id.tvboxWeatherPlaceholder;
      TextView tvboxWeatherPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (tvboxWeatherPlaceholder == null) {
        break missingId;
      }

      id = R.id.vodContextMenuOverlay;
      FrameLayout vodContextMenuOverlay = ViewBindings.findChildViewById(rootView, id);
      if (vodContextMenuOverlay == null) {
        break missingId;
      }

      id = R.id.vodCtxClassics;
      TextView vodCtxClassics = ViewBindings.findChildViewById(rootView, id);
      if (vodCtxClassics == null) {
        break missingId;
      }

      id = R.id.vodCtxFavorite;
      TextView vodCtxFavorite = ViewBindings.findChildViewById(rootView, id);
      if (vodCtxFavorite == null) {
        break missingId;
      }

      id = R.id.vodCtxShare;
      TextView vodCtxShare = ViewBindings.findChildViewById(rootView, id);
      if (vodCtxShare == null) {
        break missingId;
      }

      id = R.id.vodCtxTitle;
      TextView vodCtxTitle = ViewBindings.findChildViewById(rootView, id);
      if (vodCtxTitle == null) {
        break missingId;
      }

      id = R.id.vodCtxWatchLater;
      // This is the last check. Reaching the return below means every id was found with a
      // compatible class.
      TextView vodCtxWatchLater = ViewBindings.findChildViewById(rootView, id);
      if (vodCtxWatchLater == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only here, after all lookups. A layout with both a missing
      // id and a wrong root class therefore reports the missing id first. The arguments must stay
      // in the constructor's parameter order.
      return new FragmentTvboxGuideBinding((FrameLayout) rootView, epgCtxFavorite, epgCtxOverlay,
          epgCtxTitle, epgCtxTune, liveChCtxFavorite, liveChCtxHide, liveChCtxLock,
          liveChCtxOverlay, liveChCtxRecord, liveChCtxReminder, liveChCtxTitle, miniMenuBtnDvr,
          miniMenuBtnNotifications, miniMenuBtnOnDemand, miniMenuBtnProfile, miniMenuBtnSaved,
          miniMenuBtnSearch, miniMenuBtnSettings, miniMenuBtnWatchParty, miniMenuButtons,
          miniMenuProfileAvatar, miniMenuProfileLabel, miniMenuSearchDrawer, miniMenuSearchEmpty,
          miniMenuSearchResults, miniMenuSearchView, miniMenuWordmark, pickerChannelName, pickerList,
          pickerOverlay, sleepOpt0, sleepOpt1, sleepOpt2, sleepOpt3, sleepOpt4, sleepOpt5,
          sleepTimerPickerOverlay, tvboxCatArrowLeft, tvboxCatArrowRight, tvboxCatCount,
          tvboxCatHint, tvboxCatLabel, tvboxCatRow, tvboxClockDate, tvboxClockPanel, tvboxDatePanel,
          tvboxDateText, tvboxDiscoverBanner, tvboxDiscoverIcon, tvboxDiscoverSub, tvboxDiscoverTitle,
          tvboxEmptyState, tvboxEpgResultsCount, tvboxEpgResultsList, tvboxEpgResultsOverlay,
          tvboxGuideBrandLogo, tvboxGuideCategories, tvboxGuideChLogoInline, tvboxGuideChName,
          tvboxGuideChannels, tvboxGuideClock, tvboxGuideInfoScrim, tvboxGuideLiveInfoPanel,
          tvboxGuideLoading, tvboxGuidePip, tvboxGuidePipBrand, tvboxGuidePipNowPlaying,
          tvboxGuidePipWrap, tvboxGuideProgramBackdrop, tvboxGuideProgramBackdropFill,
          tvboxGuideProgramCast, tvboxGuideProgramCredits, tvboxGuideProgramDesc,
          tvboxGuideProgramFeather, tvboxGuideProgramGrid, tvboxGuideProgramPoster,
          tvboxGuideProgramTime, tvboxGuideProgramTitle, tvboxGuideRoot, tvboxGuideTimeRow,
          tvboxInfoCategory, tvboxInfoChannelLogo, tvboxInfoEpgProgress, tvboxInfoTicker,
          tvboxInfoUpNext, tvboxLiveContent, tvboxMiniMenuRoot, tvboxNavAppStore, tvboxNavDvr,
          tvboxNavLeftSpacer, tvboxNavNotif, tvboxNavOnDemand, tvboxNavProfileAvatar,
          tvboxNavSettings, tvboxNavSwapPip, tvboxNavWatchParty, tvboxOnDemandLayout,
          tvboxOnDemandSidebar, tvboxOnDemandSidebarScroll, tvboxPipDivider, tvboxProviderTabPrimary,
          tvboxProviderTabSecondary, tvboxProviderTabs, tvboxSidebarClassics, tvboxSidebarFavs,
          tvboxSidebarLocal, tvboxSidebarMovies, tvboxSidebarSeries, tvboxSidebarSports,
          tvboxSidebarTrailerMode, tvboxSidebarWatchLater, tvboxSubStatus, tvboxTimeHeader,
          tvboxTopBar, tvboxVodArtScrim, tvboxVodBackdropFill, tvboxVodCast, tvboxVodCover,
          tvboxVodCredits, tvboxVodInfoPanel, tvboxVodLoading, tvboxVodLoadingText, tvboxVodMeta,
          tvboxVodNowPlaying, tvboxVodNpCredits, tvboxVodPlot, tvboxVodProviderTabPrimary,
          tvboxVodProviderTabSecondary, tvboxVodProviderTabs, tvboxVodSearch, tvboxVodShelf,
          tvboxVodTitle, tvboxVodTmdbBadge, tvboxVodUpNext, tvboxWeatherAlertBadge, tvboxWeatherAnim,
          tvboxWeatherBrand, tvboxWeatherCity, tvboxWeatherFocus, tvboxWeatherLine, tvboxWeatherPanel,
          tvboxWeatherPlaceholder, vodContextMenuOverlay, vodCtxClassics, vodCtxFavorite,
          vodCtxShare, vodCtxTitle, vodCtxWatchLater);
    }
    // Reached only through a break. getResourceName turns the recorded id into a string of the
    // form package:id/entry; for a missing tvboxVodShelf, it ends in id/tvboxVodShelf. The id
    // always comes from R.id, so it names a defined resource.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown, not returned as null, so a caller of bind or inflate can
    // never receive a binding with unset fields. The message holds only the first missing id, as
    // explained at the top of the lookups.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
