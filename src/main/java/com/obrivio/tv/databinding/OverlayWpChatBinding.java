/*
 * Binds the views of the overlay_wp_chat layout (two EditTexts, a RecyclerView, a
 * HorizontalScrollView, several LinearLayouts and TextViews including twelve numbered emoji cells)
 * to typed final fields so callers reach them without repeated lookups. Both inflate overloads
 * inflate the layout detached, optionally add it to a parent, and hand the root to bind. bind
 * looks up each required child id and passes the results to the private constructor. If any id is
 * absent, bind stops at the first one and throws with that id's resource name, so an instance
 * never exists with a null field. The root FrameLayout is exposed through getRoot and also as
 * wpChatRoot.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class OverlayWpChatBinding implements ViewBinding {
  /**
   * Top view of the inflated layout; bind stores the same object in wpChatRoot, so both references
   * point at one FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView wpChatClose;

  @NonNull
  public final LinearLayout wpChatEmojiGrid;

  @NonNull
  public final TextView wpChatEmojiToggle;

  @NonNull
  public final TextView wpChatGifBtn;

  @NonNull
  public final EditText wpChatInput;

  @NonNull
  public final LinearLayout wpChatInputRow;

  @NonNull
  public final TextView wpChatJumpToLive;

  @NonNull
  public final TextView wpChatLeave;

  @NonNull
  public final RecyclerView wpChatList;

  @NonNull
  public final TextView wpChatNameContinue;

  @NonNull
  public final LinearLayout wpChatNameGate;

  @NonNull
  public final EditText wpChatNameInput;

  @NonNull
  public final LinearLayout wpChatPanel;

  /**
   * Not found by id: bind assigns the root view itself here, which is why no R.id lookup exists
   * for it.
   */
  @NonNull
  public final FrameLayout wpChatRoot;

  @NonNull
  public final TextView wpChatSend;

  /**
   * Fields, constructor parameters and bind's lookups all list the emoji cells in string order (1,
   * 10, 11, 12, 2 through 9). The constructor call is positional, so all three lists must stay in
   * the same order when one is edited.
   */
  @NonNull
  public final TextView wpEmoji1;

  @NonNull
  public final TextView wpEmoji10;

  @NonNull
  public final TextView wpEmoji11;

  @NonNull
  public final TextView wpEmoji12;

  @NonNull
  public final TextView wpEmoji2;

  @NonNull
  public final TextView wpEmoji3;

  @NonNull
  public final TextView wpEmoji4;

  @NonNull
  public final TextView wpEmoji5;

  @NonNull
  public final TextView wpEmoji6;

  @NonNull
  public final TextView wpEmoji7;

  @NonNull
  public final TextView wpEmoji8;

  @NonNull
  public final TextView wpEmoji9;

  @NonNull
  public final HorizontalScrollView wpQuickRepliesScroll;

  @NonNull
  public final LinearLayout wpQuickReplyRow;

  /**
   * Private so instances come only from bind, which has already checked that every argument is
   * non-null; it only stores references and looks nothing up.
   */
  private OverlayWpChatBinding(@NonNull FrameLayout rootView, @NonNull TextView wpChatClose,
      @NonNull LinearLayout wpChatEmojiGrid, @NonNull TextView wpChatEmojiToggle,
      @NonNull TextView wpChatGifBtn, @NonNull EditText wpChatInput,
      @NonNull LinearLayout wpChatInputRow, @NonNull TextView wpChatJumpToLive,
      @NonNull TextView wpChatLeave, @NonNull RecyclerView wpChatList,
      @NonNull TextView wpChatNameContinue, @NonNull LinearLayout wpChatNameGate,
      @NonNull EditText wpChatNameInput, @NonNull LinearLayout wpChatPanel,
      @NonNull FrameLayout wpChatRoot, @NonNull TextView wpChatSend, @NonNull TextView wpEmoji1,
      @NonNull TextView wpEmoji10, @NonNull TextView wpEmoji11, @NonNull TextView wpEmoji12,
      @NonNull TextView wpEmoji2, @NonNull TextView wpEmoji3, @NonNull TextView wpEmoji4,
      @NonNull TextView wpEmoji5, @NonNull TextView wpEmoji6, @NonNull TextView wpEmoji7,
      @NonNull TextView wpEmoji8, @NonNull TextView wpEmoji9,
      @NonNull HorizontalScrollView wpQuickRepliesScroll, @NonNull LinearLayout wpQuickReplyRow) {
    this.rootView = rootView;
    this.wpChatClose = wpChatClose;
    this.wpChatEmojiGrid = wpChatEmojiGrid;
    this.wpChatEmojiToggle = wpChatEmojiToggle;
    this.wpChatGifBtn = wpChatGifBtn;
    this.wpChatInput = wpChatInput;
    this.wpChatInputRow = wpChatInputRow;
    this.wpChatJumpToLive = wpChatJumpToLive;
    this.wpChatLeave = wpChatLeave;
    this.wpChatList = wpChatList;
    this.wpChatNameContinue = wpChatNameContinue;
    this.wpChatNameGate = wpChatNameGate;
    this.wpChatNameInput = wpChatNameInput;
    this.wpChatPanel = wpChatPanel;
    this.wpChatRoot = wpChatRoot;
    this.wpChatSend = wpChatSend;
    this.wpEmoji1 = wpEmoji1;
    this.wpEmoji10 = wpEmoji10;
    this.wpEmoji11 = wpEmoji11;
    this.wpEmoji12 = wpEmoji12;
    this.wpEmoji2 = wpEmoji2;
    this.wpEmoji3 = wpEmoji3;
    this.wpEmoji4 = wpEmoji4;
    this.wpEmoji5 = wpEmoji5;
    this.wpEmoji6 = wpEmoji6;
    this.wpEmoji7 = wpEmoji7;
    this.wpEmoji8 = wpEmoji8;
    this.wpEmoji9 = wpEmoji9;
    this.wpQuickRepliesScroll = wpQuickRepliesScroll;
    this.wpQuickReplyRow = wpQuickReplyRow;
  }

  /**
   * Returns the layout's top view, the one a caller must add to a container itself when inflate
   * was called without attaching.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes from the XML are not resolved
   * against any container and the caller must attach and size the root.
   */
  @NonNull
  public static OverlayWpChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayWpChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when a parent is given: the parent still supplies layout
    // parameters for the root, and inflate returns the layout's own root rather than the parent,
    // which bind needs for its FrameLayout cast.
    View root = inflater.inflate(R.layout.overlay_wp_chat, parent, false);
    // Adding the root by hand attaches it as inflate(..., true) would, while the binding still
    // wraps the layout root instead of the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view that already holds this layout, not only one just inflated here; rootView
   * must be a FrameLayout with every required id among its descendants.
   */
  @NonNull
  public static OverlayWpChatBinding bind(@NonNull View rootView) {
    // Holds the id being looked up so a missing view can be named in the error.
    int id;
    // The labelled block lets every failed lookup jump to the single error path after it; reaching
    // the return at its end means all lookups succeeded.
    missingId: {
      // Each id is stored before its lookup so that, after a break, id still names the view that
      // was not found.
      id = R.id.wpChatClose;
      TextView wpChatClose = ViewBindings.findChildViewById(rootView, id);
      if (wpChatClose == null) {
        break missingId;
      }

      id = R.id.wpChatEmojiGrid;
      LinearLayout wpChatEmojiGrid = ViewBindings.findChildViewById(rootView, id);
      if (wpChatEmojiGrid == null) {
        break missingId;
      }

      id = R.id.wpChatEmojiToggle;
      TextView wpChatEmojiToggle = ViewBindings.findChildViewById(rootView, id);
      if (wpChatEmojiToggle == null) {
        break missingId;
      }

      id = R.id.wpChatGifBtn;
      TextView wpChatGifBtn = ViewBindings.findChildViewById(rootView, id);
      if (wpChatGifBtn == null) {
        break missingId;
      }

      id = R.id.wpChatInput;
      EditText wpChatInput = ViewBindings.findChildViewById(rootView, id);
      if (wpChatInput == null) {
        break missingId;
      }

      id = R.id.wpChatInputRow;
      LinearLayout wpChatInputRow = ViewBindings.findChildViewById(rootView, id);
      if (wpChatInputRow == null) {
        break missingId;
      }

      id = R.id.wpChatJumpToLive;
      TextView wpChatJumpToLive = ViewBindings.findChildViewById(rootView, id);
      if (wpChatJumpToLive == null) {
        break missingId;
      }

      id = R.id.wpChatLeave;
      TextView wpChatLeave = ViewBindings.findChildViewById(rootView, id);
      if (wpChatLeave == null) {
        break missingId;
      }

      id = R.id.wpChatList;
      RecyclerView wpChatList = ViewBindings.findChildViewById(rootView, id);
      if (wpChatList == null) {
        break missingId;
      }

      id = R.id.wpChatNameContinue;
      TextView wpChatNameContinue = ViewBindings.findChildViewById(rootView, id);
      if (wpChatNameContinue == null) {
        break missingId;
      }

      id = R.id.wpChatNameGate;
      LinearLayout wpChatNameGate = ViewBindings.findChildViewById(rootView, id);
      if (wpChatNameGate == null) {
        break missingId;
      }

      id = R.id.wpChatNameInput;
      EditText wpChatNameInput = ViewBindings.findChildViewById(rootView, id);
      if (wpChatNameInput == null) {
        break missingId;
      }

      id = R.id.wpChatPanel;
      LinearLayout wpChatPanel = ViewBindings.findChildViewById(rootView, id);
      if (wpChatPanel == null) {
        break missingId;
      }

      // The root is cast rather than looked up, since it is the view itself. If rootView is
      // another type this cast throws ClassCastException instead of the missing-view error below.
      FrameLayout wpChatRoot = (FrameLayout) rootView;

      id = R.id.wpChatSend;
      TextView wpChatSend = ViewBindings.findChildViewById(rootView, id);
      if (wpChatSend == null) {
        break missingId;
      }

      id = R.id.wpEmoji1;
      TextView wpEmoji1 = ViewBindings.findChildViewById(rootView, id);
      if (wpEmoji1 == null) {
        break missingId;
      }

      // Lookups run in string order, so if both wpEmoji2 and wpEmoji10 were absent, this check
      // fails first and the error names wpEmoji10.
      id = R.id.wpEmoji10;
      TextView wpEmoji10 = ViewBindings.findChildViewById(rootView, id);
      if (wpEmoji10 == null) {
        break missingId;
      }

      id = R.id.wpEmoji11;
      TextView wpEmoji11 = ViewBindings.findChildViewById(rootView, id);
      if (wpEmoji11 == null) {
        break missingId;
      }

      id = R.id.wpEmoji12;
      TextView wpEmoji12 = ViewBindings.findChildViewById(rootView, id);
      if (wpEmoji12 == null) {
        break missingId;
      }

      id = R.id.wpEmoji2;
      TextView wpEmoji2 = ViewBindings.findChildViewById(rootView, id);
      if (wpEmoji2 == null) {
        break missingId;
      }

      id = R.id.wpEmoji3;
      TextView wpEmoji3 = ViewBindings.findChildViewById(rootView, id);
      if (wpEmoji3 == null) {
        break missingId;
      }

      id = R.id.wpEmoji4;
      TextView wpEmoji4 = ViewBindings.findChildViewById(rootView, id);
      if (wpEmoji4 == null) {
        break missingId;
      }

      id = R.id.wpEmoji5;
      TextView wpEmoji5 = ViewBindings.findChildViewById(rootView, id);
      if (wpEmoji5 == null) {
        break missingId;
      }

      id = R.id.wpEmoji6;
      TextView wpEmoji6 = ViewBindings.findChildViewById(rootView, id);
      if (wpEmoji6 == null) {
        break missingId;
      }

      id = R.id.wpEmoji7;
      TextView wpEmoji7 = ViewBindings.findChildViewById(rootView, id);
      if (wpEmoji7 == null) {
        break missingId;
      }

      id = R.id.wpEmoji8;
      TextView wpEmoji8 = ViewBindings.findChildViewById(rootView, id);
      if (wpEmoji8 == null) {
        break missingId;
      }

      id = R.id.wpEmoji9;
      TextView wpEmoji9 = ViewBindings.findChildViewById(rootView, id);
      if (wpEmoji9 == null) {
        break missingId;
      }

      id = R.id.wpQuickRepliesScroll;
      HorizontalScrollView wpQuickRepliesScroll = ViewBindings.findChildViewById(rootView, id);
      if (wpQuickRepliesScroll == null) {
        break missingId;
      }

      id = R.id.wpQuickReplyRow;
      LinearLayout wpQuickReplyRow = ViewBindings.findChildViewById(rootView, id);
      if (wpQuickReplyRow == null) {
        break missingId;
      }

      // Every local is non-null here; rootView is cast again for the root field, so getRoot and
      // wpChatRoot return the same object.
      return new OverlayWpChatBinding((FrameLayout) rootView, wpChatClose, wpChatEmojiGrid,
          wpChatEmojiToggle, wpChatGifBtn, wpChatInput, wpChatInputRow, wpChatJumpToLive,
          wpChatLeave, wpChatList, wpChatNameContinue, wpChatNameGate, wpChatNameInput, wpChatPanel,
          wpChatRoot, wpChatSend, wpEmoji1, wpEmoji10, wpEmoji11, wpEmoji12, wpEmoji2, wpEmoji3,
          wpEmoji4, wpEmoji5, wpEmoji6, wpEmoji7, wpEmoji8, wpEmoji9, wpQuickRepliesScroll,
          wpQuickReplyRow);
    }
    // getResourceName gives a package:type/entry string, so a missing wpChatSend yields a message
    // ending in :id/wpChatSend, pointing at the layout entry to restore.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null means callers never receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
