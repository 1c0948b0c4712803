/*
 * Holds typed references to the views of the view_premium_guide_ctx layout, built the same way as
 * the guide binding. inflate creates the tree and may attach it, then bind finds four required
 * descendants by id, fails with a NullPointerException naming the first one missing, and passes
 * them to the private constructor. The root FrameLayout is stored twice, as the private root and
 * as premGuideCtxRoot.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

/**
 * Binding for {@code R.layout.view_premium_guide_ctx}.
 */
public final class ViewPremiumGuideCtxBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final LinearLayout premGuideCtxItems;

    @NonNull
    public final TextView premGuideCtxKicker;

    @NonNull
    public final LinearLayout premGuideCtxPanel;

    /**
     * Same object as rootView and getRoot(), not a separate child, so changes made through either
     * one affect the same view.
     */
    @NonNull
    public final FrameLayout premGuideCtxRoot;

    @NonNull
    public final TextView premGuideCtxTitle;

    private ViewPremiumGuideCtxBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout premGuideCtxItems,
            @NonNull TextView premGuideCtxKicker, @NonNull LinearLayout premGuideCtxPanel,
            @NonNull FrameLayout premGuideCtxRoot, @NonNull TextView premGuideCtxTitle) {
        this.rootView = rootView;
        this.premGuideCtxItems = premGuideCtxItems;
        this.premGuideCtxKicker = premGuideCtxKicker;
        this.premGuideCtxPanel = premGuideCtxPanel;
        this.premGuideCtxRoot = premGuideCtxRoot;
        this.premGuideCtxTitle = premGuideCtxTitle;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewPremiumGuideCtxBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewPremiumGuideCtxBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // false so that bind gets the layout's root, not the parent. Attaching is done by the
        // addView below, which throws a NullPointerException when attachToParent is true and
        // parent is null.
        View root = inflater.inflate(R.layout.view_premium_guide_ctx, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewPremiumGuideCtxBinding bind(@NonNull View rootView) {
        int id;
        id = R.id.premGuideCtxItems;
        LinearLayout premGuideCtxItems = ViewBindings.findChildViewById(rootView, id);
        if (premGuideCtxItems != null) {
            id = R.id.premGuideCtxKicker;
            TextView premGuideCtxKicker = ViewBindings.findChildViewById(rootView, id);
            if (premGuideCtxKicker != null) {
                id = R.id.premGuideCtxPanel;
                LinearLayout premGuideCtxPanel = ViewBindings.findChildViewById(rootView, id);
                if (premGuideCtxPanel != null) {
                    // Taken from rootView instead of looked up, because findChildViewById searches
                    // only descendants and would not return the root even if it carried this id.
                    // The cast throws ClassCastException if the root is not a FrameLayout.
                    FrameLayout premGuideCtxRoot = (FrameLayout) rootView;
                    id = R.id.premGuideCtxTitle;
                    TextView premGuideCtxTitle = ViewBindings.findChildViewById(rootView, id);
                    if (premGuideCtxTitle != null) {
                        return new ViewPremiumGuideCtxBinding((FrameLayout) rootView, premGuideCtxItems,
                                premGuideCtxKicker, premGuideCtxPanel, premGuideCtxRoot, premGuideCtxTitle);
                    }
                }
            }
        }
        // id still holds the id of the lookup that failed; premGuideCtxRoot is never the one
        // named, since it is not looked up.
        throw new NullPointerException("Missing required view with ID: " .concat(rootView.getResources().getResourceName(id)));
    }
}
