/*
 * Binds the item_vod_category layout: one text child found by id, and the FrameLayout root exposed
 * as catRoot as well as through getRoot. inflate passes the new view to bind, which casts the root
 * and checks for the title view.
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

public final class ItemVodCategoryBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    /**
     * The same object as the root; bind assigns it by casting instead of a lookup.
     */
    @NonNull
    public final FrameLayout catRoot;

    @NonNull
    public final TextView catTitle;

    private ItemVodCategoryBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout catRoot,
            @NonNull TextView catTitle) {
        this.rootView = rootView;
        this.catRoot = catRoot;
        this.catTitle = catTitle;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemVodCategoryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemVodCategoryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent only supplies layout params here; it receives the view through addView when
        // attachToParent is true, which requires a non-null parent.
        View root = inflater.inflate(R.layout.item_vod_category, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemVodCategoryBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // This cast runs before any id is assigned, so a non-FrameLayout root fails with
            // ClassCastException rather than the missing-view exception.
            FrameLayout catRoot = (FrameLayout) rootView;

            id = R.id.catTitle;
            TextView catTitle = ViewBindings.findChildViewById(rootView, id);
            // The only break in the block comes after id is set to catTitle, so the thrown message
            // can only ever name catTitle.
            if (catTitle == null) {
                break missingId;
            }

            return new ItemVodCategoryBinding((FrameLayout) rootView, catRoot, catTitle);
        }
        // Builds the readable name, for example "<package>:id/catTitle", from the id left by the
        // failed lookup.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
