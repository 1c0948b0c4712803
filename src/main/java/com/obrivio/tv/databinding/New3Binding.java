/*
 * Wraps the new3 layout, whose LinearLayout root has no children with required ids, so the binding
 * holds only the root view.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obrivio.tv.R;

public final class New3Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private New3Binding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static New3Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static New3Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // With attach off, the parent only shapes layout params; addView below needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.new3, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static New3Binding bind(@NonNull View rootView) {
    // Casting null succeeds in Java, so without this test a binding whose getRoot() returns null
    // could be built.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a LinearLayout throws ClassCastException here.
    return new New3Binding((LinearLayout) rootView);
  }
}
