/*
 * Gives typed access to the views of the weather screen layout, one of them typed as the app's
 * WeatherAnimationView. Either inflate overload loads the layout unattached, optionally adds it to
 * the parent, and hands the result to bind. bind looks up each required view by id and either
 * builds the binding or throws for the first missing id. The root FrameLayout is stored both as
 * rootView and as premWxRoot, which are the same object, and every field is final once the private
 * constructor runs.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;
import com.obrivio.tv.ui.widget.WeatherAnimationView;

/**
 * Only bind creates instances, so any binding obtained holds a non-null reference for every field.
 */
public final class ActivityPremiumWeatherBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout premWxAlerts;

  @NonNull
  public final TextView premWxCity;

  @NonNull
  public final TextView premWxCond;

  @NonNull
  public final LinearLayout premWxDaily;

  @NonNull
  public final ScrollView premWxFull;

  @NonNull
  public final TextView premWxHeroMeta;

  @NonNull
  public final LinearLayout premWxHourly;

  @NonNull
  public final TextView premWxIcon;

  @NonNull
  public final LinearLayout premWxMini;

  @NonNull
  public final TextView premWxMiniAlert;

  @NonNull
  public final TextView premWxMiniCity;

  @NonNull
  public final TextView premWxMiniCond;

  @NonNull
  public final TextView premWxMiniCta;

  @NonNull
  public final TextView premWxMiniIcon;

  @NonNull
  public final TextView premWxMiniTemp;

  /**
   * Filled from the root view itself rather than a lookup, so it is the object getRoot returns.
   */
  @NonNull
  public final FrameLayout premWxRoot;

  /**
   * The layout must declare this id with WeatherAnimationView or a subclass. Any other view class
   * under the id makes the generic lookup's cast throw ClassCastException in bind.
   */
  @NonNull
  public final WeatherAnimationView premWxScene;

  @NonNull
  public final LinearLayout premWxStats;

  @NonNull
  public final TextView premWxTemp;

  /**
   * Parameter order must match the call in bind exactly. Most parameters are TextView, so a swap
   * compiles and silently binds the wrong view.
   */
  private ActivityPremiumWeatherBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout premWxAlerts, @NonNull TextView premWxCity, @NonNull TextView premWxCond,
      @NonNull LinearLayout premWxDaily, @NonNull ScrollView premWxFull,
      @NonNull TextView premWxHeroMeta, @NonNull LinearLayout premWxHourly,
      @NonNull TextView premWxIcon, @NonNull LinearLayout premWxMini,
      @NonNull TextView premWxMiniAlert, @NonNull TextView premWxMiniCity,
      @NonNull TextView premWxMiniCond, @NonNull TextView premWxMiniCta,
      @NonNull TextView premWxMiniIcon, @NonNull TextView premWxMiniTemp,
      @NonNull FrameLayout premWxRoot, @NonNull WeatherAnimationView premWxScene,
      @NonNull LinearLayout premWxStats, @NonNull TextView premWxTemp) {
    this.rootView = rootView;
    this.premWxAlerts = premWxAlerts;
    this.premWxCity = premWxCity;
    this.premWxCond = premWxCond;
    this.premWxDaily = premWxDaily;
    this.premWxFull = premWxFull;
    this.premWxHeroMeta = premWxHeroMeta;
    this.premWxHourly = premWxHourly;
    this.premWxIcon = premWxIcon;
    this.premWxMini = premWxMini;
    this.premWxMiniAlert = premWxMiniAlert;
    this.premWxMiniCity = premWxMiniCity;
    this.premWxMiniCond = premWxMiniCond;
    this.premWxMiniCta = premWxMiniCta;
    this.premWxMiniIcon = premWxMiniIcon;
    this.premWxMiniTemp = premWxMiniTemp;
    this.premWxRoot = premWxRoot;
    this.premWxScene = premWxScene;
    this.premWxStats = premWxStats;
    this.premWxTemp = premWxTemp;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPremiumWeatherBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent, so LayoutInflater drops the root's layout
    // parameters from the XML.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPremiumWeatherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout root for bind; attaching is done by
    // addView instead.
    View root = inflater.inflate(R.layout.activity_premium_weather, parent, false);
    // True with a null parent makes addView run on null and throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree containing these ids. rootView has to be a FrameLayout; if it is not,
   * the cast below throws ClassCastException once the lookups before it have found their views.
   */
  @NonNull
  public static ActivityPremiumWeatherBinding bind(@NonNull View rootView) {
    int id;
    // Any break lands after this block with id still holding the failed lookup. The block's only
    // normal exit is the return.
    missingId: {
      id = R.id.premWxAlerts;
      // A null result means the id is not present under rootView. The lookups run in this fixed
      // order and stop at the first null.
      LinearLayout premWxAlerts = ViewBindings.findChildViewById(rootView, id);
      if (premWxAlerts == null) {
        break missingId;
      }

      id = R.id.premWxCity;
      TextView premWxCity = ViewBindings.findChildViewById(rootView, id);
      if (premWxCity == null) {
        break missingId;
      }

      id = R.id.premWxCond;
      TextView premWxCond = ViewBindings.findChildViewById(rootView, id);
      if (premWxCond == null) {
        break missingId;
      }

      id = R.id.premWxDaily;
      LinearLayout premWxDaily = ViewBindings.findChildViewById(rootView, id);
      if (premWxDaily == null) {
        break missingId;
      }

      id = R.id.premWxFull;
      ScrollView premWxFull = ViewBindings.findChildViewById(rootView, id);
      if (premWxFull == null) {
        break missingId;
      }

      id = R.id.premWxHeroMeta;
      TextView premWxHeroMeta = ViewBindings.findChildViewById(rootView, id);
      if (premWxHeroMeta == null) {
        break missingId;
      }

      id = R.id.premWxHourly;
      LinearLayout premWxHourly = ViewBindings.findChildViewById(rootView, id);
      if (premWxHourly == null) {
        break missingId;
      }

      id = R.id.premWxIcon;
      TextView premWxIcon = ViewBindings.findChildViewById(rootView, id);
      if (premWxIcon == null) {
        break missingId;
      }

      id = R.id.premWxMini;
      LinearLayout premWxMini = ViewBindings.findChildViewById(rootView, id);
      if (premWxMini == null) {
        break missingId;
      }

      id = R.id.premWxMiniAlert;
      TextView premWxMiniAlert = ViewBindings.findChildViewById(rootView, id);
      if (premWxMiniAlert == null) {
        break missingId;
      }

      id = R.id.premWxMiniCity;
      TextView premWxMiniCity = ViewBindings.findChildViewById(rootView, id);
      if (premWxMiniCity == null) {
        break missingId;
      }

      id = R.id.premWxMiniCond;
      TextView premWxMiniCond = ViewBindings.findChildViewById(rootView, id);
      if (premWxMiniCond == null) {
        break missingId;
      }

      id = R.id.premWxMiniCta;
      TextView premWxMiniCta = ViewBindings.findChildViewById(rootView, id);
      if (premWxMiniCta == null) {
        break missingId;
      }

      id = R.id.premWxMiniIcon;
      TextView premWxMiniIcon = ViewBindings.findChildViewById(rootView, id);
      if (premWxMiniIcon == null) {
        break missingId;
      }

      id = R.id.premWxMiniTemp;
      TextView premWxMiniTemp = ViewBindings.findChildViewById(rootView, id);
      if (premWxMiniTemp == null) {
        break missingId;
      }

      // No lookup for the root, so id keeps the previous value. An exception from this cast is not
      // turned into the missing-view message.
      FrameLayout premWxRoot = (FrameLayout) rootView;

      id = R.id.premWxScene;
      WeatherAnimationView premWxScene = ViewBindings.findChildViewById(rootView, id);
      if (premWxScene == null) {
        break missingId;
      }

      id = R.id.premWxStats;
      LinearLayout premWxStats = ViewBindings.findChildViewById(rootView, id);
      if (premWxStats == null) {
        break missingId;
      }

      id = R.id.premWxTemp;
      TextView premWxTemp = ViewBindings.findChildViewById(rootView, id);
      if (premWxTemp == null) {
        break missingId;
      }

      // Reached only after all lookups succeed. rootView and premWxRoot passed here are the same
      // FrameLayout.
      return new ActivityPremiumWeatherBinding((FrameLayout) rootView, premWxAlerts, premWxCity,
          premWxCond, premWxDaily, premWxFull, premWxHeroMeta, premWxHourly, premWxIcon, premWxMini,
          premWxMiniAlert, premWxMiniCity, premWxMiniCond, premWxMiniCta, premWxMiniIcon,
          premWxMiniTemp, premWxRoot, premWxScene, premWxStats, premWxTemp);
    }
    // Runs only after a break. Converting id to its resource name, e.g.
    // "com.obrivio.tv:id/premWxScene", makes the absent view identifiable.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first absent view is reported, even if later ids in the order are missing too.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
