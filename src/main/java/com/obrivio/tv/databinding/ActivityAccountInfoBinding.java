/*
 * Binds the views of the account info layout to typed, non-null fields, so an activity can reach
 * each one without doing its own lookups. A caller either inflates the layout through one of the
 * two inflate methods, which pass the new root to bind, or passes an already inflated root
 * straight to bind. bind looks up every required id below the root in a fixed sequence. Only when
 * all of them are present does it call the private constructor, which stores each view once in a
 * final field. If any id is absent, bind turns the first absent one into its resource name and
 * throws a NullPointerException, so a partly filled binding can never exist.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

/**
 * Instances come only from bind, through the private constructor. Every field of a live binding
 * therefore refers to a view found in the same hierarchy, and since the fields are final they are
 * never reassigned after construction.
 */
public final class ActivityAccountInfoBinding implements ViewBinding {
  /**
   * Root of the bound hierarchy, returned by getRoot. bind casts the view it was given to
   * LinearLayout, so a root of any other class fails with ClassCastException, and no binding is
   * built.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Like every public view field here, this is assigned exactly once in the constructor from its
   * lookup in bind. It is non-null because bind refuses to construct the binding when that lookup
   * returns null.
   */
  @NonNull
  public final TextView accountAddFromPhoneBtn;

  @NonNull
  public final TextView accountAddM3uBtn;

  @NonNull
  public final TextView accountAdultFilterBtn;

  /**
   * Views such as this one are held as TextView. If the layout puts a widget under this id whose
   * class is neither TextView nor a subclass of it, the assignment inside bind throws
   * ClassCastException instead of the missing-view exception.
   */
  @NonNull
  public final TextView accountAppBuild;

  @NonNull
  public final TextView accountAppStorePluginBtn;

  @NonNull
  public final TextView accountAppVersion;

  @NonNull
  public final TextView accountAppearanceBtn;

  @NonNull
  public final TextView accountAutoSwitchBtn;

  @NonNull
  public final TextView accountBetaToggleBtn;

  @NonNull
  public final TextView accountCatchupBtn;

  @NonNull
  public final TextView accountCloudDvrBtn;

  @NonNull
  public final TextView accountDemoModeBtn;

  @NonNull
  public final TextView accountDeveloperModeBtn;

  @NonNull
  public final TextView accountDeviceAndroid;

  @NonNull
  public final TextView accountDeviceModel;

  @NonNull
  public final TextView accountDiscoverGenresBtn;

  @NonNull
  public final TextView accountDvrPluginBtn;

  @NonNull
  public final TextView accountDvrPostRollBtn;

  @NonNull
  public final TextView accountDvrShareCodeBtn;

  @NonNull
  public final TextView accountDvrStorageBtn;

  @NonNull
  public final TextView accountEditCredBtn;

  @NonNull
  public final TextView accountEpgEngineToggleBtn;

  @NonNull
  public final TextView accountEpisodeFocusBtn;

  @NonNull
  public final TextView accountFavFilterBtn;

  @NonNull
  public final TextView accountFavoriteTeamsBtn;

  @NonNull
  public final TextView accountFavoriteTeamsHint;

  @NonNull
  public final TextView accountForeignFilterBtn;

  @NonNull
  public final TextView accountGoveePluginBtn;

  @NonNull
  public final TextView accountGuideArtBtn;

  @NonNull
  public final TextView accountGuideModeBtn;

  /**
   * The only ImageView among the fields. bind looks it up with the ImageView type, so changing
   * this widget in the layout to a class that is not an ImageView breaks binding at that lookup.
   */
  @NonNull
  public final ImageView accountHeaderAvatar;

  @NonNull
  public final TextView accountHomeStyleBtn;

  @NonNull
  public final TextView accountHouseholdBtn;

  @NonNull
  public final TextView accountLanDeviceId;

  @NonNull
  public final TextView accountLanSyncToggleBtn;

  @NonNull
  public final TextView accountLaunchOnBootBtn;

  @NonNull
  public final TextView accountLayoutTunerBtn;

  @NonNull
  public final TextView accountLocalZipBtn;

  @NonNull
  public final TextView accountLocalZipHint;

  /**
   * The fields named with Nav and those named with Section are independent lookups. Nothing in
   * this class links a nav view to a section view, so any pairing between them is made by the code
   * that uses the binding.
   */
  @NonNull
  public final TextView accountNavChannels;

  @NonNull
  public final TextView accountNavContent;

  @NonNull
  public final TextView accountNavDevice;

  @NonNull
  public final TextView accountNavDisplay;

  @NonNull
  public final TextView accountNavDvr;

  @NonNull
  public final TextView accountNavGuide;

  @NonNull
  public final TextView accountNavNetwork;

  @NonNull
  public final TextView accountNavPlayback;

  @NonNull
  public final TextView accountNavPlugins;

  @NonNull
  public final TextView accountNavProvider;

  @NonNull
  public final TextView accountNavSubscription;

  @NonNull
  public final TextView accountNavSupport;

  @NonNull
  public final TextView accountNavSyncProfiles;

  @NonNull
  public final TextView accountNavVod;

  @NonNull
  public final TextView accountNavWhatsNew;

  @NonNull
  public final TextView accountNetIp;

  @NonNull
  public final TextView accountNetSignal;

  @NonNull
  public final TextView accountNetType;

  @NonNull
  public final TextView accountParentalPinBtn;

  @NonNull
  public final TextView accountParentalToggleBtn;

  /**
   * Held as TextView, which also accepts an EditText, because EditText extends TextView. Code that
   * needs editing methods must cast it and must know what the layout actually declares.
   */
  @NonNull
  public final TextView accountPassword;

  @NonNull
  public final TextView accountPasswordToggle;

  @NonNull
  public final TextView accountPcmAudioToggleBtn;

  @NonNull
  public final TextView accountPipPositionBtn;

  @NonNull
  public final TextView accountPreviewSizeBtn;

  @NonNull
  public final TextView accountProfilesBtn;

  @NonNull
  public final TextView accountProviderAdvancedBtn;

  /**
   * Held as LinearLayout rather than View, so callers can add or remove child views or change its
   * orientation without a cast. bind checks only that it exists, not what it contains.
   */
  @NonNull
  public final LinearLayout accountProviderAdvancedContainer;

  @NonNull
  public final TextView accountProviderUrl;

  @NonNull
  public final TextView accountRedeemBtn;

  @NonNull
  public final TextView accountRefreshEpgBtn;

  @NonNull
  public final TextView accountRefreshProviderBtn;

  @NonNull
  public final TextView accountRowSizeBtn;

  @NonNull
  public final TextView accountScreenFitBtn;

  /**
   * The section fields are typed ScrollView, so callers can call scroll methods such as scrollTo
   * or fullScroll on them directly. Each section is looked up on its own, and all must exist for
   * bind to succeed.
   */
  @NonNull
  public final ScrollView accountSectionContent;

  @NonNull
  public final ScrollView accountSectionDevice;

  @NonNull
  public final ScrollView accountSectionDisplay;

  @NonNull
  public final ScrollView accountSectionDvr;

  @NonNull
  public final ScrollView accountSectionGuide;

  @NonNull
  public final ScrollView accountSectionNetwork;

  @NonNull
  public final ScrollView accountSectionPlayback;

  @NonNull
  public final ScrollView accountSectionPlugins;

  @NonNull
  public final ScrollView accountSectionProvider;

  @NonNull
  public final ScrollView accountSectionSubscription;

  @NonNull
  public final ScrollView accountSectionSupport;

  @NonNull
  public final TextView accountSendDiagnosticsBtn;

  @NonNull
  public final TextView accountShowAllCategoriesBtn;

  /**
   * Another LinearLayout held for its children. bind neither counts nor clears its contents, so
   * whatever children the layout declares are still there when the binding is returned.
   */
  @NonNull
  public final LinearLayout accountSourcesContainer;

  @NonNull
  public final TextView accountSourcesCountLabel;

  @NonNull
  public final TextView accountStandbyToggleBtn;

  @NonNull
  public final TextView accountSubChannelCount;

  @NonNull
  public final TextView accountSubConnections;

  @NonNull
  public final TextView accountSubExpiry;

  @NonNull
  public final LinearLayout accountSubExtraProvidersContainer;

  @NonNull
  public final TextView accountSubMovieCount;

  @NonNull
  public final TextView accountSubSeriesCount;

  @NonNull
  public final TextView accountSubStatus;

  @NonNull
  public final TextView accountSubStatusLabel;

  /**
   * Typed LinearLayout even though its name calls it a row. Only its presence and its type are
   * checked when binding.
   */
  @NonNull
  public final LinearLayout accountSubTrialRow;

  @NonNull
  public final TextView accountSupportBtn;

  @NonNull
  public final TextView accountTimeshiftBtn;

  @NonNull
  public final TextView accountTmdbPluginBtn;

  @NonNull
  public final TextView accountUpdatesBtn;

  @NonNull
  public final TextView accountUsername;

  @NonNull
  public final TextView accountVodSqlBtn;

  @NonNull
  public final TextView accountVolumeOverlayBtn;

  @NonNull
  public final TextView accountWatchPartyPluginBtn;

  @NonNull
  public final TextView accountWeatherToggleBtn;

  @NonNull
  public final TextView accountWhosWatchingBtn;

  @NonNull
  public final TextView accountZapInvertBtn;

  /**
   * Private, so bind is the only way to get an instance. The parameter order must match the
   * argument order of the call at the end of bind exactly. Because most parameters share the
   * TextView type, swapping two of them still compiles but stores each view in the other's field.
   */
  private ActivityAccountInfoBinding(@NonNull LinearLayout rootView,
      @NonNull TextView accountAddFromPhoneBtn, @NonNull TextView accountAddM3uBtn,
      @NonNull TextView accountAdultFilterBtn, @NonNull TextView accountAppBuild,
      @NonNull TextView accountAppStorePluginBtn, @NonNull TextView accountAppVersion,
      @NonNull TextView accountAppearanceBtn, @NonNull TextView accountAutoSwitchBtn,
      @NonNull TextView accountBetaToggleBtn, @NonNull TextView accountCatchupBtn,
      @NonNull TextView accountCloudDvrBtn, @NonNull TextView accountDemoModeBtn,
      @NonNull TextView accountDeveloperModeBtn, @NonNull TextView accountDeviceAndroid,
      @NonNull TextView accountDeviceModel, @NonNull TextView accountDiscoverGenresBtn,
      @NonNull TextView accountDvrPluginBtn, @NonNull TextView accountDvrPostRollBtn,
      @NonNull TextView accountDvrShareCodeBtn, @NonNull TextView accountDvrStorageBtn,
      @NonNull TextView accountEditCredBtn, @NonNull TextView accountEpgEngineToggleBtn,
      @NonNull TextView accountEpisodeFocusBtn, @NonNull TextView accountFavFilterBtn,
      @NonNull TextView accountFavoriteTeamsBtn, @NonNull TextView accountFavoriteTeamsHint,
      @NonNull TextView accountForeignFilterBtn, @NonNull TextView accountGoveePluginBtn,
      @NonNull TextView accountGuideArtBtn, @NonNull TextView accountGuideModeBtn,
      @NonNull ImageView accountHeaderAvatar, @NonNull TextView accountHomeStyleBtn,
      @NonNull TextView accountHouseholdBtn, @NonNull TextView accountLanDeviceId,
      @NonNull TextView accountLanSyncToggleBtn, @NonNull TextView accountLaunchOnBootBtn,
      @NonNull TextView accountLayoutTunerBtn, @NonNull TextView accountLocalZipBtn,
      @NonNull TextView accountLocalZipHint, @NonNull TextView accountNavChannels,
      @NonNull TextView accountNavContent, @NonNull TextView accountNavDevice,
      @NonNull TextView accountNavDisplay, @NonNull TextView accountNavDvr,
      @NonNull TextView accountNavGuide, @NonNull TextView accountNavNetwork,
      @NonNull TextView accountNavPlayback, @NonNull TextView accountNavPlugins,
      @NonNull TextView accountNavProvider, @NonNull TextView accountNavSubscription,
      @NonNull TextView accountNavSupport, @NonNull TextView accountNavSyncProfiles,
      @NonNull TextView accountNavVod, @NonNull TextView accountNavWhatsNew,
      @NonNull TextView accountNetIp, @NonNull TextView accountNetSignal,
      @NonNull TextView accountNetType, @NonNull TextView accountParentalPinBtn,
      @NonNull TextView accountParentalToggleBtn, @NonNull TextView accountPassword,
      @NonNull TextView accountPasswordToggle, @NonNull TextView accountPcmAudioToggleBtn,
      @NonNull TextView accountPipPositionBtn, @NonNull TextView accountPreviewSizeBtn,
      @NonNull TextView accountProfilesBtn, @NonNull TextView accountProviderAdvancedBtn,
      @NonNull LinearLayout accountProviderAdvancedContainer, @NonNull TextView accountProviderUrl,
      @NonNull TextView accountRedeemBtn, @NonNull TextView accountRefreshEpgBtn,
      @NonNull TextView accountRefreshProviderBtn, @NonNull TextView accountRowSizeBtn,
      @NonNull TextView accountScreenFitBtn, @NonNull ScrollView accountSectionContent,
      @NonNull ScrollView accountSectionDevice, @NonNull ScrollView accountSectionDisplay,
      @NonNull ScrollView accountSectionDvr, @NonNull ScrollView accountSectionGuide,
      @NonNull ScrollView accountSectionNetwork, @NonNull ScrollView accountSectionPlayback,
      @NonNull ScrollView accountSectionPlugins, @NonNull ScrollView accountSectionProvider,
      @NonNull ScrollView accountSectionSubscription, @NonNull ScrollView accountSectionSupport,
      @NonNull TextView accountSendDiagnosticsBtn, @NonNull TextView accountShowAllCategoriesBtn,
      @NonNull LinearLayout accountSourcesContainer, @NonNull TextView accountSourcesCountLabel,
      @NonNull TextView accountStandbyToggleBtn, @NonNull TextView accountSubChannelCount,
      @NonNull TextView accountSubConnections, @NonNull TextView accountSubExpiry,
      @NonNull LinearLayout accountSubExtraProvidersContainer,
      @NonNull TextView accountSubMovieCount, @NonNull TextView accountSubSeriesCount,
      @NonNull TextView accountSubStatus, @NonNull TextView accountSubStatusLabel,
      @NonNull LinearLayout accountSubTrialRow, @NonNull TextView accountSupportBtn,
      @NonNull TextView accountTimeshiftBtn, @NonNull TextView accountTmdbPluginBtn,
      @NonNull TextView accountUpdatesBtn, @NonNull TextView accountUsername,
      @NonNull TextView accountVodSqlBtn, @NonNull TextView accountVolumeOverlayBtn,
      @NonNull TextView accountWatchPartyPluginBtn, @NonNull TextView accountWeatherToggleBtn,
      @NonNull TextView accountWhosWatchingBtn, @NonNull TextView accountZapInvertBtn) {
    // Stores the root that getRoot returns. No argument is checked here, because bind has already
    // rejected every null lookup before it calls this constructor.
    this.rootView = rootView;
    this.accountAddFromPhoneBtn = accountAddFromPhoneBtn;
    this.accountAddM3uBtn = accountAddM3uBtn;
    this.accountAdultFilterBtn = accountAdultFilterBtn;
    this.accountAppBuild = accountAppBuild;
    this.accountAppStorePluginBtn = accountAppStorePluginBtn;
    this.accountAppVersion = accountAppVersion;
    this.accountAppearanceBtn = accountAppearanceBtn;
    this.accountAutoSwitchBtn = accountAutoSwitchBtn;
    this.accountBetaToggleBtn = accountBetaToggleBtn;
    this.accountCatchupBtn = accountCatchupBtn;
    this.accountCloudDvrBtn = accountCloudDvrBtn;
    this.accountDemoModeBtn = accountDemoModeBtn;
    this.accountDeveloperModeBtn = accountDeveloperModeBtn;
    this.accountDeviceAndroid = accountDeviceAndroid;
    this.accountDeviceModel = accountDeviceModel;
    this.accountDiscoverGenresBtn = accountDiscoverGenresBtn;
    this.accountDvrPluginBtn = accountDvrPluginBtn;
    this.accountDvrPostRollBtn = accountDvrPostRollBtn;
    this.accountDvrShareCodeBtn = accountDvrShareCodeBtn;
    this.accountDvrStorageBtn = accountDvrStorageBtn;
    this.accountEditCredBtn = accountEditCredBtn;
    this.accountEpgEngineToggleBtn = accountEpgEngineToggleBtn;
    this.accountEpisodeFocusBtn = accountEpisodeFocusBtn;
    this.accountFavFilterBtn = accountFavFilterBtn;
    this.accountFavoriteTeamsBtn = accountFavoriteTeamsBtn;
    this.accountFavoriteTeamsHint = accountFavoriteTeamsHint;
    this.accountForeignFilterBtn = accountForeignFilterBtn;
    this.accountGoveePluginBtn = accountGoveePluginBtn;
    this.accountGuideArtBtn = accountGuideArtBtn;
    this.accountGuideModeBtn = accountGuideModeBtn;
    this.accountHeaderAvatar = accountHeaderAvatar;
    this.accountHomeStyleBtn = accountHomeStyleBtn;
    this.accountHouseholdBtn = accountHouseholdBtn;
    this.accountLanDeviceId = accountLanDeviceId;
    this.accountLanSyncToggleBtn = accountLanSyncToggleBtn;
    this.accountLaunchOnBootBtn = accountLaunchOnBootBtn;
    this.accountLayoutTunerBtn = accountLayoutTunerBtn;
    this.accountLocalZipBtn = accountLocalZipBtn;
    this.accountLocalZipHint = accountLocalZipHint;
    this.accountNavChannels = accountNavChannels;
    this.accountNavContent = accountNavContent;
    this.accountNavDevice = accountNavDevice;
    this.accountNavDisplay = accountNavDisplay;
    this.accountNavDvr = accountNavDvr;
    this.accountNavGuide = accountNavGuide;
    this.accountNavNetwork = accountNavNetwork;
    this.accountNavPlayback = accountNavPlayback;
    this.accountNavPlugins = accountNavPlugins;
    this.accountNavProvider = accountNavProvider;
    this.accountNavSubscription = accountNavSubscription;
    this.accountNavSupport = accountNavSupport;
    this.accountNavSyncProfiles = accountNavSyncProfiles;
    this.accountNavVod = accountNavVod;
    this.accountNavWhatsNew = accountNavWhatsNew;
    this.accountNetIp = accountNetIp;
    this.accountNetSignal = accountNetSignal;
    this.accountNetType = accountNetType;
    this.accountParentalPinBtn = accountParentalPinBtn;
    this.accountParentalToggleBtn = accountParentalToggleBtn;
    this.accountPassword = accountPassword;
    this.accountPasswordToggle = accountPasswordToggle;
    this.accountPcmAudioToggleBtn = accountPcmAudioToggleBtn;
    this.accountPipPositionBtn = accountPipPositionBtn;
    this.accountPreviewSizeBtn = accountPreviewSizeBtn;
    this.accountProfilesBtn = accountProfilesBtn;
    this.accountProviderAdvancedBtn = accountProviderAdvancedBtn;
    this.accountProviderAdvancedContainer = accountProviderAdvancedContainer;
    this.accountProviderUrl = accountProviderUrl;
    this.accountRedeemBtn = accountRedeemBtn;
    this.accountRefreshEpgBtn = accountRefreshEpgBtn;
    this.accountRefreshProviderBtn = accountRefreshProviderBtn;
    this.accountRowSizeBtn = accountRowSizeBtn;
    this.accountScreenFitBtn = accountScreenFitBtn;
    this.accountSectionContent = accountSectionContent;
    this.accountSectionDevice = accountSectionDevice;
    this.accountSectionDisplay = accountSectionDisplay;
    this.accountSectionDvr = accountSectionDvr;
    this.accountSectionGuide = accountSectionGuide;
    this.accountSectionNetwork = accountSectionNetwork;
    this.accountSectionPlayback = accountSectionPlayback;
    this.accountSectionPlugins = accountSectionPlugins;
    this.accountSectionProvider = accountSectionProvider;
    this.accountSectionSubscription = accountSectionSubscription;
    this.accountSectionSupport = accountSectionSupport;
    this.accountSendDiagnosticsBtn = accountSendDiagnosticsBtn;
    this.accountShowAllCategoriesBtn = accountShowAllCategoriesBtn;
    this.accountSourcesContainer = accountSourcesContainer;
    this.accountSourcesCountLabel = accountSourcesCountLabel;
    this.accountStandbyToggleBtn = accountStandbyToggleBtn;
    this.accountSubChannelCount = accountSubChannelCount;
    this.accountSubConnections = accountSubConnections;
    this.accountSubExpiry = accountSubExpiry;
    this.accountSubExtraProvidersContainer = accountSubExtraProvidersContainer;
    this.accountSubMovieCount = accountSubMovieCount;
    this.accountSubSeriesCount = accountSubSeriesCount;
    this.accountSubStatus = accountSubStatus;
    this.accountSubStatusLabel = accountSubStatusLabel;
    this.accountSubTrialRow = accountSubTrialRow;
    this.accountSupportBtn = accountSupportBtn;
    this.accountTimeshiftBtn = accountTimeshiftBtn;
    this.accountTmdbPluginBtn = accountTmdbPluginBtn;
    this.accountUpdatesBtn = accountUpdatesBtn;
    this.accountUsername = accountUsername;
    this.accountVodSqlBtn = accountVodSqlBtn;
    this.accountVolumeOverlayBtn = accountVolumeOverlayBtn;
    this.accountWatchPartyPluginBtn = accountWatchPartyPluginBtn;
    this.accountWeatherToggleBtn = accountWeatherToggleBtn;
    this.accountWhosWatchingBtn = accountWhosWatchingBtn;
    this.accountZapInvertBtn = accountZapInvertBtn;
  }

  /**
   * Narrows the ViewBinding return type from View to LinearLayout, so callers can use
   * layout-specific methods on the root without casting.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same root object on every call; nothing is inflated or looked up again here.
    return rootView;
  }

  /**
   * Convenience form that inflates with no parent and no attachment. The returned root has no
   * parent, so the caller must place it somewhere, for example by passing getRoot to
   * setContentView.
   */
  @NonNull
  public static ActivityAccountInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no parent to build layout parameters from. The root's
    // width and height attributes from the layout file are therefore not turned into LayoutParams
    // until the root is added to a container.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout and optionally attaches it. When attachToParent is true, parent must be
   * non-null, because addView is called on it directly.
   */
  @NonNull
  public static ActivityAccountInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot set to false even when attaching is requested. The parent is then
    // used only to generate layout parameters for the root, and the inflater returns the root
    // itself rather than the parent.
    View root = inflater.inflate(R.layout.activity_account_info, parent, false);
    if (attachToParent) {
      // Attaching here, after inflation, keeps the returned View as the layout root, which bind
      // needs for its LinearLayout cast. Letting the inflater attach would have returned the
      // parent instead.
      parent.addView(root);
    }
    // Delegates to bind, so a layout missing any required id fails with the same exception whether
    // it was inflated here or elsewhere.
    return bind(root);
  }

  /**
   * Works on a root that is already inflated. It neither inflates nor attaches anything, and it
   * throws rather than returning null when the hierarchy is incomplete.
   */
  @NonNull
  public static ActivityAccountInfoBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by resource name.
    int id;
    // Labeled block used as the single exit for every failed lookup. A break leaves the block,
    // skips the return, and falls through to the exception, with id still holding the id that was
    // just tried.
    missingId: {
      // The lookups run in a fixed sequence and stop at the first absence, so when two ids are
      // missing only the one checked earlier is reported. For example, with both accountAppBuild
      // and accountUsername absent, the message names accountAppBuild.
      id = R.id.accountAddFromPhoneBtn;
      // findChildViewById searches the children of rootView and their descendants, not rootView
      // itself. An id placed on the root view alone would therefore not be found by any of these
      // lookups.
      TextView accountAddFromPhoneBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountAddFromPhoneBtn == null) {
        break missingId;
      }

      id = R.id.accountAddM3uBtn;
      // A root that is not a ViewGroup has no children to search, so the very first lookup already
      // returns null. That failure is reported before the LinearLayout cast further down is ever
      // reached.
      TextView accountAddM3uBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountAddM3uBtn == null) {
        break missingId;
      }

      id = R.id.accountAdultFilterBtn;
      // Each result lives only in a local variable until the constructor runs. A failure part way
      // through leaves nothing behind, because no binding object exists yet to hold partial state.
      TextView accountAdultFilterBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountAdultFilterBtn == null) {
        break missingId;
      }

      id = R.id.accountAppBuild;
      TextView accountAppBuild = ViewBindings.findChildViewById(rootView, id);
      if (accountAppBuild == null) {
        break missingId;
      }

      id = R.id.accountAppStorePluginBtn;
      TextView accountAppStorePluginBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountAppStorePluginBtn == null) {
        break missingId;
      }

      id = R.id.accountAppVersion;
      TextView accountAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (accountAppVersion == null) {
        break missingId;
      }

      id = R.id.accountAppearanceBtn;
      TextView accountAppearanceBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountAppearanceBtn == null) {
        break missingId;
      }

      id = R.id.accountAutoSwitchBtn;
      // Each null check must follow its own lookup before id is overwritten by the next
      // assignment. Reordering these steps would make the exception name a different view from the
      // one that was actually missing.
      TextView accountAutoSwitchBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountAutoSwitchBtn == null) {
        break missingId;
      }

      id = R.id.accountBetaToggleBtn;
      TextView accountBetaToggleBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountBetaToggleBtn == null) {
        break missingId;
      }

      id = R.id.accountCatchupBtn;
      TextView accountCatchupBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountCatchupBtn == null) {
        break missingId;
      }

      id = R.id.accountCloudDvrBtn;
      TextView accountCloudDvrBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountCloudDvrBtn == null) {
        break missingId;
      }

      id = R.id.accountDemoModeBtn;
      TextView accountDemoModeBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountDemoModeBtn == null) {
        break missingId;
      }

      id = R.id.accountDeveloperModeBtn;
      TextView accountDeveloperModeBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountDeveloperModeBtn == null) {
        break missingId;
      }

      id = R.id.accountDeviceAndroid;
      // If the same id appears in more than one descendant, the search returns the match under the
      // earliest child in child order. Only that view is bound; the others stay reachable only
      // through the hierarchy.
      TextView accountDeviceAndroid = ViewBindings.findChildViewById(rootView, id);
      if (accountDeviceAndroid == null) {
        break missingId;
      }

      id = R.id.accountDeviceModel;
      TextView accountDeviceModel = ViewBindings.findChildViewById(rootView, id);
      if (accountDeviceModel == null) {
        break missingId;
      }

      id = R.id.accountDiscoverGenresBtn;
      TextView accountDiscoverGenresBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountDiscoverGenresBtn == null) {
        break missingId;
      }

      id = R.id.accountDvrPluginBtn;
      TextView accountDvrPluginBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountDvrPluginBtn == null) {
        break missingId;
      }

      id = R.id.accountDvrPostRollBtn;
      TextView accountDvrPostRollBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountDvrPostRollBtn == null) {
        break missingId;
      }

      id = R.id.accountDvrShareCodeBtn;
      TextView accountDvrShareCodeBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountDvrShareCodeBtn == null) {
        break missingId;
      }

      id = R.id.accountDvrStorageBtn;
      TextView accountDvrStorageBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountDvrStorageBtn == null) {
        break missingId;
      }

      id = R.id.accountEditCredBtn;
      TextView accountEditCredBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountEditCredBtn == null) {
        break missingId;
      }

      id = R.id.accountEpgEngineToggleBtn;
      // The lookup's return type is inferred from the local variable, with a cast inserted at the
      // assignment. A widget of the wrong class therefore fails here with ClassCastException
      // rather than being treated as missing.
      TextView accountEpgEngineToggleBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountEpgEngineToggleBtn == null) {
        break missingId;
      }

      id = R.id.accountEpisodeFocusBtn;
      TextView accountEpisodeFocusBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountEpisodeFocusBtn == null) {
        break missingId;
      }

      id = R.id.accountFavFilterBtn;
      TextView accountFavFilterBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountFavFilterBtn == null) {
        break missingId;
      }

      id = R.id.accountFavoriteTeamsBtn;
      TextView accountFavoriteTeamsBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountFavoriteTeamsBtn == null) {
        break missingId;
      }

      id = R.id.accountFavoriteTeamsHint;
      TextView accountFavoriteTeamsHint = ViewBindings.findChildViewById(rootView, id);
      if (accountFavoriteTeamsHint == null) {
        break missingId;
      }

      id = R.id.accountForeignFilterBtn;
      TextView accountForeignFilterBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountForeignFilterBtn == null) {
        break missingId;
      }

      id = R.id.accountGoveePluginBtn;
      TextView accountGoveePluginBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountGoveePluginBtn == null) {
        break missingId;
      }

      id = R.id.accountGuideArtBtn;
      TextView accountGuideArtBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountGuideArtBtn == null) {
        break missingId;
      }

      id = R.id.accountGuideModeBtn;
      TextView accountGuideModeBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountGuideModeBtn == null) {
        break missingId;
      }

      id = R.id.accountHeaderAvatar;
      // The lookup is typed ImageView. A layout that swaps this widget for a TextView, or for any
      // other class that is not an ImageView, throws ClassCastException at this line.
      ImageView accountHeaderAvatar = ViewBindings.findChildViewById(rootView, id);
      if (accountHeaderAvatar == null) {
        break missingId;
      }

      id = R.id.accountHomeStyleBtn;
      TextView accountHomeStyleBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountHomeStyleBtn == null) {
        break missingId;
      }

      id = R.id.accountHouseholdBtn;
      TextView accountHouseholdBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountHouseholdBtn == null) {
        break missingId;
      }

      id = R.id.accountLanDeviceId;
      TextView accountLanDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (accountLanDeviceId == null) {
        break missingId;
      }

      id = R.id.accountLanSyncToggleBtn;
      TextView accountLanSyncToggleBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountLanSyncToggleBtn == null) {
        break missingId;
      }

      id = R.id.accountLaunchOnBootBtn;
      TextView accountLaunchOnBootBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountLaunchOnBootBtn == null) {
        break missingId;
      }

      id = R.id.accountLayoutTunerBtn;
      TextView accountLayoutTunerBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountLayoutTunerBtn == null) {
        break missingId;
      }

      id = R.id.accountLocalZipBtn;
      TextView accountLocalZipBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountLocalZipBtn == null) {
        break missingId;
      }

      id = R.id.accountLocalZipHint;
      TextView accountLocalZipHint = ViewBindings.findChildViewById(rootView, id);
      if (accountLocalZipHint == null) {
        break missingId;
      }

      id = R.id.accountNavChannels;
      // Every Nav view is required. A layout resource variant picked for another configuration
      // that leaves out one of these ids cannot be bound by this class and fails at the omitted
      // view's lookup.
      TextView accountNavChannels = ViewBindings.findChildViewById(rootView, id);
      if (accountNavChannels == null) {
        break missingId;
      }

      id = R.id.accountNavContent;
      TextView accountNavContent = ViewBindings.findChildViewById(rootView, id);
      if (accountNavContent == null) {
        break missingId;
      }

      id = R.id.accountNavDevice;
      TextView accountNavDevice = ViewBindings.findChildViewById(rootView, id);
      if (accountNavDevice == null) {
        break missingId;
      }

      id = R.id.accountNavDisplay;
      TextView accountNavDisplay = ViewBindings.findChildViewById(rootView, id);
      if (accountNavDisplay == null) {
        break missingId;
      }

      id = R.id.accountNavDvr;
      TextView accountNavDvr = ViewBindings.findChildViewById(rootView, id);
      if (accountNavDvr == null) {
        break missingId;
      }

      id = R.id.accountNavGuide;
      TextView accountNavGuide = ViewBindings.findChildViewById(rootView, id);
      if (accountNavGuide == null) {
        break missingId;
      }

      id = R.id.accountNavNetwork;
      TextView accountNavNetwork = ViewBindings.findChildViewById(rootView, id);
      if (accountNavNetwork == null) {
        break missingId;
      }

      id = R.id.accountNavPlayback;
      TextView accountNavPlayback = ViewBindings.findChildViewById(rootView, id);
      if (accountNavPlayback == null) {
        break missingId;
      }

      id = R.id.accountNavPlugins;
      TextView accountNavPlugins = ViewBindings.findChildViewById(rootView, id);
      if (accountNavPlugins == null) {
        break missingId;
      }

      id = R.id.accountNavProvider;
      TextView accountNavProvider = ViewBindings.findChildViewById(rootView, id);
      if (accountNavProvider == null) {
        break missingId;
      }

      id = R.id.accountNavSubscription;
      TextView accountNavSubscription = ViewBindings.findChildViewById(rootView, id);
      if (accountNavSubscription == null) {
        break missingId;
      }

      id = R.id.accountNavSupport;
      TextView accountNavSupport = ViewBindings.findChildViewById(rootView, id);
      if (accountNavSupport == null) {
        break missingId;
      }

      id = R.id.accountNavSyncProfiles;
      TextView accountNavSyncProfiles = ViewBindings.findChildViewById(rootView, id);
      if (accountNavSyncProfiles == null) {
        break missingId;
      }

      id = R.id.accountNavVod;
      TextView accountNavVod = ViewBindings.findChildViewById(rootView, id);
      if (accountNavVod == null) {
        break missingId;
      }

      id = R.id.accountNavWhatsNew;
      TextView accountNavWhatsNew = ViewBindings.findChildViewById(rootView, id);
      if (accountNavWhatsNew == null) {
        break missingId;
      }

      id = R.id.accountNetIp;
      TextView accountNetIp = ViewBindings.findChildViewById(rootView, id);
      if (accountNetIp == null) {
        break missingId;
      }

      id = R.id.accountNetSignal;
      TextView accountNetSignal = ViewBindings.findChildViewById(rootView, id);
      if (accountNetSignal == null) {
        break missingId;
      }

      id = R.id.accountNetType;
      TextView accountNetType = ViewBindings.findChildViewById(rootView, id);
      if (accountNetType == null) {
        break missingId;
      }

      id = R.id.accountParentalPinBtn;
      TextView accountParentalPinBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountParentalPinBtn == null) {
        break missingId;
      }

      id = R.id.accountParentalToggleBtn;
      TextView accountParentalToggleBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountParentalToggleBtn == null) {
        break missingId;
      }

      id = R.id.accountPassword;
      // The declared type is TextView, so an EditText in the layout passes this lookup unchanged.
      // Only a widget outside the TextView hierarchy makes it fail.
      TextView accountPassword = ViewBindings.findChildViewById(rootView, id);
      if (accountPassword == null) {
        break missingId;
      }

      id = R.id.accountPasswordToggle;
      TextView accountPasswordToggle = ViewBindings.findChildViewById(rootView, id);
      if (accountPasswordToggle == null) {
        break missingId;
      }

      id = R.id.accountPcmAudioToggleBtn;
      TextView accountPcmAudioToggleBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountPcmAudioToggleBtn == null) {
        break missingId;
      }

      id = R.id.accountPipPositionBtn;
      TextView accountPipPositionBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountPipPositionBtn == null) {
        break missingId;
      }

      id = R.id.accountPreviewSizeBtn;
      TextView accountPreviewSizeBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountPreviewSizeBtn == null) {
        break missingId;
      }

      id = R.id.accountProfilesBtn;
      TextView accountProfilesBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountProfilesBtn == null) {
        break missingId;
      }

      id = R.id.accountProviderAdvancedBtn;
      TextView accountProviderAdvancedBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountProviderAdvancedBtn == null) {
        break missingId;
      }

      id = R.id.accountProviderAdvancedContainer;
      // Typed LinearLayout. A container of another ViewGroup class under this id, such as a
      // FrameLayout, throws ClassCastException here even though a view with the id exists.
      LinearLayout accountProviderAdvancedContainer = ViewBindings.findChildViewById(rootView, id);
      if (accountProviderAdvancedContainer == null) {
        break missingId;
      }

      id = R.id.accountProviderUrl;
      TextView accountProviderUrl = ViewBindings.findChildViewById(rootView, id);
      if (accountProviderUrl == null) {
        break missingId;
      }

      id = R.id.accountRedeemBtn;
      TextView accountRedeemBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountRedeemBtn == null) {
        break missingId;
      }

      id = R.id.accountRefreshEpgBtn;
      TextView accountRefreshEpgBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountRefreshEpgBtn == null) {
        break missingId;
      }

      id = R.id.accountRefreshProviderBtn;
      TextView accountRefreshProviderBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountRefreshProviderBtn == null) {
        break missingId;
      }

      id = R.id.accountRowSizeBtn;
      TextView accountRowSizeBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountRowSizeBtn == null) {
        break missingId;
      }

      id = R.id.accountScreenFitBtn;
      TextView accountScreenFitBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountScreenFitBtn == null) {
        break missingId;
      }

      id = R.id.accountSectionContent;
      // The section lookups require ScrollView or a subclass of it. A horizontal scroll container
      // is a different class and would fail this assignment.
      ScrollView accountSectionContent = ViewBindings.findChildViewById(rootView, id);
      if (accountSectionContent == null) {
        break missingId;
      }

      id = R.id.accountSectionDevice;
      ScrollView accountSectionDevice = ViewBindings.findChildViewById(rootView, id);
      if (accountSectionDevice == null) {
        break missingId;
      }

      id = R.id.accountSectionDisplay;
      ScrollView accountSectionDisplay = ViewBindings.findChildViewById(rootView, id);
      if (accountSectionDisplay == null) {
        break missingId;
      }

      id = R.id.accountSectionDvr;
      ScrollView accountSectionDvr = ViewBindings.findChildViewById(rootView, id);
      if (accountSectionDvr == null) {
        break missingId;
      }

      id = R.id.accountSectionGuide;
      ScrollView accountSectionGuide = ViewBindings.findChildViewById(rootView, id);
      if (accountSectionGuide == null) {
        break missingId;
      }

      id = R.id.accountSectionNetwork;
      ScrollView accountSectionNetwork = ViewBindings.findChildViewById(rootView, id);
      if (accountSectionNetwork == null) {
        break missingId;
      }

      id = R.id.accountSectionPlayback;
      ScrollView accountSectionPlayback = ViewBindings.findChildViewById(rootView, id);
      if (accountSectionPlayback == null) {
        break missingId;
      }

      id = R.id.accountSectionPlugins;
      ScrollView accountSectionPlugins = ViewBindings.findChildViewById(rootView, id);
      if (accountSectionPlugins == null) {
        break missingId;
      }

      id = R.id.accountSectionProvider;
      ScrollView accountSectionProvider = ViewBindings.findChildViewById(rootView, id);
      if (accountSectionProvider == null) {
        break missingId;
      }

      id = R.id.accountSectionSubscription;
      ScrollView accountSectionSubscription = ViewBindings.findChildViewById(rootView, id);
      if (accountSectionSubscription == null) {
        break missingId;
      }

      id = R.id.accountSectionSupport;
      ScrollView accountSectionSupport = ViewBindings.findChildViewById(rootView, id);
      if (accountSectionSupport == null) {
        break missingId;
      }

      id = R.id.accountSendDiagnosticsBtn;
      TextView accountSendDiagnosticsBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountSendDiagnosticsBtn == null) {
        break missingId;
      }

      id = R.id.accountShowAllCategoriesBtn;
      TextView accountShowAllCategoriesBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountShowAllCategoriesBtn == null) {
        break missingId;
      }

      id = R.id.accountSourcesContainer;
      // Found like any other view. Children added to this container later by other code do not
      // affect a binding that already exists, because the binding keeps only the container
      // reference.
      LinearLayout accountSourcesContainer = ViewBindings.findChildViewById(rootView, id);
      if (accountSourcesContainer == null) {
        break missingId;
      }

      id = R.id.accountSourcesCountLabel;
      TextView accountSourcesCountLabel = ViewBindings.findChildViewById(rootView, id);
      if (accountSourcesCountLabel == null) {
        break missingId;
      }

      id = R.id.accountStandbyToggleBtn;
      TextView accountStandbyToggleBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountStandbyToggleBtn == null) {
        break missingId;
      }

      id = R.id.accountSubChannelCount;
      TextView accountSubChannelCount = ViewBindings.findChildViewById(rootView, id);
      if (accountSubChannelCount == null) {
        break missingId;
      }

      id = R.id.accountSubConnections;
      TextView accountSubConnections = ViewBindings.findChildViewById(rootView, id);
      if (accountSubConnections == null) {
        break missingId;
      }

      id = R.id.accountSubExpiry;
      TextView accountSubExpiry = ViewBindings.findChildViewById(rootView, id);
      if (accountSubExpiry == null) {
        break missingId;
      }

      id = R.id.accountSubExtraProvidersContainer;
      // Required like the rest. A layout that inflates without this container still fails the
      // whole bind, even if no other view is missing.
      LinearLayout accountSubExtraProvidersContainer = ViewBindings.findChildViewById(rootView, id);
      if (accountSubExtraProvidersContainer == null) {
        break missingId;
      }

      id = R.id.accountSubMovieCount;
      TextView accountSubMovieCount = ViewBindings.findChildViewById(rootView, id);
      if (accountSubMovieCount == null) {
        break missingId;
      }

      id = R.id.accountSubSeriesCount;
      TextView accountSubSeriesCount = ViewBindings.findChildViewById(rootView, id);
      if (accountSubSeriesCount == null) {
        break missingId;
      }

      id = R.id.accountSubStatus;
      TextView accountSubStatus = ViewBindings.findChildViewById(rootView, id);
      if (accountSubStatus == null) {
        break missingId;
      }

      id = R.id.accountSubStatusLabel;
      TextView accountSubStatusLabel = ViewBindings.findChildViewById(rootView, id);
      if (accountSubStatusLabel == null) {
        break missingId;
      }

      id = R.id.accountSubTrialRow;
      // The last LinearLayout lookup. Its type check works the same way as those for the other
      // containers.
      LinearLayout accountSubTrialRow = ViewBindings.findChildViewById(rootView, id);
      if (accountSubTrialRow == null) {
        break missingId;
      }

      id = R.id.accountSupportBtn;
      TextView accountSupportBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountSupportBtn == null) {
        break missingId;
      }

      id = R.id.accountTimeshiftBtn;
      TextView accountTimeshiftBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountTimeshiftBtn == null) {
        break missingId;
      }

      id = R.id.accountTmdbPluginBtn;
      TextView accountTmdbPluginBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountTmdbPluginBtn == null) {
        break missingId;
      }

      id = R.id.accountUpdatesBtn;
      TextView accountUpdatesBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountUpdatesBtn == null) {
        break missingId;
      }

      id = R.id.accountUsername;
      TextView accountUsername = ViewBindings.findChildViewById(rootView, id);
      if (accountUsername == null) {
        break missingId;
      }

      id = R.id.accountVodSqlBtn;
      TextView accountVodSqlBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountVodSqlBtn == null) {
        break missingId;
      }

      id = R.id.accountVolumeOverlayBtn;
      TextView accountVolumeOverlayBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountVolumeOverlayBtn == null) {
        break missingId;
      }

      id = R.id.accountWatchPartyPluginBtn;
      TextView accountWatchPartyPluginBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountWatchPartyPluginBtn == null) {
        break missingId;
      }

      id = R.id.accountWeatherToggleBtn;
      TextView accountWeatherToggleBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountWeatherToggleBtn == null) {
        break missingId;
      }

      id = R.id.accountWhosWatchingBtn;
      TextView accountWhosWatchingBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountWhosWatchingBtn == null) {
        break missingId;
      }

      id = R.id.accountZapInvertBtn;
      // The final lookup. Reaching the return below means every lookup above produced a non-null
      // view of the declared type.
      TextView accountZapInvertBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountZapInvertBtn == null) {
        break missingId;
      }

      // The root is cast only after all lookups succeed. A ViewGroup root of another class that
      // contains every id therefore fails here with ClassCastException, not with the missing-view
      // message.
      return new ActivityAccountInfoBinding((LinearLayout) rootView, accountAddFromPhoneBtn,
          accountAddM3uBtn, accountAdultFilterBtn, accountAppBuild, accountAppStorePluginBtn,
          accountAppVersion, accountAppearanceBtn, accountAutoSwitchBtn, accountBetaToggleBtn,
          accountCatchupBtn, accountCloudDvrBtn, accountDemoModeBtn, accountDeveloperModeBtn,
          accountDeviceAndroid, accountDeviceModel, accountDiscoverGenresBtn, accountDvrPluginBtn,
          accountDvrPostRollBtn, accountDvrShareCodeBtn, accountDvrStorageBtn, accountEditCredBtn,
          accountEpgEngineToggleBtn, accountEpisodeFocusBtn, accountFavFilterBtn,
          accountFavoriteTeamsBtn, accountFavoriteTeamsHint, accountForeignFilterBtn,
          accountGoveePluginBtn, accountGuideArtBtn, accountGuideModeBtn, accountHeaderAvatar,
          accountHomeStyleBtn, accountHouseholdBtn, accountLanDeviceId, accountLanSyncToggleBtn,
          accountLaunchOnBootBtn, accountLayoutTunerBtn, accountLocalZipBtn, accountLocalZipHint,
          accountNavChannels, accountNavContent, accountNavDevice, accountNavDisplay, accountNavDvr,
          accountNavGuide, accountNavNetwork, accountNavPlayback, accountNavPlugins,
          accountNavProvider, accountNavSubscription, accountNavSupport, accountNavSyncProfiles,
          accountNavVod, accountNavWhatsNew, accountNetIp, accountNetSignal, accountNetType,
          accountParentalPinBtn, accountParentalToggleBtn, accountPassword, accountPasswordToggle,
          accountPcmAudioToggleBtn, accountPipPositionBtn, accountPreviewSizeBtn, accountProfilesBtn,
          accountProviderAdvancedBtn, accountProviderAdvancedContainer, accountProviderUrl,
          accountRedeemBtn, accountRefreshEpgBtn, accountRefreshProviderBtn, accountRowSizeBtn,
          accountScreenFitBtn, accountSectionContent, accountSectionDevice, accountSectionDisplay,
          accountSectionDvr, accountSectionGuide, accountSectionNetwork, accountSectionPlayback,
          accountSectionPlugins, accountSectionProvider, accountSectionSubscription,
          accountSectionSupport, accountSendDiagnosticsBtn, accountShowAllCategoriesBtn,
          accountSourcesContainer, accountSourcesCountLabel, accountStandbyToggleBtn,
          accountSubChannelCount, accountSubConnections, accountSubExpiry,
          accountSubExtraProvidersContainer, accountSubMovieCount, accountSubSeriesCount,
          accountSubStatus, accountSubStatusLabel, accountSubTrialRow, accountSupportBtn,
          accountTimeshiftBtn, accountTmdbPluginBtn, accountUpdatesBtn, accountUsername,
          accountVodSqlBtn, accountVolumeOverlayBtn, accountWatchPartyPluginBtn,
          accountWeatherToggleBtn, accountWhosWatchingBtn, accountZapInvertBtn);
    }
    // Reached only through a break out of the labeled block. getResourceName turns the numeric id
    // into its package:type/entry form, so the message names the view instead of showing a bare
    // number. It throws Resources.NotFoundException for an id it cannot resolve.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked, so neither bind nor inflate declares it. When inflate was asked
    // to attach, the root has already been added to the parent before bind throws, and it stays
    // attached.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
