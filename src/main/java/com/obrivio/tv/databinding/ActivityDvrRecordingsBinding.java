/*
 * Holds typed references to the views of the activity_dvr_recordings layout, whose root must be a
 * FrameLayout. The inflate overloads create the tree and pass it to bind. Bind checks thirty-six
 * child views by id in a fixed order, takes the root itself as dvrRoot, and hands everything to
 * the private constructor. Callers then reach a PlayerView, a RecyclerView, a SeekBar, two
 * ProgressBars and many TextViews through public final fields. The binding only finds views and
 * sets no text, listeners, players or adapters. A layout missing any required id fails in bind
 * with a NullPointerException that names the first missing id.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ActivityDvrRecordingsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout dvrBrowsePane;

  @NonNull
  public final ProgressBar dvrBufferSpinner;

  @NonNull
  public final TextView dvrEmptyState;

  /**
   * Media3 PlayerView found by id; this binding attaches no player to it, so one must be set by
   * the caller before anything plays.
   */
  @NonNull
  public final PlayerView dvrFullPlayerView;

  @NonNull
  public final FrameLayout dvrFullscreenPane;

  @NonNull
  public final TextView dvrHeaderTitle;

  @NonNull
  public final TextView dvrHint;

  @NonNull
  public final TextView dvrHudBrand;

  @NonNull
  public final TextView dvrHudClock;

  @NonNull
  public final TextView dvrHudDesc;

  @NonNull
  public final TextView dvrHudDuration;

  @NonNull
  public final TextView dvrHudMeta;

  @NonNull
  public final TextView dvrHudPlayPause;

  @NonNull
  public final TextView dvrHudPosition;

  /**
   * The only ImageView in the binding; no image is loaded into it here.
   */
  @NonNull
  public final ImageView dvrHudPoster;

  /**
   * A SeekBar, unlike dvrBufferSpinner and dvrStorageMeter, which are plain ProgressBars. It is
   * the only one of the three that can take an OnSeekBarChangeListener.
   */
  @NonNull
  public final SeekBar dvrHudProgress;

  @NonNull
  public final TextView dvrHudTitle;

  @NonNull
  public final TextView dvrLocAll;

  @NonNull
  public final TextView dvrLocCloud;

  @NonNull
  public final TextView dvrLocDevice;

  @NonNull
  public final TextView dvrLocNas;

  @NonNull
  public final LinearLayout dvrLocRow;

  @NonNull
  public final LinearLayout dvrRecBox;

  @NonNull
  public final TextView dvrRecBoxDot;

  @NonNull
  public final TextView dvrRecBoxSub;

  @NonNull
  public final TextView dvrRecBoxTitle;

  @NonNull
  public final TextView dvrRecordBtn;

  /**
   * Not found by a child lookup: bind assigns it the root view itself, so it and getRoot return
   * the same FrameLayout.
   */
  @NonNull
  public final FrameLayout dvrRoot;

  @NonNull
  public final TextView dvrSeekBadge;

  @NonNull
  public final LinearLayout dvrStorageBtn;

  @NonNull
  public final TextView dvrStorageLabel;

  @NonNull
  public final ProgressBar dvrStorageMeter;

  @NonNull
  public final TextView dvrTabCatchup;

  @NonNull
  public final TextView dvrTabRecordings;

  @NonNull
  public final TextView dvrTabScheduled;

  @NonNull
  public final LinearLayout dvrTransportHud;

  /**
   * This binding sets neither an adapter nor a layout manager, and the caller must supply both
   * before the list shows items.
   */
  @NonNull
  public final RecyclerView recyclerViewRecordings;

  /**
   * Private; bind is its only caller and passes the root twice, once as rootView and once as
   * dvrRoot.
   */
  private ActivityDvrRecordingsBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout dvrBrowsePane, @NonNull ProgressBar dvrBufferSpinner,
      @NonNull TextView dvrEmptyState, @NonNull PlayerView dvrFullPlayerView,
      @NonNull FrameLayout dvrFullscreenPane, @NonNull TextView dvrHeaderTitle,
      @NonNull TextView dvrHint, @NonNull TextView dvrHudBrand, @NonNull TextView dvrHudClock,
      @NonNull TextView dvrHudDesc, @NonNull TextView dvrHudDuration, @NonNull TextView dvrHudMeta,
      @NonNull TextView dvrHudPlayPause, @NonNull TextView dvrHudPosition,
      @NonNull ImageView dvrHudPoster, @NonNull SeekBar dvrHudProgress,
      @NonNull TextView dvrHudTitle, @NonNull TextView dvrLocAll, @NonNull TextView dvrLocCloud,
      @NonNull TextView dvrLocDevice, @NonNull TextView dvrLocNas, @NonNull LinearLayout dvrLocRow,
      @NonNull LinearLayout dvrRecBox, @NonNull TextView dvrRecBoxDot,
      @NonNull TextView dvrRecBoxSub, @NonNull TextView dvrRecBoxTitle,
      @NonNull TextView dvrRecordBtn, @NonNull FrameLayout dvrRoot, @NonNull TextView dvrSeekBadge,
      @NonNull LinearLayout dvrStorageBtn, @NonNull TextView dvrStorageLabel,
      @NonNull ProgressBar dvrStorageMeter, @NonNull TextView dvrTabCatchup,
      @NonNull TextView dvrTabRecordings, @NonNull TextView dvrTabScheduled,
      @NonNull LinearLayout dvrTransportHud, @NonNull RecyclerView recyclerViewRecordings) {
    this.rootView = rootView;
    this.dvrBrowsePane = dvrBrowsePane;
    this.dvrBufferSpinner = dvrBufferSpinner;
    this.dvrEmptyState = dvrEmptyState;
    this.dvrFullPlayerView = dvrFullPlayerView;
    this.dvrFullscreenPane = dvrFullscreenPane;
    this.dvrHeaderTitle = dvrHeaderTitle;
    this.dvrHint = dvrHint;
    this.dvrHudBrand = dvrHudBrand;
    this.dvrHudClock = dvrHudClock;
    this.dvrHudDesc = dvrHudDesc;
    this.dvrHudDuration = dvrHudDuration;
    this.dvrHudMeta = dvrHudMeta;
    this.dvrHudPlayPause = dvrHudPlayPause;
    this.dvrHudPosition = dvrHudPosition;
    this.dvrHudPoster = dvrHudPoster;
    this.dvrHudProgress = dvrHudProgress;
    this.dvrHudTitle = dvrHudTitle;
    this.dvrLocAll = dvrLocAll;
    this.dvrLocCloud = dvrLocCloud;
    this.dvrLocDevice = dvrLocDevice;
    this.dvrLocNas = dvrLocNas;
    this.dvrLocRow = dvrLocRow;
    this.dvrRecBox = dvrRecBox;
    this.dvrRecBoxDot = dvrRecBoxDot;
    this.dvrRecBoxSub = dvrRecBoxSub;
    this.dvrRecBoxTitle = dvrRecBoxTitle;
    this.dvrRecordBtn = dvrRecordBtn;
    this.dvrRoot = dvrRoot;
    this.dvrSeekBadge = dvrSeekBadge;
    this.dvrStorageBtn = dvrStorageBtn;
    this.dvrStorageLabel = dvrStorageLabel;
    this.dvrStorageMeter = dvrStorageMeter;
    this.dvrTabCatchup = dvrTabCatchup;
    this.dvrTabRecordings = dvrTabRecordings;
    this.dvrTabScheduled = dvrTabScheduled;
    this.dvrTransportHud = dvrTransportHud;
    this.recyclerViewRecordings = recyclerViewRecordings;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDvrRecordingsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root gets no layout params from a parent and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDvrRecordingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false even when a parent exists, because the parent only supplies
    // layout params. The optional attach is then done once by addView.
    View root = inflater.inflate(R.layout.activity_dvr_recordings, parent, false);
    // With the flag true the parent must be non-null, as addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDvrRecordingsBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error message.
    int id;
    // Ids are checked in this fixed order and the first null ends the search, so the error names
    // only the earliest missing view. For example, if both dvrHint and dvrTabCatchup are absent,
    // the message names dvrHint.
    missingId: {
      id = R.id.dvrBrowsePane;
      LinearLayout dvrBrowsePane = ViewBindings.findChildViewById(rootView, id);
      if (dvrBrowsePane == null) {
        break missingId;
      }

      id = R.id.dvrBufferSpinner;
      ProgressBar dvrBufferSpinner = ViewBindings.findChildViewById(rootView, id);
      if (dvrBufferSpinner == null) {
        break missingId;
      }

      id = R.id.dvrEmptyState;
      TextView dvrEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (dvrEmptyState == null) {
        break missingId;
      }

      // The generic lookup returns the declared PlayerView type through an unchecked cast. A view
      // of another class under this id would throw ClassCastException at this assignment instead
      // of the missing-view error.
      id = R.id.dvrFullPlayerView;
      PlayerView dvrFullPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (dvrFullPlayerView == null) {
        break missingId;
      }

      id = R.id.dvrFullscreenPane;
      FrameLayout dvrFullscreenPane = ViewBindings.findChildViewById(rootView, id);
      if (dvrFullscreenPane == null) {
        break missingId;
      }

      id = R.id.dvrHeaderTitle;
      TextView dvrHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (dvrHeaderTitle == null) {
        break missingId;
      }

      id = R.id.dvrHint;
      TextView dvrHint = ViewBindings.findChildViewById(rootView, id);
      if (dvrHint == null) {
        break missingId;
      }

      id = R.id.dvrHudBrand;
      TextView dvrHudBrand = ViewBindings.findChildViewById(rootView, id);
      if (dvrHudBrand == null) {
        break missingId;
      }

      id = R.id.dvrHudClock;
      TextView dvrHudClock = ViewBindings.findChildViewById(rootView, id);
      if (dvrHudClock == null) {
        break missingId;
      }

      id = R.id.dvrHudDesc;
      TextView dvrHudDesc = ViewBindings.findChildViewById(rootView, id);
      if (dvrHudDesc == null) {
        break missingId;
      }

      id = R.id.dvrHudDuration;
      TextView dvrHudDuration = ViewBindings.findChildViewById(rootView, id);
      if (dvrHudDuration == null) {
        break missingId;
      }

      id = R.id.dvrHudMeta;
      TextView dvrHudMeta = ViewBindings.findChildViewById(rootView, id);
      if (dvrHudMeta == null) {
        break missingId;
      }

      id = R.id.dvrHudPlayPause;
      TextView dvrHudPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (dvrHudPlayPause == null) {
        break missingId;
      }

      id = R.id.dvrHudPosition;
      TextView dvrHudPosition = ViewBindings.findChildViewById(rootView, id);
      if (dvrHudPosition == null) {
        break missingId;
      }

      id = R.id.dvrHudPoster;
      ImageView dvrHudPoster = ViewBindings.findChildViewById(rootView, id);
      if (dvrHudPoster == null) {
        break missingId;
      }

      id = R.id.dvrHudProgress;
      SeekBar dvrHudProgress = ViewBindings.findChildViewById(rootView, id);
      if (dvrHudProgress == null) {
        break missingId;
      }

      id = R.id.dvrHudTitle;
      TextView dvrHudTitle = ViewBindings.findChildViewById(rootView, id);
      if (dvrHudTitle == null) {
        break missingId;
      }

      id = R.id.dvrLocAll;
      TextView dvrLocAll = ViewBindings.findChildViewById(rootView, id);
      if (dvrLocAll == null) {
        break missingId;
      }

      id = R.id.dvrLocCloud;
      TextView dvrLocCloud = ViewBindings.findChildViewById(rootView, id);
      if (dvrLocCloud == null) {
        break missingId;
      }

      id = R.id.dvrLocDevice;
      TextView dvrLocDevice = ViewBindings.findChildViewById(rootView, id);
      if (dvrLocDevice == null) {
        break missingId;
      }

      id = R.id.dvrLocNas;
      TextView dvrLocNas = ViewBindings.findChildViewById(rootView, id);
      if (dvrLocNas == null) {
        break missingId;
      }

      id = R.id.dvrLocRow;
      LinearLayout dvrLocRow = ViewBindings.findChildViewById(rootView, id);
      if (dvrLocRow == null) {
        break missingId;
      }

      id = R.id.dvrRecBox;
      LinearLayout dvrRecBox = ViewBindings.findChildViewById(rootView, id);
      if (dvrRecBox == null) {
        break missingId;
      }

      id = R.id.dvrRecBoxDot;
      TextView dvrRecBoxDot = ViewBindings.findChildViewById(rootView, id);
      if (dvrRecBoxDot == null) {
        break missingId;
      }

      id = R.id.dvrRecBoxSub;
      TextView dvrRecBoxSub = ViewBindings.findChildViewById(rootView, id);
      if (dvrRecBoxSub == null) {
        break missingId;
      }

      id = R.id.dvrRecBoxTitle;
      TextView dvrRecBoxTitle = ViewBindings.findChildViewById(rootView, id);
      if (dvrRecBoxTitle == null) {
        break missingId;
      }

      id = R.id.dvrRecordBtn;
      TextView dvrRecordBtn = ViewBindings.findChildViewById(rootView, id);
      if (dvrRecordBtn == null) {
        break missingId;
      }

      // The root is cast here, after twenty-seven lookups, and id is not updated. A root that is
      // not a FrameLayout throws ClassCastException instead of the missing-view error, and none of
      // the lookups below run. No null check is needed because rootView is the non-null argument.
      FrameLayout dvrRoot = (FrameLayout) rootView;

      id = R.id.dvrSeekBadge;
      TextView dvrSeekBadge = ViewBindings.findChildViewById(rootView, id);
      if (dvrSeekBadge == null) {
        break missingId;
      }

      id = R.id.dvrStorageBtn;
      LinearLayout dvrStorageBtn = ViewBindings.findChildViewById(rootView, id);
      if (dvrStorageBtn == null) {
        break missingId;
      }

      id = R.id.dvrStorageLabel;
      TextView dvrStorageLabel = ViewBindings.findChildViewById(rootView, id);
      if (dvrStorageLabel == null) {
        break missingId;
      }

      id = R.id.dvrStorageMeter;
      ProgressBar dvrStorageMeter = ViewBindings.findChildViewById(rootView, id);
      if (dvrStorageMeter == null) {
        break missingId;
      }

      id = R.id.dvrTabCatchup;
      TextView dvrTabCatchup = ViewBindings.findChildViewById(rootView, id);
      if (dvrTabCatchup == null) {
        break missingId;
      }

      id = R.id.dvrTabRecordings;
      TextView dvrTabRecordings = ViewBindings.findChildViewById(rootView, id);
      if (dvrTabRecordings == null) {
        break missingId;
      }

      id = R.id.dvrTabScheduled;
      TextView dvrTabScheduled = ViewBindings.findChildViewById(rootView, id);
      if (dvrTabScheduled == null) {
        break missingId;
      }

      id = R.id.dvrTransportHud;
      LinearLayout dvrTransportHud = ViewBindings.findChildViewById(rootView, id);
      if (dvrTransportHud == null) {
        break missingId;
      }

      // Last lookup; a failure here still reports through id like every earlier one.
      id = R.id.recyclerViewRecordings;
      RecyclerView recyclerViewRecordings = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewRecordings == null) {
        break missingId;
      }

      // Reached only when all thirty-six lookups pass; this second cast of rootView cannot fail,
      // because the same cast already succeeded above.
      return new ActivityDvrRecordingsBinding((FrameLayout) rootView, dvrBrowsePane, dvrBufferSpinner,
          dvrEmptyState, dvrFullPlayerView, dvrFullscreenPane, dvrHeaderTitle, dvrHint, dvrHudBrand,
          dvrHudClock, dvrHudDesc, dvrHudDuration, dvrHudMeta, dvrHudPlayPause, dvrHudPosition,
          dvrHudPoster, dvrHudProgress, dvrHudTitle, dvrLocAll, dvrLocCloud, dvrLocDevice, dvrLocNas,
          dvrLocRow, dvrRecBox, dvrRecBoxDot, dvrRecBoxSub, dvrRecBoxTitle, dvrRecordBtn, dvrRoot,
          dvrSeekBadge, dvrStorageBtn, dvrStorageLabel, dvrStorageMeter, dvrTabCatchup,
          dvrTabRecordings, dvrTabScheduled, dvrTransportHud, recyclerViewRecordings);
    }
    // Only a failed lookup can reach this point, never the root cast, so the reported id belongs
    // to a view that findChildViewById could not find.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null means callers of bind or inflate never receive a
    // partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
