/*
 * Holds typed references to the views of the activity_credentials layout, whose root must be a
 * ScrollView. The inflate overloads build the view tree and pass it to bind. Bind looks up each of
 * twelve required child views by id and hands them to the private constructor. Callers then read
 * the public final fields and give getRoot to the activity or to a parent. The fields are set once
 * at construction, so an instance only ever refers to the tree it was bound to.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ActivityCredentialsBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot; its ScrollView type comes from the cast in
   * bind.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnAddProvider;

  @NonNull
  public final Button btnBackCredentials;

  @NonNull
  public final Button btnSaveCredentials;

  /**
   * Typed as TextView, so only TextView methods are available on it without a further cast.
   */
  @NonNull
  public final TextView btnTogglePassword;

  @NonNull
  public final TextView capacityHint;

  @NonNull
  public final TextView credStatusText;

  @NonNull
  public final TextView extraProvidersHint;

  @NonNull
  public final EditText inputBaseUrl;

  @NonNull
  public final EditText inputPassword;

  @NonNull
  public final EditText inputUsername;

  /**
   * A plain LinearLayout; this binding adds no children to it, so anything shown inside comes from
   * the layout file or from callers.
   */
  @NonNull
  public final LinearLayout providerListContainer;

  @NonNull
  public final TextView providerListEmpty;

  /**
   * Private, so bind is the only way to get an instance, and every view stored here has already
   * passed a null check there.
   */
  private ActivityCredentialsBinding(@NonNull ScrollView rootView, @NonNull Button btnAddProvider,
      @NonNull Button btnBackCredentials, @NonNull Button btnSaveCredentials,
      @NonNull TextView btnTogglePassword, @NonNull TextView capacityHint,
      @NonNull TextView credStatusText, @NonNull TextView extraProvidersHint,
      @NonNull EditText inputBaseUrl, @NonNull EditText inputPassword,
      @NonNull EditText inputUsername, @NonNull LinearLayout providerListContainer,
      @NonNull TextView providerListEmpty) {
    this.rootView = rootView;
    this.btnAddProvider = btnAddProvider;
    this.btnBackCredentials = btnBackCredentials;
    this.btnSaveCredentials = btnSaveCredentials;
    this.btnTogglePassword = btnTogglePassword;
    this.capacityHint = capacityHint;
    this.credStatusText = credStatusText;
    this.extraProvidersHint = extraProvidersHint;
    this.inputBaseUrl = inputBaseUrl;
    this.inputPassword = inputPassword;
    this.inputUsername = inputUsername;
    this.providerListContainer = providerListContainer;
    this.providerListEmpty = providerListEmpty;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCredentialsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the root gets no layout params from a parent and is attached
    // nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCredentialsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when a parent is given, because the parent is used only to build layout
    // params. Attaching is done by addView below, so the view is added at most once.
    View root = inflater.inflate(R.layout.activity_credentials, parent, false);
    // A true flag needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCredentialsBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error message.
    int id;
    // Each lookup sets id before searching. When a check breaks out, id names the first missing
    // view in this order, and no later view is searched.
    missingId: {
      id = R.id.btnAddProvider;
      Button btnAddProvider = ViewBindings.findChildViewById(rootView, id);
      if (btnAddProvider == null) {
        break missingId;
      }

      id = R.id.btnBackCredentials;
      Button btnBackCredentials = ViewBindings.findChildViewById(rootView, id);
      if (btnBackCredentials == null) {
        break missingId;
      }

      id = R.id.btnSaveCredentials;
      Button btnSaveCredentials = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveCredentials == null) {
        break missingId;
      }

      id = R.id.btnTogglePassword;
      TextView btnTogglePassword = ViewBindings.findChildViewById(rootView, id);
      if (btnTogglePassword == null) {
        break missingId;
      }

      id = R.id.capacityHint;
      TextView capacityHint = ViewBindings.findChildViewById(rootView, id);
      if (capacityHint == null) {
        break missingId;
      }

      id = R.id.credStatusText;
      TextView credStatusText = ViewBindings.findChildViewById(rootView, id);
      if (credStatusText == null) {
        break missingId;
      }

      id = R.id.extraProvidersHint;
      TextView extraProvidersHint = ViewBindings.findChildViewById(rootView, id);
      if (extraProvidersHint == null) {
        break missingId;
      }

      id = R.id.inputBaseUrl;
      EditText inputBaseUrl = ViewBindings.findChildViewById(rootView, id);
      if (inputBaseUrl == null) {
        break missingId;
      }

      id = R.id.inputPassword;
      EditText inputPassword = ViewBindings.findChildViewById(rootView, id);
      if (inputPassword == null) {
        break missingId;
      }

      id = R.id.inputUsername;
      EditText inputUsername = ViewBindings.findChildViewById(rootView, id);
      if (inputUsername == null) {
        break missingId;
      }

      id = R.id.providerListContainer;
      LinearLayout providerListContainer = ViewBindings.findChildViewById(rootView, id);
      if (providerListContainer == null) {
        break missingId;
      }

      id = R.id.providerListEmpty;
      TextView providerListEmpty = ViewBindings.findChildViewById(rootView, id);
      if (providerListEmpty == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeed; the cast throws ClassCastException if the
      // layout's root is not a ScrollView.
      return new ActivityCredentialsBinding((ScrollView) rootView, btnAddProvider,
          btnBackCredentials, btnSaveCredentials, btnTogglePassword, capacityHint, credStatusText,
          extraProvidersHint, inputBaseUrl, inputPassword, inputUsername, providerListContainer,
          providerListEmpty);
    }
    // getResourceName turns the numeric id into a readable name in the form package:type/entry, so
    // the message shows a name rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
