/*
 * Inflates the activity_multiview layout resource and collects 82 of its descendant views, found
 * by ID, into typed final fields so callers can reach them without doing their own lookups. Both
 * inflate overloads lead into bind, which looks up each ID in turn inside a labeled block and
 * passes every result to the private constructor. If any lookup returns null, bind leaves the
 * block and throws a NullPointerException naming that ID, so no instance is ever built with a null
 * field. The root passed to bind must be a FrameLayout, because bind casts it to one before
 * storing it.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

/**
 * Instances come only from bind, because the constructor is private. Every field is final and
 * assigned once there, so a binding never changes which views it points at after it is built.
 */
public final class ActivityMultiviewBinding implements ViewBinding {
  /**
   * Top-level view of the bound hierarchy, returned by getRoot. It is the view handed to bind,
   * after a cast to FrameLayout, and is not itself found by ID; the lookups search the views
   * beneath it.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * First of four references, suffixed 0 to 3, declared as plain View. Because View is the base
   * class, any widget under the matching ID passes the implicit cast in bind, unlike the more
   * specific fields below.
   */
  @NonNull
  public final View activeBorder0;

  @NonNull
  public final View activeBorder1;

  @NonNull
  public final View activeBorder2;

  @NonNull
  public final View activeBorder3;

  /**
   * Also typed as plain View, so the layout can change the widget class behind audioBorder0 to
   * audioBorder3 without touching this class. Only their IDs must stay present.
   */
  @NonNull
  public final View audioBorder0;

  @NonNull
  public final View audioBorder1;

  @NonNull
  public final View audioBorder2;

  @NonNull
  public final View audioBorder3;

  /**
   * TextView references. The cast in bind accepts any TextView subclass under these IDs, but a
   * view of an unrelated class makes bind throw ClassCastException instead of the missing-view
   * exception.
   */
  @NonNull
  public final TextView audioIcon0;

  @NonNull
  public final TextView audioIcon1;

  @NonNull
  public final TextView audioIcon2;

  @NonNull
  public final TextView audioIcon3;

  /**
   * RecyclerView references. Binding only locates them; no adapter or layout manager is set here,
   * so they stay as the inflated layout left them.
   */
  @NonNull
  public final RecyclerView channelList0;

  @NonNull
  public final RecyclerView channelList1;

  @NonNull
  public final RecyclerView channelList2;

  @NonNull
  public final RecyclerView channelList3;

  /**
   * Each suffix maps straight to the resource ID of the same name, and bind never reorders them,
   * so channelName2 is always the view under R.id.channelName2.
   */
  @NonNull
  public final TextView channelName0;

  @NonNull
  public final TextView channelName1;

  @NonNull
  public final TextView channelName2;

  @NonNull
  public final TextView channelName3;

  /**
   * LinearLayout references. Moving any of these IDs onto a ConstraintLayout or FrameLayout in the
   * layout would still compile, but it would fail the cast in bind at runtime.
   */
  @NonNull
  public final LinearLayout filterBar0;

  @NonNull
  public final LinearLayout filterBar1;

  @NonNull
  public final LinearLayout filterBar2;

  @NonNull
  public final LinearLayout filterBar3;

  /**
   * Guideline comes from the ConstraintLayout library, so both IDs must name Guideline elements in
   * the layout, or the cast in bind fails.
   */
  @NonNull
  public final Guideline guideH;

  @NonNull
  public final Guideline guideV;

  /**
   * A second four-member LinearLayout set, like filterBar0 to filterBar3. Because the two sets
   * share a type, the constructor cannot detect it if their arguments are passed in the wrong
   * order.
   */
  @NonNull
  public final LinearLayout infoBar0;

  @NonNull
  public final LinearLayout infoBar1;

  @NonNull
  public final LinearLayout infoBar2;

  @NonNull
  public final LinearLayout infoBar3;

  /**
   * Like every field here, these are non-null for the binding's whole life, so callers can use
   * them without null checks.
   */
  @NonNull
  public final TextView mvAddHint0;

  @NonNull
  public final TextView mvAddHint1;

  @NonNull
  public final TextView mvAddHint2;

  @NonNull
  public final TextView mvAddHint3;

  /**
   * A single FrameLayout found by ID. It is distinct from rootView even though both have the
   * FrameLayout type.
   */
  @NonNull
  public final FrameLayout mvCoach;

  /**
   * Single LinearLayout, looked up separately from the five mvCtl TextViews that follow. bind does
   * not check whether those views sit inside it.
   */
  @NonNull
  public final LinearLayout mvControlBar;

  /**
   * Five TextView references with word suffixes instead of indexes. bind fills them in
   * alphabetical order (Close, Corner, Full, Guide, Swap), and the constructor receives them in
   * that same order.
   */
  @NonNull
  public final TextView mvCtlClose;

  @NonNull
  public final TextView mvCtlCorner;

  @NonNull
  public final TextView mvCtlFull;

  @NonNull
  public final TextView mvCtlGuide;

  @NonNull
  public final TextView mvCtlSwap;

  /**
   * Another four-member TextView set, indexed 0 to 3. Its ID names sort between the mvCtl entries
   * and mvHintBar, which is where bind looks them up.
   */
  @NonNull
  public final TextView mvFavToggle0;

  @NonNull
  public final TextView mvFavToggle1;

  @NonNull
  public final TextView mvFavToggle2;

  @NonNull
  public final TextView mvFavToggle3;

  /**
   * Single TextView that starts a run of unindexed references; after it come two TextViews and one
   * ImageView.
   */
  @NonNull
  public final TextView mvHintBar;

  @NonNull
  public final TextView mvMenuChName;

  @NonNull
  public final TextView mvMenuEpg;

  @NonNull
  public final ImageView mvMenuLogo;

  /**
   * Found beneath rootView and never equal to it, since the lookups in bind skip the root itself.
   * The hierarchy therefore has a FrameLayout at the top and this ConstraintLayout somewhere below
   * it.
   */
  @NonNull
  public final ConstraintLayout mvRoot;

  /**
   * EditText extends TextView, so reading or setting their text uses the same calls as the
   * TextView fields. Any EditText subclass also passes the cast.
   */
  @NonNull
  public final EditText mvSearch0;

  @NonNull
  public final EditText mvSearch1;

  @NonNull
  public final EditText mvSearch2;

  @NonNull
  public final EditText mvSearch3;

  /**
   * Together with thumbnail0 to thumbnail3 and the single mvMenuLogo, these make nine ImageView
   * references, so type alone does not tell them apart in the constructor.
   */
  @NonNull
  public final ImageView mvTileLogo0;

  @NonNull
  public final ImageView mvTileLogo1;

  @NonNull
  public final ImageView mvTileLogo2;

  @NonNull
  public final ImageView mvTileLogo3;

  /**
   * Counting filterBar, infoBar and this set, plus mvControlBar, the binding holds thirteen
   * LinearLayouts.
   */
  @NonNull
  public final LinearLayout overlay0;

  @NonNull
  public final LinearLayout overlay1;

  @NonNull
  public final LinearLayout overlay2;

  @NonNull
  public final LinearLayout overlay3;

  /**
   * Media3 PlayerView references. Binding supplies only the views; no Player is attached here, and
   * assigning one to each is left to callers.
   */
  @NonNull
  public final PlayerView playerView0;

  @NonNull
  public final PlayerView playerView1;

  @NonNull
  public final PlayerView playerView2;

  @NonNull
  public final PlayerView playerView3;

  /**
   * Looked up right after the PlayerView set, because bind follows alphabetical ID order.
   */
  @NonNull
  public final TextView showName0;

  @NonNull
  public final TextView showName1;

  @NonNull
  public final TextView showName2;

  @NonNull
  public final TextView showName3;

  /**
   * Four more ImageView references, separate from mvTileLogo0 to mvTileLogo3 although they share
   * the same type and index range.
   */
  @NonNull
  public final ImageView thumbnail0;

  @NonNull
  public final ImageView thumbnail1;

  @NonNull
  public final ImageView thumbnail2;

  @NonNull
  public final ImageView thumbnail3;

  /**
   * With mvCoach and the root, six held views are FrameLayouts, five of them found by ID.
   */
  @NonNull
  public final FrameLayout tileContainer0;

  @NonNull
  public final FrameLayout tileContainer1;

  @NonNull
  public final FrameLayout tileContainer2;

  @NonNull
  public final FrameLayout tileContainer3;

  /**
   * ProgressBar references and the last set bind looks up. A missing tileSpinner3 is therefore
   * only detected after the other 81 lookups have succeeded.
   */
  @NonNull
  public final ProgressBar tileSpinner0;

  @NonNull
  public final ProgressBar tileSpinner1;

  @NonNull
  public final ProgressBar tileSpinner2;

  @NonNull
  public final ProgressBar tileSpinner3;

  /**
   * Takes the root plus all 82 found views in the same alphabetical order bind uses. Many
   * neighbouring parameters share a type, so swapping two of them compiles silently and wires a
   * field to the wrong view; the parameter list, the call in bind and the assignments must change
   * together.
   */
  private ActivityMultiviewBinding(@NonNull FrameLayout rootView, @NonNull View activeBorder0,
      @NonNull View activeBorder1, @NonNull View activeBorder2, @NonNull View activeBorder3,
      @NonNull View audioBorder0, @NonNull View audioBorder1, @NonNull View audioBorder2,
      @NonNull View audioBorder3, @NonNull TextView audioIcon0, @NonNull TextView audioIcon1,
      @NonNull TextView audioIcon2, @NonNull TextView audioIcon3,
      @NonNull RecyclerView channelList0, @NonNull RecyclerView channelList1,
      @NonNull RecyclerView channelList2, @NonNull RecyclerView channelList3,
      @NonNull TextView channelName0, @NonNull TextView channelName1, @NonNull TextView channelName2,
      @NonNull TextView channelName3, @NonNull LinearLayout filterBar0,
      @NonNull LinearLayout filterBar1, @NonNull LinearLayout filterBar2,
      @NonNull LinearLayout filterBar3, @NonNull Guideline guideH, @NonNull Guideline guideV,
      @NonNull LinearLayout infoBar0, @NonNull LinearLayout infoBar1,
      @NonNull LinearLayout infoBar2, @NonNull LinearLayout infoBar3, @NonNull TextView mvAddHint0,
      @NonNull TextView mvAddHint1, @NonNull TextView mvAddHint2, @NonNull TextView mvAddHint3,
      @NonNull FrameLayout mvCoach, @NonNull LinearLayout mvControlBar,
      @NonNull TextView mvCtlClose, @NonNull TextView mvCtlCorner, @NonNull TextView mvCtlFull,
      @NonNull TextView mvCtlGuide, @NonNull TextView mvCtlSwap, @NonNull TextView mvFavToggle0,
      @NonNull TextView mvFavToggle1, @NonNull TextView mvFavToggle2, @NonNull TextView mvFavToggle3,
      @NonNull TextView mvHintBar, @NonNull TextView mvMenuChName, @NonNull TextView mvMenuEpg,
      @NonNull ImageView mvMenuLogo, @NonNull ConstraintLayout mvRoot,
      @NonNull EditText mvSearch0, @NonNull EditText mvSearch1, @NonNull EditText mvSearch2,
      @NonNull EditText mvSearch3, @NonNull ImageView mvTileLogo0, @NonNull ImageView mvTileLogo1,
      @NonNull ImageView mvTileLogo2, @NonNull ImageView mvTileLogo3,
      @NonNull LinearLayout overlay0, @NonNull LinearLayout overlay1, @NonNull LinearLayout overlay2,
      @NonNull LinearLayout overlay3, @NonNull PlayerView playerView0,
      @NonNull PlayerView playerView1, @NonNull PlayerView playerView2,
      @NonNull PlayerView playerView3, @NonNull TextView showName0, @NonNull TextView showName1,
      @NonNull TextView showName2, @NonNull TextView showName3, @NonNull ImageView thumbnail0,
      @NonNull ImageView thumbnail1, @NonNull ImageView thumbnail2, @NonNull ImageView thumbnail3,
      @NonNull FrameLayout tileContainer0, @NonNull FrameLayout tileContainer1,
      @NonNull FrameLayout tileContainer2, @NonNull FrameLayout tileContainer3,
      @NonNull ProgressBar tileSpinner0, @NonNull ProgressBar tileSpinner1,
      @NonNull ProgressBar tileSpinner2, @NonNull ProgressBar tileSpinner3) {
    // Plain stores with no checks. The non-null guarantee rests entirely on bind having rejected
    // null before calling.
    this.rootView = rootView;
    this.activeBorder0 = activeBorder0;
    this.activeBorder1 = activeBorder1;
    this.activeBorder2 = activeBorder2;
    this.activeBorder3 = activeBorder3;
    this.audioBorder0 = audioBorder0;
    this.audioBorder1 = audioBorder1;
    this.audioBorder2 = audioBorder2;
    this.audioBorder3 = audioBorder3;
    this.audioIcon0 = audioIcon0;
    this.audioIcon1 = audioIcon1;
    this.audioIcon2 = audioIcon2;
    this.audioIcon3 = audioIcon3;
    this.channelList0 = channelList0;
    this.channelList1 = channelList1;
    this.channelList2 = channelList2;
    this.channelList3 = channelList3;
    this.channelName0 = channelName0;
    this.channelName1 = channelName1;
    this.channelName2 = channelName2;
    this.channelName3 = channelName3;
    this.filterBar0 = filterBar0;
    this.filterBar1 = filterBar1;
    this.filterBar2 = filterBar2;
    this.filterBar3 = filterBar3;
    this.guideH = guideH;
    this.guideV = guideV;
    this.infoBar0 = infoBar0;
    this.infoBar1 = infoBar1;
    this.infoBar2 = infoBar2;
    this.infoBar3 = infoBar3;
    this.mvAddHint0 = mvAddHint0;
    this.mvAddHint1 = mvAddHint1;
    this.mvAddHint2 = mvAddHint2;
    this.mvAddHint3 = mvAddHint3;
    this.mvCoach = mvCoach;
    this.mvControlBar = mvControlBar;
    this.mvCtlClose = mvCtlClose;
    this.mvCtlCorner = mvCtlCorner;
    this.mvCtlFull = mvCtlFull;
    this.mvCtlGuide = mvCtlGuide;
    this.mvCtlSwap = mvCtlSwap;
    this.mvFavToggle0 = mvFavToggle0;
    this.mvFavToggle1 = mvFavToggle1;
    this.mvFavToggle2 = mvFavToggle2;
    this.mvFavToggle3 = mvFavToggle3;
    this.mvHintBar = mvHintBar;
    this.mvMenuChName = mvMenuChName;
    this.mvMenuEpg = mvMenuEpg;
    this.mvMenuLogo = mvMenuLogo;
    this.mvRoot = mvRoot;
    this.mvSearch0 = mvSearch0;
    this.mvSearch1 = mvSearch1;
    this.mvSearch2 = mvSearch2;
    this.mvSearch3 = mvSearch3;
    this.mvTileLogo0 = mvTileLogo0;
    this.mvTileLogo1 = mvTileLogo1;
    this.mvTileLogo2 = mvTileLogo2;
    this.mvTileLogo3 = mvTileLogo3;
    this.overlay0 = overlay0;
    this.overlay1 = overlay1;
    this.overlay2 = overlay2;
    this.overlay3 = overlay3;
    this.playerView0 = playerView0;
    this.playerView1 = playerView1;
    this.playerView2 = playerView2;
    this.playerView3 = playerView3;
    this.showName0 = showName0;
    this.showName1 = showName1;
    this.showName2 = showName2;
    this.showName3 = showName3;
    this.thumbnail0 = thumbnail0;
    this.thumbnail1 = thumbnail1;
    this.thumbnail2 = thumbnail2;
    this.thumbnail3 = thumbnail3;
    this.tileContainer0 = tileContainer0;
    this.tileContainer1 = tileContainer1;
    this.tileContainer2 = tileContainer2;
    this.tileContainer3 = tileContainer3;
    this.tileSpinner0 = tileSpinner0;
    this.tileSpinner1 = tileSpinner1;
    this.tileSpinner2 = tileSpinner2;
    this.tileSpinner3 = tileSpinner3;
  }

  /**
   * Returns the same FrameLayout on every call: the view bind received, narrowed from
   * ViewBinding's View return type by a covariant override.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent. Without a parent, LayoutInflater cannot build layout parameters for
   * the root from its XML attributes, so those attributes are dropped; the three-argument form
   * keeps them when a parent is known.
   */
  @NonNull
  public static ActivityMultiviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because parent.addView is called on it
   * directly.
   */
  @NonNull
  public static ActivityMultiviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed even when attaching, so inflate returns the layout's own root. Passing true
    // would make it return parent, and bind would then check the wrong view. The parent still
    // supplies the root's layout parameters.
    View root = inflater.inflate(R.layout.activity_multiview, parent, false);
    if (attachToParent) {
      // Added after inflation but before bind, so if an ID is missing, the new view is already
      // attached to parent when the exception is thrown.
      parent.addView(root);
    }
    // Binding the view just inflated means every lookup runs against this fresh copy of the
    // layout.
    return bind(root);
  }

  /**
   * Works on any already inflated tree, not only one from inflate, provided rootView is a
   * FrameLayout and holds views of compatible classes under all 82 IDs. It throws
   * NullPointerException for the first absent ID, or ClassCastException for a view of the wrong
   * class.
   */
  @NonNull
  public static ActivityMultiviewBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first so a missing view can be named in the exception.
    int id;
    // The labeled block gives one exit for every failed lookup. The only normal way out is the
    // return at its end, so the code after the block runs only after a break.
    missingId: {
      id = R.id.activeBorder0;
      // The target type here is View, so this lookup can only fail by returning null.
      View activeBorder0 = ViewBindings.findChildViewById(rootView, id);
      if (activeBorder0 == null) {
        break missingId;
      }

      id = R.id.activeBorder1;
      View activeBorder1 = ViewBindings.findChildViewById(rootView, id);
      if (activeBorder1 == null) {
        break missingId;
      }

      id = R.id.activeBorder2;
      View activeBorder2 = ViewBindings.findChildViewById(rootView, id);
      if (activeBorder2 == null) {
        break missingId;
      }

      id = R.id.activeBorder3;
      View activeBorder3 = ViewBindings.findChildViewById(rootView, id);
      if (activeBorder3 == null) {
        break missingId;
      }

      id = R.id.audioBorder0;
      View audioBorder0 = ViewBindings.findChildViewById(rootView, id);
      if (audioBorder0 == null) {
        break missingId;
      }

      id = R.id.audioBorder1;
      View audioBorder1 = ViewBindings.findChildViewById(rootView, id);
      if (audioBorder1 == null) {
        break missingId;
      }

      id = R.id.audioBorder2;
      View audioBorder2 = ViewBindings.findChildViewById(rootView, id);
      if (audioBorder2 == null) {
        break missingId;
      }

      id = R.id.audioBorder3;
      View audioBorder3 = ViewBindings.findChildViewById(rootView, id);
      if (audioBorder3 == null) {
        break missingId;
      }

      id = R.id.audioIcon0;
      // From here on, the generic lookup takes its type from the variable. The implicit cast
      // happens at this assignment, so a view that is not a TextView throws ClassCastException
      // before the null check runs.
      TextView audioIcon0 = ViewBindings.findChildViewById(rootView, id);
      if (audioIcon0 == null) {
        break missingId;
      }

      id = R.id.audioIcon1;
      TextView audioIcon1 = ViewBindings.findChildViewById(rootView, id);
      if (audioIcon1 == null) {
        break missingId;
      }

      id = R.id.audioIcon2;
      TextView audioIcon2 = ViewBindings.findChildViewById(rootView, id);
      if (audioIcon2 == null) {
        break missingId;
      }

      id = R.id.audioIcon3;
      TextView audioIcon3 = ViewBindings.findChildViewById(rootView, id);
      if (audioIcon3 == null) {
        break missingId;
      }

      id = R.id.channelList0;
      RecyclerView channelList0 = ViewBindings.findChildViewById(rootView, id);
      if (channelList0 == null) {
        break missingId;
      }

      id = R.id.channelList1;
      RecyclerView channelList1 = ViewBindings.findChildViewById(rootView, id);
      if (channelList1 == null) {
        break missingId;
      }

      id = R.id.channelList2;
      RecyclerView channelList2 = ViewBindings.findChildViewById(rootView, id);
      if (channelList2 == null) {
        break missingId;
      }

      id = R.id.channelList3;
      RecyclerView channelList3 = ViewBindings.findChildViewById(rootView, id);
      if (channelList3 == null) {
        break missingId;
      }

      id = R.id.channelName0;
      TextView channelName0 = ViewBindings.findChildViewById(rootView, id);
      if (channelName0 == null) {
        break missingId;
      }

      id = R.id.channelName1;
      TextView channelName1 = ViewBindings.findChildViewById(rootView, id);
      if (channelName1 == null) {
        break missingId;
      }

      id = R.id.channelName2;
      TextView channelName2 = ViewBindings.findChildViewById(rootView, id);
      if (channelName2 == null) {
        break missingId;
      }

      id = R.id.channelName3;
      TextView channelName3 = ViewBindings.findChildViewById(rootView, id);
      if (channelName3 == null) {
        break missingId;
      }

      id = R.id.filterBar0;
      LinearLayout filterBar0 = ViewBindings.findChildViewById(rootView, id);
      if (filterBar0 == null) {
        break missingId;
      }

      id = R.id.filterBar1;
      LinearLayout filterBar1 = ViewBindings.findChildViewById(rootView, id);
      if (filterBar1 == null) {
        break missingId;
      }

      id = R.id.filterBar2;
      LinearLayout filterBar2 = ViewBindings.findChildViewById(rootView, id);
      if (filterBar2 == null) {
        break missingId;
      }

      id = R.id.filterBar3;
      LinearLayout filterBar3 = ViewBindings.findChildViewById(rootView, id);
      if (filterBar3 == null) {
        break missingId;
      }

      // guideH sorts before guideV, and both fall between the filterBar and infoBar sets in lookup
      // order.
      id = R.id.guideH;
      Guideline guideH = ViewBindings.findChildViewById(rootView, id);
      if (guideH == null) {
        break missingId;
      }

      id = R.id.guideV;
      Guideline guideV = ViewBindings.findChildViewById(rootView, id);
      if (guideV == null) {
        break missingId;
      }

      id = R.id.infoBar0;
      LinearLayout infoBar0 = ViewBindings.findChildViewById(rootView, id);
      if (infoBar0 == null) {
        break missingId;
      }

      id = R.id.infoBar1;
      LinearLayout infoBar1 = ViewBindings.findChildViewById(rootView, id);
      if (infoBar1 == null) {
        break missingId;
      }

      id = R.id.infoBar2;
      LinearLayout infoBar2 = ViewBindings.findChildViewById(rootView, id);
      if (infoBar2 == null) {
        break missingId;
      }

      id = R.id.infoBar3;
      LinearLayout infoBar3 = ViewBindings.findChildViewById(rootView, id);
      if (infoBar3 == null) {
        break missingId;
      }

      id = R.id.mvAddHint0;
      TextView mvAddHint0 = ViewBindings.findChildViewById(rootView, id);
      if (mvAddHint0 == null) {
        break missingId;
      }

      id = R.id.mvAddHint1;
      TextView mvAddHint1 = ViewBindings.findChildViewById(rootView, id);
      if (mvAddHint1 == null) {
        break missingId;
      }

      id = R.id.mvAddHint2;
      TextView mvAddHint2 = ViewBindings.findChildViewById(rootView, id);
      if (mvAddHint2 == null) {
        break missingId;
      }

      id = R.id.mvAddHint3;
      TextView mvAddHint3 = ViewBindings.findChildViewById(rootView, id);
      if (mvAddHint3 == null) {
        break missingId;
      }

      id = R.id.mvCoach;
      FrameLayout mvCoach = ViewBindings.findChildViewById(rootView, id);
      if (mvCoach == null) {
        break missingId;
      }

      id = R.id.mvControlBar;
      LinearLayout mvControlBar = ViewBindings.findChildViewById(rootView, id);
      if (mvControlBar == null) {
        break missingId;
      }

      id = R.id.mvCtlClose;
      TextView mvCtlClose = ViewBindings.findChildViewById(rootView, id);
      if (mvCtlClose == null) {
        break missingId;
      }

      id = R.id.mvCtlCorner;
      TextView mvCtlCorner = ViewBindings.findChildViewById(rootView, id);
      if (mvCtlCorner == null) {
        break missingId;
      }

      id = R.id.mvCtlFull;
      TextView mvCtlFull = ViewBindings.findChildViewById(rootView, id);
      if (mvCtlFull == null) {
        break missingId;
      }

      id = R.id.mvCtlGuide;
      TextView mvCtlGuide = ViewBindings.findChildViewById(rootView, id);
      if (mvCtlGuide == null) {
        break missingId;
      }

      id = R.id.mvCtlSwap;
      TextView mvCtlSwap = ViewBindings.findChildViewById(rootView, id);
      if (mvCtlSwap == null) {
        break missingId;
      }

      id = R.id.mvFavToggle0;
      TextView mvFavToggle0 = ViewBindings.findChildViewById(rootView, id);
      if (mvFavToggle0 == null) {
        break missingId;
      }

      id = R.id.mvFavToggle1;
      TextView mvFavToggle1 = ViewBindings.findChildViewById(rootView, id);
      if (mvFavToggle1 == null) {
        break missingId;
      }

      id = R.id.mvFavToggle2;
      TextView mvFavToggle2 = ViewBindings.findChildViewById(rootView, id);
      if (mvFavToggle2 == null) {
        break missingId;
      }

      id = R.id.mvFavToggle3;
      TextView mvFavToggle3 = ViewBindings.findChildViewById(rootView, id);
      if (mvFavToggle3 == null) {
        break missingId;
      }

      id = R.id.mvHintBar;
      TextView mvHintBar = ViewBindings.findChildViewById(rootView, id);
      if (mvHintBar == null) {
        break missingId;
      }

      id = R.id.mvMenuChName;
      TextView mvMenuChName = ViewBindings.findChildViewById(rootView, id);
      if (mvMenuChName == null) {
        break missingId;
      }

      id = R.id.mvMenuEpg;
      TextView mvMenuEpg = ViewBindings.findChildViewById(rootView, id);
      if (mvMenuEpg == null) {
        break missingId;
      }

      id = R.id.mvMenuLogo;
      ImageView mvMenuLogo = ViewBindings.findChildViewById(rootView, id);
      if (mvMenuLogo == null) {
        break missingId;
      }

      id = R.id.mvRoot;
      ConstraintLayout mvRoot = ViewBindings.findChildViewById(rootView, id);
      if (mvRoot == null) {
        break missingId;
      }

      id = R.id.mvSearch0;
      EditText mvSearch0 = ViewBindings.findChildViewById(rootView, id);
      if (mvSearch0 == null) {
        break missingId;
      }

      id = R.id.mvSearch1;
      EditText mvSearch1 = ViewBindings.findChildViewById(rootView, id);
      if (mvSearch1 == null) {
        break missingId;
      }

      id = R.id.mvSearch2;
      EditText mvSearch2 = ViewBindings.findChildViewById(rootView, id);
      if (mvSearch2 == null) {
        break missingId;
      }

      id = R.id.mvSearch3;
      EditText mvSearch3 = ViewBindings.findChildViewById(rootView, id);
      if (mvSearch3 == null) {
        break missingId;
      }

      id = R.id.mvTileLogo0;
      ImageView mvTileLogo0 = ViewBindings.findChildViewById(rootView, id);
      if (mvTileLogo0 == null) {
        break missingId;
      }

      id = R.id.mvTileLogo1;
      ImageView mvTileLogo1 = ViewBindings.findChildViewById(rootView, id);
      if (mvTileLogo1 == null) {
        break missingId;
      }

      id = R.id.mvTileLogo2;
      ImageView mvTileLogo2 = ViewBindings.findChildViewById(rootView, id);
      if (mvTileLogo2 == null) {
        break missingId;
      }

      id = R.id.mvTileLogo3;
      ImageView mvTileLogo3 = ViewBindings.findChildViewById(rootView, id);
      if (mvTileLogo3 == null) {
        break missingId;
      }

      id = R.id.overlay0;
      LinearLayout overlay0 = ViewBindings.findChildViewById(rootView, id);
      if (overlay0 == null) {
        break missingId;
      }

      id = R.id.overlay1;
      LinearLayout overlay1 = ViewBindings.findChildViewById(rootView, id);
      if (overlay1 == null) {
        break missingId;
      }

      id = R.id.overlay2;
      LinearLayout overlay2 = ViewBindings.findChildViewById(rootView, id);
      if (overlay2 == null) {
        break missingId;
      }

      id = R.id.overlay3;
      LinearLayout overlay3 = ViewBindings.findChildViewById(rootView, id);
      if (overlay3 == null) {
        break missingId;
      }

      // The PlayerView cast is checked at this assignment; for example, a plain SurfaceView under
      // R.id.playerView0 would fail here.
      id = R.id.playerView0;
      PlayerView playerView0 = ViewBindings.findChildViewById(rootView, id);
      if (playerView0 == null) {
        break missingId;
      }

      id = R.id.playerView1;
      PlayerView playerView1 = ViewBindings.findChildViewById(rootView, id);
      if (playerView1 == null) {
        break missingId;
      }

      id = R.id.playerView2;
      PlayerView playerView2 = ViewBindings.findChildViewById(rootView, id);
      if (playerView2 == null) {
        break missingId;
      }

      id = R.id.playerView3;
      PlayerView playerView3 = ViewBindings.findChildViewById(rootView, id);
      if (playerView3 == null) {
        break missingId;
      }

      id = R.id.showName0;
      TextView showName0 = ViewBindings.findChildViewById(rootView, id);
      if (showName0 == null) {
        break missingId;
      }

      id = R.id.showName1;
      TextView showName1 = ViewBindings.findChildViewById(rootView, id);
      if (showName1 == null) {
        break missingId;
      }

      id = R.id.showName2;
      TextView showName2 = ViewBindings.findChildViewById(rootView, id);
      if (showName2 == null) {
        break missingId;
      }

      id = R.id.showName3;
      TextView showName3 = ViewBindings.findChildViewById(rootView, id);
      if (showName3 == null) {
        break missingId;
      }

      id = R.id.thumbnail0;
      ImageView thumbnail0 = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail0 == null) {
        break missingId;
      }

      id = R.id.thumbnail1;
      ImageView thumbnail1 = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail1 == null) {
        break missingId;
      }

      id = R.id.thumbnail2;
      ImageView thumbnail2 = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail2 == null) {
        break missingId;
      }

      id = R.id.thumbnail3;
      ImageView thumbnail3 = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail3 == null) {
        break missingId;
      }

      id = R.id.tileContainer0;
      FrameLayout tileContainer0 = ViewBindings.findChildViewById(rootView, id);
      if (tileContainer0 == null) {
        break missingId;
      }

      id = R.id.tileContainer1;
      FrameLayout tileContainer1 = ViewBindings.findChildViewById(rootView, id);
      if (tileContainer1 == null) {
        break missingId;
      }

      id = R.id.tileContainer2;
      FrameLayout tileContainer2 = ViewBindings.findChildViewById(rootView, id);
      if (tileContainer2 == null) {
        break missingId;
      }

      id = R.id.tileContainer3;
      FrameLayout tileContainer3 = ViewBindings.findChildViewById(rootView, id);
      if (tileContainer3 == null) {
        break missingId;
      }

      id = R.id.tileSpinner0;
      ProgressBar tileSpinner0 = ViewBindings.findChildViewById(rootView, id);
      if (tileSpinner0 == null) {
        break missingId;
      }

      id = R.id.tileSpinner1;
      ProgressBar tileSpinner1 = ViewBindings.findChildViewById(rootView, id);
      if (tileSpinner1 == null) {
        break missingId;
      }

      id = R.id.tileSpinner2;
      ProgressBar tileSpinner2 = ViewBindings.findChildViewById(rootView, id);
      if (tileSpinner2 == null) {
        break missingId;
      }

      // Last lookup. Once it passes, every local is non-null and the constructor below receives no
      // nulls.
      id = R.id.tileSpinner3;
      ProgressBar tileSpinner3 = ViewBindings.findChildViewById(rootView, id);
      if (tileSpinner3 == null) {
        break missingId;
      }

      // The cast to FrameLayout happens only here, after every lookup. For example, a LinearLayout
      // root with all 82 IDs present is searched completely, reaches this line and then throws
      // ClassCastException.
      return new ActivityMultiviewBinding((FrameLayout) rootView, activeBorder0, activeBorder1,
          activeBorder2, activeBorder3, audioBorder0, audioBorder1, audioBorder2, audioBorder3,
          audioIcon0, audioIcon1, audioIcon2, audioIcon3, channelList0, channelList1, channelList2,
          channelList3, channelName0, channelName1, channelName2, channelName3, filterBar0,
          filterBar1, filterBar2, filterBar3, guideH, guideV, infoBar0, infoBar1, infoBar2,
          infoBar3, mvAddHint0, mvAddHint1, mvAddHint2, mvAddHint3, mvCoach, mvControlBar,
          mvCtlClose, mvCtlCorner, mvCtlFull, mvCtlGuide, mvCtlSwap, mvFavToggle0, mvFavToggle1,
          mvFavToggle2, mvFavToggle3, mvHintBar, mvMenuChName, mvMenuEpg, mvMenuLogo, mvRoot,
          mvSearch0, mvSearch1, mvSearch2, mvSearch3, mvTileLogo0, mvTileLogo1, mvTileLogo2,
          mvTileLogo3, overlay0, overlay1, overlay2, overlay3, playerView0, playerView1,
          playerView2, playerView3, showName0, showName1, showName2, showName3, thumbnail0,
          thumbnail1, thumbnail2, thumbnail3, tileContainer0, tileContainer1, tileContainer2,
          tileContainer3, tileSpinner0, tileSpinner1, tileSpinner2, tileSpinner3);
    }
    // id still holds the value set just before the failing lookup. getResourceName turns it into a
    // readable name such as "com.obrivio.tv:id/overlay2", which names the layout entry that is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as NullPointerException even though nothing null is dereferenced,
    // so callers that catch a specific type must catch this one. The message is the fixed prefix
    // followed by the resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
