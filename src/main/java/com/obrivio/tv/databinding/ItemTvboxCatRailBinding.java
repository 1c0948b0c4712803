/*
 * Binds the item_tvbox_cat_rail layout: three children found by id, plus the root itself exposed
 * under a second name. inflate hands its result to bind, and bind throws instead of returning a
 * partly filled holder. The root must be a FrameLayout, both for getRoot and for catRailRoot.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ItemTvboxCatRailBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    /**
     * Declared as plain View, so any widget type with this id binds without a cast failure.
     */
    @NonNull
    public final View catRailAccent;

    @NonNull
    public final TextView catRailLabel;

    @NonNull
    public final TextView catRailProviderBadge;

    /**
     * The same object as rootView, obtained by casting rather than by lookup.
     */
    @NonNull
    public final FrameLayout catRailRoot;

    private ItemTvboxCatRailBinding(@NonNull FrameLayout rootView, @NonNull View catRailAccent,
            @NonNull TextView catRailLabel, @NonNull TextView catRailProviderBadge,
            @NonNull FrameLayout catRailRoot) {
        this.rootView = rootView;
        this.catRailAccent = catRailAccent;
        this.catRailLabel = catRailLabel;
        this.catRailProviderBadge = catRailProviderBadge;
        this.catRailRoot = catRailRoot;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemTvboxCatRailBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemTvboxCatRailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // When attaching, parent.addView runs after inflation, so a null parent is allowed only
        // with attachToParent false.
        View root = inflater.inflate(R.layout.item_tvbox_cat_rail, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemTvboxCatRailBinding bind(@NonNull View rootView) {
        int id;
        // The three lookups set id first, so the thrown message names whichever of catRailAccent,
        // catRailLabel or catRailProviderBadge was not found first.
        missingId: {
            id = R.id.catRailAccent;
            View catRailAccent = ViewBindings.findChildViewById(rootView, id);
            if (catRailAccent == null) {
                break missingId;
            }

            id = R.id.catRailLabel;
            TextView catRailLabel = ViewBindings.findChildViewById(rootView, id);
            if (catRailLabel == null) {
                break missingId;
            }

            id = R.id.catRailProviderBadge;
            TextView catRailProviderBadge = ViewBindings.findChildViewById(rootView, id);
            if (catRailProviderBadge == null) {
                break missingId;
            }

            // The root is cast instead of searched for, because findChildViewById searches only
            // the descendants of rootView and would not match the root's own id.
            FrameLayout catRailRoot = (FrameLayout) rootView;

            return new ItemTvboxCatRailBinding((FrameLayout) rootView, catRailAccent, catRailLabel,
                    catRailProviderBadge, catRailRoot);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
