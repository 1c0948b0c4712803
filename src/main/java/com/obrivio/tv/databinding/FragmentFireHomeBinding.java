/*
 * Keeps typed references to the views of the fragment_fire_home layout so callers can use them
 * without repeated id lookups or casts. Both inflate overloads build the view tree from that
 * layout and pass its root to bind. bind looks up each required id under the root, uses the root
 * itself as fireRoot, and hands all the views to the private constructor. If any lookup returns
 * null, bind throws instead of returning, so a binding that bind returns has every field filled.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

/**
 * Implementing ViewBinding lets code that knows only that interface call getRoot without knowing
 * this layout's fields.
 */
public final class FragmentFireHomeBinding implements ViewBinding {
  /**
   * Private and reached through getRoot; bind passes this same object again as fireRoot, so the
   * two refer to one view.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public field below is assigned once in the constructor from a value that bind has already
   * checked for null, so on a binding returned by bind none of them is null.
   */
  @NonNull
  public final TextView fireBrandBottom;

  @NonNull
  public final RecyclerView fireBrowseCategories;

  @NonNull
  public final TextView fireBrowseEmpty;

  @NonNull
  public final TextView fireBrowseHeader;

  @NonNull
  public final TextView fireBrowseModeMovies;

  @NonNull
  public final TextView fireBrowseModeTv;

  @NonNull
  public final FrameLayout fireBrowseOverlay;

  @NonNull
  public final RecyclerView fireBrowseResults;

  @NonNull
  public final TextView fireBrowseScope;

  @NonNull
  public final EditText fireBrowseSearchInput;

  /**
   * Typed as plain View rather than a widget class, so the cast inside bind accepts whatever view
   * class the layout uses for this id.
   */
  @NonNull
  public final View fireFadeOverlay;

  @NonNull
  public final TextView fireFocusQaOverlay;

  @NonNull
  public final LinearLayout fireHomeContent;

  @NonNull
  public final LinearLayout fireLeftRail;

  @NonNull
  public final FrameLayout fireLiveContainer;

  @NonNull
  public final TextView fireLoadingLabel;

  @NonNull
  public final FrameLayout fireLoadingOverlay;

  @NonNull
  public final ProgressBar fireLoadingSpinner;

  @NonNull
  public final FrameLayout fireMainSurface;

  @NonNull
  public final ImageView fireNavBrowse;

  @NonNull
  public final ImageView fireNavHome;

  @NonNull
  public final ImageView fireNavLive;

  @NonNull
  public final ImageView fireNavMovies;

  @NonNull
  public final ImageView fireNavSearch;

  @NonNull
  public final ImageView fireNavSettings;

  @NonNull
  public final ImageView fireNavTv;

  @NonNull
  public final ImageView fireProfileAvatar;

  @NonNull
  public final TextView fireProviderStatus;

  /**
   * Not found by id like the other fields: bind assigns the root view itself here, so this is the
   * same object getRoot returns.
   */
  @NonNull
  public final FrameLayout fireRoot;

  @NonNull
  public final RecyclerView fireRowsRecycler;

  @NonNull
  public final RecyclerView fireSearchCategories;

  @NonNull
  public final TextView fireSearchEmpty;

  @NonNull
  public final TextView fireSearchHeader;

  @NonNull
  public final EditText fireSearchInput;

  @NonNull
  public final RecyclerView fireSearchKeyboard;

  @NonNull
  public final TextView fireSearchModeMovies;

  @NonNull
  public final TextView fireSearchModeTv;

  @NonNull
  public final FrameLayout fireSearchOverlay;

  @NonNull
  public final RecyclerView fireSearchResults;

  @NonNull
  public final TextView fireSearchScope;

  /**
   * Only bind calls this. Arguments are matched by position, and many neighbouring parameters
   * share a type, so swapping two TextView or RecyclerView arguments in bind's call would still
   * compile but would wire the wrong views to the fields.
   */
  private FragmentFireHomeBinding(@NonNull FrameLayout rootView, @NonNull TextView fireBrandBottom,
      @NonNull RecyclerView fireBrowseCategories, @NonNull TextView fireBrowseEmpty,
      @NonNull TextView fireBrowseHeader, @NonNull TextView fireBrowseModeMovies,
      @NonNull TextView fireBrowseModeTv, @NonNull FrameLayout fireBrowseOverlay,
      @NonNull RecyclerView fireBrowseResults, @NonNull TextView fireBrowseScope,
      @NonNull EditText fireBrowseSearchInput, @NonNull View fireFadeOverlay,
      @NonNull TextView fireFocusQaOverlay, @NonNull LinearLayout fireHomeContent,
      @NonNull LinearLayout fireLeftRail, @NonNull FrameLayout fireLiveContainer,
      @NonNull TextView fireLoadingLabel, @NonNull FrameLayout fireLoadingOverlay,
      @NonNull ProgressBar fireLoadingSpinner, @NonNull FrameLayout fireMainSurface,
      @NonNull ImageView fireNavBrowse, @NonNull ImageView fireNavHome,
      @NonNull ImageView fireNavLive, @NonNull ImageView fireNavMovies,
      @NonNull ImageView fireNavSearch, @NonNull ImageView fireNavSettings,
      @NonNull ImageView fireNavTv, @NonNull ImageView fireProfileAvatar,
      @NonNull TextView fireProviderStatus, @NonNull FrameLayout fireRoot,
      @NonNull RecyclerView fireRowsRecycler, @NonNull RecyclerView fireSearchCategories,
      @NonNull TextView fireSearchEmpty, @NonNull TextView fireSearchHeader,
      @NonNull EditText fireSearchInput, @NonNull RecyclerView fireSearchKeyboard,
      @NonNull TextView fireSearchModeMovies, @NonNull TextView fireSearchModeTv,
      @NonNull FrameLayout fireSearchOverlay, @NonNull RecyclerView fireSearchResults,
      @NonNull TextView fireSearchScope) {
    // Stores the references as they are; the constructor makes no checks because bind has done
    // them.
    this.rootView = rootView;
    this.fireBrandBottom = fireBrandBottom;
    this.fireBrowseCategories = fireBrowseCategories;
    this.fireBrowseEmpty = fireBrowseEmpty;
    this.fireBrowseHeader = fireBrowseHeader;
    this.fireBrowseModeMovies = fireBrowseModeMovies;
    this.fireBrowseModeTv = fireBrowseModeTv;
    this.fireBrowseOverlay = fireBrowseOverlay;
    this.fireBrowseResults = fireBrowseResults;
    this.fireBrowseScope = fireBrowseScope;
    this.fireBrowseSearchInput = fireBrowseSearchInput;
    this.fireFadeOverlay = fireFadeOverlay;
    this.fireFocusQaOverlay = fireFocusQaOverlay;
    this.fireHomeContent = fireHomeContent;
    this.fireLeftRail = fireLeftRail;
    this.fireLiveContainer = fireLiveContainer;
    this.fireLoadingLabel = fireLoadingLabel;
    this.fireLoadingOverlay = fireLoadingOverlay;
    this.fireLoadingSpinner = fireLoadingSpinner;
    this.fireMainSurface = fireMainSurface;
    this.fireNavBrowse = fireNavBrowse;
    this.fireNavHome = fireNavHome;
    this.fireNavLive = fireNavLive;
    this.fireNavMovies = fireNavMovies;
    this.fireNavSearch = fireNavSearch;
    this.fireNavSettings = fireNavSettings;
    this.fireNavTv = fireNavTv;
    this.fireProfileAvatar = fireProfileAvatar;
    this.fireProviderStatus = fireProviderStatus;
    this.fireRoot = fireRoot;
    this.fireRowsRecycler = fireRowsRecycler;
    this.fireSearchCategories = fireSearchCategories;
    this.fireSearchEmpty = fireSearchEmpty;
    this.fireSearchHeader = fireSearchHeader;
    this.fireSearchInput = fireSearchInput;
    this.fireSearchKeyboard = fireSearchKeyboard;
    this.fireSearchModeMovies = fireSearchModeMovies;
    this.fireSearchModeTv = fireSearchModeTv;
    this.fireSearchOverlay = fireSearchOverlay;
    this.fireSearchResults = fireSearchResults;
    this.fireSearchScope = fireSearchScope;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFireHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root element's layout attributes are not resolved against
    // any container, and the tree is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFireHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here and attaches by hand below. With true, LayoutInflater would return
    // the parent rather than the layout's own root, and bind would then search and cast the wrong
    // view. A non-null parent is still used to build the root's layout params.
    View root = inflater.inflate(R.layout.fragment_fire_home, parent, false);
    // Adding after inflation gives the same result as letting the inflater attach, while keeping
    // root pointing at the layout's top view for bind.
    if (attachToParent) {
      parent.addView(root);
    }
    // Whichever way the tree was built, bind does every lookup, so both overloads fail the same
    // way if the layout lacks a required id.
    return bind(root);
  }

  @NonNull
  public static FragmentFireHomeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labelled block is left by a break only when a lookup finds nothing. Success returns from
    // inside the block, so reaching the code after it always means failure, with id naming the
    // lookup that failed. Lookups run in the written order, so if two views are absent only the
    // first of them is reported.
    missingId: {
      // id is overwritten before every lookup so that, after a break, it still holds the id that
      // was not found.
      id = R.id.fireBrandBottom;
      // findChildViewById is generic, so its result is cast to the declared type. A view of
      // another class under this id throws ClassCastException rather than taking the missing-id
      // path.
      TextView fireBrandBottom = ViewBindings.findChildViewById(rootView, id);
      if (fireBrandBottom == null) {
        break missingId;
      }

      id = R.id.fireBrowseCategories;
      RecyclerView fireBrowseCategories = ViewBindings.findChildViewById(rootView, id);
      if (fireBrowseCategories == null) {
        break missingId;
      }

      id = R.id.fireBrowseEmpty;
      TextView fireBrowseEmpty = ViewBindings.findChildViewById(rootView, id);
      if (fireBrowseEmpty == null) {
        break missingId;
      }

      id = R.id.fireBrowseHeader;
      TextView fireBrowseHeader = ViewBindings.findChildViewById(rootView, id);
      if (fireBrowseHeader == null) {
        break missingId;
      }

      id = R.id.fireBrowseModeMovies;
      TextView fireBrowseModeMovies = ViewBindings.findChildViewById(rootView, id);
      if (fireBrowseModeMovies == null) {
        break missingId;
      }

      id = R.id.fireBrowseModeTv;
      TextView fireBrowseModeTv = ViewBindings.findChildViewById(rootView, id);
      if (fireBrowseModeTv == null) {
        break missingId;
      }

      id = R.id.fireBrowseOverlay;
      FrameLayout fireBrowseOverlay = ViewBindings.findChildViewById(rootView, id);
      if (fireBrowseOverlay == null) {
        break missingId;
      }

      id = R.id.fireBrowseResults;
      RecyclerView fireBrowseResults = ViewBindings.findChildViewById(rootView, id);
      if (fireBrowseResults == null) {
        break missingId;
      }

      id = R.id.fireBrowseScope;
      TextView fireBrowseScope = ViewBindings.findChildViewById(rootView, id);
      if (fireBrowseScope == null) {
        break missingId;
      }

      id = R.id.fireBrowseSearchInput;
      EditText fireBrowseSearchInput = ViewBindings.findChildViewById(rootView, id);
      if (fireBrowseSearchInput == null) {
        break missingId;
      }

      id = R.id.fireFadeOverlay;
      // Assigned to View, so this lookup cannot fail by type, only by absence.
      View fireFadeOverlay = ViewBindings.findChildViewById(rootView, id);
      if (fireFadeOverlay == null) {
        break missingId;
      }

      id = R.id.fireFocusQaOverlay;
      TextView fireFocusQaOverlay = ViewBindings.findChildViewById(rootView, id);
      if (fireFocusQaOverlay == null) {
        break missingId;
      }

      id = R.id.fireHomeContent;
      LinearLayout fireHomeContent = ViewBindings.findChildViewById(rootView, id);
      if (fireHomeContent == null) {
        break missingId;
      }

      id = R.id.fireLeftRail;
      LinearLayout fireLeftRail = ViewBindings.findChildViewById(rootView, id);
      if (fireLeftRail == null) {
        break missingId;
      }

      id = R.id.fireLiveContainer;
      FrameLayout fireLiveContainer = ViewBindings.findChildViewById(rootView, id);
      if (fireLiveContainer == null) {
        break missingId;
      }

      id = R.id.fireLoadingLabel;
      TextView fireLoadingLabel = ViewBindings.findChildViewById(rootView, id);
      if (fireLoadingLabel == null) {
        break missingId;
      }

      id = R.id.fireLoadingOverlay;
      FrameLayout fireLoadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (fireLoadingOverlay == null) {
        break missingId;
      }

      id = R.id.fireLoadingSpinner;
      // Declared as ProgressBar, so any view under this id must be a ProgressBar or a subclass of
      // it.
      ProgressBar fireLoadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (fireLoadingSpinner == null) {
        break missingId;
      }

      id = R.id.fireMainSurface;
      FrameLayout fireMainSurface = ViewBindings.findChildViewById(rootView, id);
      if (fireMainSurface == null) {
        break missingId;
      }

      id = R.id.fireNavBrowse;
      ImageView fireNavBrowse = ViewBindings.findChildViewById(rootView, id);
      if (fireNavBrowse == null) {
        break missingId;
      }

      id = R.id.fireNavHome;
      ImageView fireNavHome = ViewBindings.findChildViewById(rootView, id);
      if (fireNavHome == null) {
        break missingId;
      }

      id = R.id.fireNavLive;
      ImageView fireNavLive = ViewBindings.findChildViewById(rootView, id);
      if (fireNavLive == null) {
        break missingId;
      }

      id = R.id.fireNavMovies;
      ImageView fireNavMovies = ViewBindings.findChildViewById(rootView, id);
      if (fireNavMovies == null) {
        break missingId;
      }

      id = R.id.fireNavSearch;
      ImageView fireNavSearch = ViewBindings.findChildViewById(rootView, id);
      if (fireNavSearch == null) {
        break missingId;
      }

      id = R.id.fireNavSettings;
      ImageView fireNavSettings = ViewBindings.findChildViewById(rootView, id);
      if (fireNavSettings == null) {
        break missingId;
      }

      id = R.id.fireNavTv;
      ImageView fireNavTv = ViewBindings.findChildViewById(rootView, id);
      if (fireNavTv == null) {
        break missingId;
      }

      id = R.id.fireProfileAvatar;
      ImageView fireProfileAvatar = ViewBindings.findChildViewById(rootView, id);
      if (fireProfileAvatar == null) {
        break missingId;
      }

      id = R.id.fireProviderStatus;
      TextView fireProviderStatus = ViewBindings.findChildViewById(rootView, id);
      if (fireProviderStatus == null) {
        break missingId;
      }

      // No lookup or null check here, because rootView is itself the view. The cast throws
      // ClassCastException if the root is not a FrameLayout, but only after all the lookups above
      // it have succeeded.
      FrameLayout fireRoot = (FrameLayout) rootView;

      id = R.id.fireRowsRecycler;
      // Lookups continue after the root cast. A missing fireRowsRecycler is therefore reported
      // only when the root is a FrameLayout; otherwise the cast above fails first.
      RecyclerView fireRowsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (fireRowsRecycler == null) {
        break missingId;
      }

      id = R.id.fireSearchCategories;
      RecyclerView fireSearchCategories = ViewBindings.findChildViewById(rootView, id);
      if (fireSearchCategories == null) {
        break missingId;
      }

      id = R.id.fireSearchEmpty;
      TextView fireSearchEmpty = ViewBindings.findChildViewById(rootView, id);
      if (fireSearchEmpty == null) {
        break missingId;
      }

      id = R.id.fireSearchHeader;
      TextView fireSearchHeader = ViewBindings.findChildViewById(rootView, id);
      if (fireSearchHeader == null) {
        break missingId;
      }

      id = R.id.fireSearchInput;
      // Typed as EditText, like fireBrowseSearchInput, so the two search fields can be read and
      // edited directly through the binding.
      EditText fireSearchInput = ViewBindings.findChildViewById(rootView, id);
      if (fireSearchInput == null) {
        break missingId;
      }

      id = R.id.fireSearchKeyboard;
      RecyclerView fireSearchKeyboard = ViewBindings.findChildViewById(rootView, id);
      if (fireSearchKeyboard == null) {
        break missingId;
      }

      id = R.id.fireSearchModeMovies;
      TextView fireSearchModeMovies = ViewBindings.findChildViewById(rootView, id);
      if (fireSearchModeMovies == null) {
        break missingId;
      }

      id = R.id.fireSearchModeTv;
      TextView fireSearchModeTv = ViewBindings.findChildViewById(rootView, id);
      if (fireSearchModeTv == null) {
        break missingId;
      }

      id = R.id.fireSearchOverlay;
      FrameLayout fireSearchOverlay = ViewBindings.findChildViewById(rootView, id);
      if (fireSearchOverlay == null) {
        break missingId;
      }

      id = R.id.fireSearchResults;
      RecyclerView fireSearchResults = ViewBindings.findChildViewById(rootView, id);
      if (fireSearchResults == null) {
        break missingId;
      }

      id = R.id.fireSearchScope;
      TextView fireSearchScope = ViewBindings.findChildViewById(rootView, id);
      if (fireSearchScope == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as fireRoot, so getRoot() and fireRoot
      // always return the same instance.
      return new FragmentFireHomeBinding((FrameLayout) rootView, fireBrandBottom,
          fireBrowseCategories, fireBrowseEmpty, fireBrowseHeader, fireBrowseModeMovies,
          fireBrowseModeTv, fireBrowseOverlay, fireBrowseResults, fireBrowseScope,
          fireBrowseSearchInput, fireFadeOverlay, fireFocusQaOverlay, fireHomeContent, fireLeftRail,
          fireLiveContainer, fireLoadingLabel, fireLoadingOverlay, fireLoadingSpinner,
          fireMainSurface, fireNavBrowse, fireNavHome, fireNavLive, fireNavMovies, fireNavSearch,
          fireNavSettings, fireNavTv, fireProfileAvatar, fireProviderStatus, fireRoot,
          fireRowsRecycler, fireSearchCategories, fireSearchEmpty, fireSearchHeader, fireSearchInput,
          fireSearchKeyboard, fireSearchModeMovies, fireSearchModeTv, fireSearchOverlay,
          fireSearchResults, fireSearchScope);
    }
    // Turns the numeric id into its full resource name, for example
    // "com.obrivio.tv:id/fireSearchScope", so the message names the view. getResourceName throws
    // Resources.NotFoundException if id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so callers never receive a binding with some fields unset.
    // The id is the last one assigned before the break, which makes the message name the exact
    // view the layout lacks.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
