/*
 * Binds the thumbnail, title, synopsis, runtime, progress bar, watched icon and unseen marker of a
 * premium episode item. inflate builds the item and passes it to bind. bind looks up seven
 * children by id in declaration order and takes premEpRoot from the root itself by a cast. The
 * first absent child stops binding and is named in the thrown NullPointerException. Because
 * premEpRoot and rootView are the same LinearLayout, changes made through either one affect the
 * same view.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ItemPremiumEpisodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar premEpProgress;

  /**
   * Same object as rootView; bind gets it by a cast, not by an id lookup.
   */
  @NonNull
  public final LinearLayout premEpRoot;

  @NonNull
  public final TextView premEpRuntime;

  @NonNull
  public final TextView premEpSyn;

  @NonNull
  public final ImageView premEpThumb;

  @NonNull
  public final TextView premEpTitle;

  /**
   * Declared as a plain View, so any view type may stand at this id; only View methods are
   * available without a cast.
   */
  @NonNull
  public final View premEpUnseen;

  @NonNull
  public final ImageView premEpWatched;

  private ItemPremiumEpisodeBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar premEpProgress, @NonNull LinearLayout premEpRoot,
      @NonNull TextView premEpRuntime, @NonNull TextView premEpSyn, @NonNull ImageView premEpThumb,
      @NonNull TextView premEpTitle, @NonNull View premEpUnseen,
      @NonNull ImageView premEpWatched) {
    this.rootView = rootView;
    this.premEpProgress = premEpProgress;
    this.premEpRoot = premEpRoot;
    this.premEpRuntime = premEpRuntime;
    this.premEpSyn = premEpSyn;
    this.premEpThumb = premEpThumb;
    this.premEpTitle = premEpTitle;
    this.premEpUnseen = premEpUnseen;
    this.premEpWatched = premEpWatched;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPremiumEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPremiumEpisodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent supplies layout params only; attaching waits for the explicit addView below.
    View root = inflater.inflate(R.layout.item_premium_episode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPremiumEpisodeBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Each break leaves id set to the id being sought, so the message after the block names that
    // view.
    missingId: {
      id = R.id.premEpProgress;
      ProgressBar premEpProgress = ViewBindings.findChildViewById(rootView, id);
      if (premEpProgress == null) {
        break missingId;
      }

      // The cast comes after the first lookup, so a root that is not a LinearLayout and lacks
      // premEpProgress reports the missing id, while one that has it throws ClassCastException
      // here.
      LinearLayout premEpRoot = (LinearLayout) rootView;

      id = R.id.premEpRuntime;
      TextView premEpRuntime = ViewBindings.findChildViewById(rootView, id);
      if (premEpRuntime == null) {
        break missingId;
      }

      id = R.id.premEpSyn;
      TextView premEpSyn = ViewBindings.findChildViewById(rootView, id);
      if (premEpSyn == null) {
        break missingId;
      }

      id = R.id.premEpThumb;
      ImageView premEpThumb = ViewBindings.findChildViewById(rootView, id);
      if (premEpThumb == null) {
        break missingId;
      }

      id = R.id.premEpTitle;
      TextView premEpTitle = ViewBindings.findChildViewById(rootView, id);
      if (premEpTitle == null) {
        break missingId;
      }

      id = R.id.premEpUnseen;
      View premEpUnseen = ViewBindings.findChildViewById(rootView, id);
      if (premEpUnseen == null) {
        break missingId;
      }

      id = R.id.premEpWatched;
      ImageView premEpWatched = ViewBindings.findChildViewById(rootView, id);
      if (premEpWatched == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order, which is alphabetical by field name;
      // swapping two views of the same type, such as premEpSyn and premEpTitle, would still
      // compile but would bind the wrong view.
      return new ItemPremiumEpisodeBinding((LinearLayout) rootView, premEpProgress, premEpRoot,
          premEpRuntime, premEpSyn, premEpThumb, premEpTitle, premEpUnseen, premEpWatched);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
