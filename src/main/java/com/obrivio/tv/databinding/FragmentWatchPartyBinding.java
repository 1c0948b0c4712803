/*
 * Wraps the view tree of the fragment_watch_party layout so callers reach its 23 named children
 * through typed final fields instead of repeated id lookups. Callers either inflate, which builds
 * the tree and then delegates to bind, or call bind on a tree they already have. bind looks up
 * each child by id in a fixed order, casts the root to LinearLayout and passes everything to the
 * private constructor, so an instance exists only with all fields set. The first child that cannot
 * be found aborts construction with a NullPointerException naming its resource id.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

/**
 * The private constructor leaves bind as the only way to get an instance; the class holds nothing
 * but view references, so two bindings made from the same tree point at the same views.
 */
public final class FragmentWatchPartyBinding implements ViewBinding {
  /**
   * Root of the bound tree, kept private and handed out only through getRoot, which returns it
   * typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The four wpBtn fields are typed TextView, not Button; the binding stores them and attaches no
   * listener or text, so any click handling has to be set on them by the code holding the binding.
   */
  @NonNull
  public final TextView wpBtnJoinByCode;

  @NonNull
  public final TextView wpBtnRedeem;

  @NonNull
  public final TextView wpBtnStartHosting;

  @NonNull
  public final TextView wpBtnStopHosting;

  @NonNull
  public final EditText wpChatInput;

  /**
   * wpChatList and wpHostList are RecyclerViews; bind sets no adapter on either, so they show no
   * items until one is supplied.
   */
  @NonNull
  public final RecyclerView wpChatList;

  @NonNull
  public final LinearLayout wpChatPanel;

  @NonNull
  public final TextView wpChatSend;

  @NonNull
  public final LinearLayout wpDiscoveryCard;

  @NonNull
  public final LinearLayout wpHostCard;

  @NonNull
  public final LinearLayout wpHostControlsRow;

  @NonNull
  public final RecyclerView wpHostList;

  @NonNull
  public final TextView wpHostStatus;

  @NonNull
  public final TextView wpHostTitle;

  @NonNull
  public final TextView wpNoHostsLabel;

  @NonNull
  public final TextView wpNoStreamLabel;

  /**
   * The group and both radio buttons are bound as separate fields, so a caller can check or query
   * either button directly as well as reading the group's checked id.
   */
  @NonNull
  public final RadioGroup wpPrivacyGroup;

  @NonNull
  public final RadioButton wpPrivacyPrivate;

  @NonNull
  public final RadioButton wpPrivacyPublic;

  @NonNull
  public final LinearLayout wpPrivacyRow;

  @NonNull
  public final ProgressBar wpScanProgress;

  @NonNull
  public final TextView wpShareCodeLabel;

  @NonNull
  public final TextView wpViewerCount;

  /**
   * Only bind calls this, after every lookup has returned non-null, so the arguments are stored as
   * given without checks.
   */
  private FragmentWatchPartyBinding(@NonNull LinearLayout rootView,
      @NonNull TextView wpBtnJoinByCode, @NonNull TextView wpBtnRedeem,
      @NonNull TextView wpBtnStartHosting, @NonNull TextView wpBtnStopHosting,
      @NonNull EditText wpChatInput, @NonNull RecyclerView wpChatList,
      @NonNull LinearLayout wpChatPanel, @NonNull TextView wpChatSend,
      @NonNull LinearLayout wpDiscoveryCard, @NonNull LinearLayout wpHostCard,
      @NonNull LinearLayout wpHostControlsRow, @NonNull RecyclerView wpHostList,
      @NonNull TextView wpHostStatus, @NonNull TextView wpHostTitle,
      @NonNull TextView wpNoHostsLabel, @NonNull TextView wpNoStreamLabel,
      @NonNull RadioGroup wpPrivacyGroup, @NonNull RadioButton wpPrivacyPrivate,
      @NonNull RadioButton wpPrivacyPublic, @NonNull LinearLayout wpPrivacyRow,
      @NonNull ProgressBar wpScanProgress, @NonNull TextView wpShareCodeLabel,
      @NonNull TextView wpViewerCount) {
    this.rootView = rootView;
    this.wpBtnJoinByCode = wpBtnJoinByCode;
    this.wpBtnRedeem = wpBtnRedeem;
    this.wpBtnStartHosting = wpBtnStartHosting;
    this.wpBtnStopHosting = wpBtnStopHosting;
    this.wpChatInput = wpChatInput;
    this.wpChatList = wpChatList;
    this.wpChatPanel = wpChatPanel;
    this.wpChatSend = wpChatSend;
    this.wpDiscoveryCard = wpDiscoveryCard;
    this.wpHostCard = wpHostCard;
    this.wpHostControlsRow = wpHostControlsRow;
    this.wpHostList = wpHostList;
    this.wpHostStatus = wpHostStatus;
    this.wpHostTitle = wpHostTitle;
    this.wpNoHostsLabel = wpNoHostsLabel;
    this.wpNoStreamLabel = wpNoStreamLabel;
    this.wpPrivacyGroup = wpPrivacyGroup;
    this.wpPrivacyPrivate = wpPrivacyPrivate;
    this.wpPrivacyPublic = wpPrivacyPublic;
    this.wpPrivacyRow = wpPrivacyRow;
    this.wpScanProgress = wpScanProgress;
    this.wpShareCodeLabel = wpShareCodeLabel;
    this.wpViewerCount = wpViewerCount;
  }

  /**
   * Returns the view bind received; the covariant LinearLayout return type spares callers the cast
   * that a plain View from the ViewBinding interface would need.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater cannot build layout parameters for the root, so layout_
   * attributes on the root element are ignored; use the three-argument form with a parent when
   * they matter.
   */
  @NonNull
  public static FragmentWatchPartyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWatchPartyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout's own root rather than parent, which bind
    // needs for its cast, while parent, if given, still shapes the root's layout parameters;
    // attaching is done separately below.
    View root = inflater.inflate(R.layout.fragment_watch_party, parent, false);
    // With attachToParent true, parent must be non-null or addView throws NullPointerException;
    // with false, null is allowed.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional attach, so if a child is missing the exception is thrown with
    // the root already added to parent.
    return bind(root);
  }

  /**
   * Lookups run in field order and stop at the first miss; a view found under an id but of another
   * class throws ClassCastException at its assignment, and a root that is not a LinearLayout
   * throws ClassCastException at the final cast.
   */
  @NonNull
  public static FragmentWatchPartyBinding bind(@NonNull View rootView) {
    // Any missing child leaves the block with its id for the error message.
    int id;
    // The label and the later String local are both named missingId, which Java allows because
    // labels and variables use separate namespaces.
    missingId: {
      id = R.id.wpBtnJoinByCode;
      TextView wpBtnJoinByCode = ViewBindings.findChildViewById(rootView, id);
      if (wpBtnJoinByCode == null) {
        break missingId;
      }

      id = R.id.wpBtnRedeem;
      TextView wpBtnRedeem = ViewBindings.findChildViewById(rootView, id);
      if (wpBtnRedeem == null) {
        break missingId;
      }

      id = R.id.wpBtnStartHosting;
      TextView wpBtnStartHosting = ViewBindings.findChildViewById(rootView, id);
      if (wpBtnStartHosting == null) {
        break missingId;
      }

      id = R.id.wpBtnStopHosting;
      TextView wpBtnStopHosting = ViewBindings.findChildViewById(rootView, id);
      if (wpBtnStopHosting == null) {
        break missingId;
      }

      id = R.id.wpChatInput;
      EditText wpChatInput = ViewBindings.findChildViewById(rootView, id);
      if (wpChatInput == null) {
        break missingId;
      }

      id = R.id.wpChatList;
      RecyclerView wpChatList = ViewBindings.findChildViewById(rootView, id);
      if (wpChatList == null) {
        break missingId;
      }

      id = R.id.wpChatPanel;
      LinearLayout wpChatPanel = ViewBindings.findChildViewById(rootView, id);
      if (wpChatPanel == null) {
        break missingId;
      }

      id = R.id.wpChatSend;
      TextView wpChatSend = ViewBindings.findChildViewById(rootView, id);
      if (wpChatSend == null) {
        break missingId;
      }

      id = R.id.wpDiscoveryCard;
      LinearLayout wpDiscoveryCard = ViewBindings.findChildViewById(rootView, id);
      if (wpDiscoveryCard == null) {
        break missingId;
      }

      id = R.id.wpHostCard;
      LinearLayout wpHostCard = ViewBindings.findChildViewById(rootView, id);
      if (wpHostCard == null) {
        break missingId;
      }

      id = R.id.wpHostControlsRow;
      LinearLayout wpHostControlsRow = ViewBindings.findChildViewById(rootView, id);
      if (wpHostControlsRow == null) {
        break missingId;
      }

      id = R.id.wpHostList;
      RecyclerView wpHostList = ViewBindings.findChildViewById(rootView, id);
      if (wpHostList == null) {
        break missingId;
      }

      id = R.id.wpHostStatus;
      TextView wpHostStatus = ViewBindings.findChildViewById(rootView, id);
      if (wpHostStatus == null) {
        break missingId;
      }

      id = R.id.wpHostTitle;
      TextView wpHostTitle = ViewBindings.findChildViewById(rootView, id);
      if (wpHostTitle == null) {
        break missingId;
      }

      id = R.id.wpNoHostsLabel;
      TextView wpNoHostsLabel = ViewBindings.findChildViewById(rootView, id);
      if (wpNoHostsLabel == null) {
        break missingId;
      }

      id = R.id.wpNoStreamLabel;
      TextView wpNoStreamLabel = ViewBindings.findChildViewById(rootView, id);
      if (wpNoStreamLabel == null) {
        break missingId;
      }

      id = R.id.wpPrivacyGroup;
      RadioGroup wpPrivacyGroup = ViewBindings.findChildViewById(rootView, id);
      if (wpPrivacyGroup == null) {
        break missingId;
      }

      id = R.id.wpPrivacyPrivate;
      RadioButton wpPrivacyPrivate = ViewBindings.findChildViewById(rootView, id);
      if (wpPrivacyPrivate == null) {
        break missingId;
      }

      id = R.id.wpPrivacyPublic;
      RadioButton wpPrivacyPublic = ViewBindings.findChildViewById(rootView, id);
      if (wpPrivacyPublic == null) {
        break missingId;
      }

      id = R.id.wpPrivacyRow;
      LinearLayout wpPrivacyRow = ViewBindings.findChildViewById(rootView, id);
      if (wpPrivacyRow == null) {
        break missingId;
      }

      id = R.id.wpScanProgress;
      ProgressBar wpScanProgress = ViewBindings.findChildViewById(rootView, id);
      if (wpScanProgress == null) {
        break missingId;
      }

      id = R.id.wpShareCodeLabel;
      TextView wpShareCodeLabel = ViewBindings.findChildViewById(rootView, id);
      if (wpShareCodeLabel == null) {
        break missingId;
      }

      id = R.id.wpViewerCount;
      TextView wpViewerCount = ViewBindings.findChildViewById(rootView, id);
      if (wpViewerCount == null) {
        break missingId;
      }

      // Reached only when all 23 lookups found a view, which is what makes each @NonNull field
      // annotation hold.
      return new FragmentWatchPartyBinding((LinearLayout) rootView, wpBtnJoinByCode, wpBtnRedeem,
          wpBtnStartHosting, wpBtnStopHosting, wpChatInput, wpChatList, wpChatPanel, wpChatSend,
          wpDiscoveryCard, wpHostCard, wpHostControlsRow, wpHostList, wpHostStatus, wpHostTitle,
          wpNoHostsLabel, wpNoStreamLabel, wpPrivacyGroup, wpPrivacyPrivate, wpPrivacyPublic,
          wpPrivacyRow, wpScanProgress, wpShareCodeLabel, wpViewerCount);
    }
    // Reached only through a break, with id holding the lookup that failed. getResourceName yields
    // the full name, for example "com.obrivio.tv:id/wpChatSend", instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the fixed prefix followed by the resource name; getResourceName throws
    // Resources.NotFoundException instead if id has no name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
