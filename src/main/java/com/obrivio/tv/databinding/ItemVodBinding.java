/*
 * Holds a cover image and two text views of the item_vod layout, whose root is a MaterialCardView.
 * Inflating routes through bind, which finds each child by id and builds the holder only when all
 * three exist.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.obrivio.tv.R;

public final class ItemVodBinding implements ViewBinding {
    /**
     * The casts in bind and getRoot's return type both require the layout root to be a
     * MaterialCardView.
     */
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final ImageView vodCover;

    @NonNull
    public final TextView vodMeta;

    @NonNull
    public final TextView vodName;

    private ItemVodBinding(@NonNull MaterialCardView rootView, @NonNull ImageView vodCover,
            @NonNull TextView vodMeta, @NonNull TextView vodName) {
        this.rootView = rootView;
        this.vodCover = vodCover;
        this.vodMeta = vodMeta;
        this.vodName = vodName;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemVodBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemVodBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The inflater is given the parent for layout params, but attachment happens separately
        // through addView, and only when attachToParent is true.
        View root = inflater.inflate(R.layout.item_vod, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemVodBinding bind(@NonNull View rootView) {
        int id;
        // Lookup order is vodCover, vodMeta, vodName; a break at any step skips the constructor
        // and reaches the throw.
        missingId: {
            id = R.id.vodCover;
            ImageView vodCover = ViewBindings.findChildViewById(rootView, id);
            if (vodCover == null) {
                break missingId;
            }

            id = R.id.vodMeta;
            TextView vodMeta = ViewBindings.findChildViewById(rootView, id);
            if (vodMeta == null) {
                break missingId;
            }

            id = R.id.vodName;
            TextView vodName = ViewBindings.findChildViewById(rootView, id);
            if (vodName == null) {
                break missingId;
            }

            return new ItemVodBinding((MaterialCardView) rootView, vodCover, vodMeta, vodName);
        }
        // For example, a missing vodMeta yields "Missing required view with ID:
        // <package>:id/vodMeta".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
