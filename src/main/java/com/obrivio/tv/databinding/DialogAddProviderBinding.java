/*
 * Gives typed access to the six EditText inputs, two LinearLayout containers and three TextViews
 * of the dialog_add_provider layout, whose root is a ScrollView. inflate builds the tree and hands
 * its root to bind. bind finds each of the eleven children in a fixed order and throws a
 * NullPointerException naming the first one missing; only after all eleven are found does it call
 * the private constructor. The root has no named field of its own and is reached only through
 * getRoot.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

/**
 * Only bind creates instances, so every field is non-null, and all of them are final.
 */
public final class DialogAddProviderBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText dlgInputBaseUrl;

  @NonNull
  public final EditText dlgInputEpgUrl;

  @NonNull
  public final EditText dlgInputM3uUrl;

  @NonNull
  public final EditText dlgInputName;

  @NonNull
  public final EditText dlgInputPassword;

  @NonNull
  public final EditText dlgInputUsername;

  @NonNull
  public final LinearLayout dlgM3uFields;

  @NonNull
  public final TextView dlgModeM3u;

  @NonNull
  public final TextView dlgModeXtream;

  @NonNull
  public final TextView dlgStatusText;

  @NonNull
  public final LinearLayout dlgXtreamFields;

  /**
   * The constructor is private and only stores references. The parameter order must match the call
   * in bind, because most arguments are EditText or TextView and a swap would compile and silently
   * bind the wrong view.
   */
  private DialogAddProviderBinding(@NonNull ScrollView rootView,
      @NonNull EditText dlgInputBaseUrl, @NonNull EditText dlgInputEpgUrl,
      @NonNull EditText dlgInputM3uUrl, @NonNull EditText dlgInputName,
      @NonNull EditText dlgInputPassword, @NonNull EditText dlgInputUsername,
      @NonNull LinearLayout dlgM3uFields, @NonNull TextView dlgModeM3u,
      @NonNull TextView dlgModeXtream, @NonNull TextView dlgStatusText,
      @NonNull LinearLayout dlgXtreamFields) {
    this.rootView = rootView;
    this.dlgInputBaseUrl = dlgInputBaseUrl;
    this.dlgInputEpgUrl = dlgInputEpgUrl;
    this.dlgInputM3uUrl = dlgInputM3uUrl;
    this.dlgInputName = dlgInputName;
    this.dlgInputPassword = dlgInputPassword;
    this.dlgInputUsername = dlgInputUsername;
    this.dlgM3uFields = dlgM3uFields;
    this.dlgModeM3u = dlgModeM3u;
    this.dlgModeXtream = dlgModeXtream;
    this.dlgStatusText = dlgStatusText;
    this.dlgXtreamFields = dlgXtreamFields;
  }

  /**
   * Returns the ScrollView that was passed to bind.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAddProviderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When parent is given, it supplies layout parameters only. Attaching happens afterwards through
   * addView, so attachToParent true needs a non-null parent.
   */
  @NonNull
  public static DialogAddProviderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_add_provider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Views are checked in field order, and the first absent one ends the search, so the views after
   * it are never looked up. findChildViewById searches below rootView only, so the root's own ID
   * is not among those checked.
   */
  @NonNull
  public static DialogAddProviderBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.dlgInputBaseUrl;
      EditText dlgInputBaseUrl = ViewBindings.findChildViewById(rootView, id);
      if (dlgInputBaseUrl == null) {
        break missingId;
      }

      id = R.id.dlgInputEpgUrl;
      EditText dlgInputEpgUrl = ViewBindings.findChildViewById(rootView, id);
      if (dlgInputEpgUrl == null) {
        break missingId;
      }

      id = R.id.dlgInputM3uUrl;
      EditText dlgInputM3uUrl = ViewBindings.findChildViewById(rootView, id);
      if (dlgInputM3uUrl == null) {
        break missingId;
      }

      id = R.id.dlgInputName;
      EditText dlgInputName = ViewBindings.findChildViewById(rootView, id);
      if (dlgInputName == null) {
        break missingId;
      }

      id = R.id.dlgInputPassword;
      EditText dlgInputPassword = ViewBindings.findChildViewById(rootView, id);
      if (dlgInputPassword == null) {
        break missingId;
      }

      id = R.id.dlgInputUsername;
      EditText dlgInputUsername = ViewBindings.findChildViewById(rootView, id);
      if (dlgInputUsername == null) {
        break missingId;
      }

      id = R.id.dlgM3uFields;
      LinearLayout dlgM3uFields = ViewBindings.findChildViewById(rootView, id);
      if (dlgM3uFields == null) {
        break missingId;
      }

      id = R.id.dlgModeM3u;
      TextView dlgModeM3u = ViewBindings.findChildViewById(rootView, id);
      if (dlgModeM3u == null) {
        break missingId;
      }

      id = R.id.dlgModeXtream;
      TextView dlgModeXtream = ViewBindings.findChildViewById(rootView, id);
      if (dlgModeXtream == null) {
        break missingId;
      }

      id = R.id.dlgStatusText;
      TextView dlgStatusText = ViewBindings.findChildViewById(rootView, id);
      if (dlgStatusText == null) {
        break missingId;
      }

      id = R.id.dlgXtreamFields;
      LinearLayout dlgXtreamFields = ViewBindings.findChildViewById(rootView, id);
      if (dlgXtreamFields == null) {
        break missingId;
      }

      // The cast to ScrollView happens only after all eleven lookups succeed. A root of another
      // type that has all its children therefore fails here with ClassCastException, not with the
      // NullPointerException below.
      return new DialogAddProviderBinding((ScrollView) rootView, dlgInputBaseUrl, dlgInputEpgUrl,
          dlgInputM3uUrl, dlgInputName, dlgInputPassword, dlgInputUsername, dlgM3uFields,
          dlgModeM3u, dlgModeXtream, dlgStatusText, dlgXtreamFields);
    }
    // id names the last lookup attempted, which is the one that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
