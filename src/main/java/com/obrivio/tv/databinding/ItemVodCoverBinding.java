/*
 * Binds the item_vod_cover layout, whose LinearLayout root holds a cover image and three text
 * views. inflate creates the tree and hands it to bind. bind resolves the four children in order
 * and returns an immutable holder, or throws on the first one it cannot find.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ItemVodCoverBinding implements ViewBinding {
    /**
     * Returned from getRoot; the cast in bind requires the layout root to be a LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView vodCover;

    @NonNull
    public final TextView vodNewRibbon;

    @NonNull
    public final TextView vodProviderBadge;

    @NonNull
    public final TextView vodTitle;

    private ItemVodCoverBinding(@NonNull LinearLayout rootView, @NonNull ImageView vodCover,
            @NonNull TextView vodNewRibbon, @NonNull TextView vodProviderBadge, @NonNull TextView vodTitle) {
        this.rootView = rootView;
        this.vodCover = vodCover;
        this.vodNewRibbon = vodNewRibbon;
        this.vodProviderBadge = vodProviderBadge;
        this.vodTitle = vodTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemVodCoverBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemVodCoverBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflates detached so attachment can be done separately with addView; parent must be
        // non-null whenever attachToParent is true.
        View root = inflater.inflate(R.layout.item_vod_cover, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemVodCoverBinding bind(@NonNull View rootView) {
        int id;
        // Lookup order is vodCover, vodNewRibbon, vodProviderBadge, vodTitle, and id always holds
        // the one being searched when a break happens.
        missingId: {
            id = R.id.vodCover;
            ImageView vodCover = ViewBindings.findChildViewById(rootView, id);
            if (vodCover == null) {
                break missingId;
            }

            id = R.id.vodNewRibbon;
            TextView vodNewRibbon = ViewBindings.findChildViewById(rootView, id);
            if (vodNewRibbon == null) {
                break missingId;
            }

            id = R.id.vodProviderBadge;
            TextView vodProviderBadge = ViewBindings.findChildViewById(rootView, id);
            if (vodProviderBadge == null) {
                break missingId;
            }

            id = R.id.vodTitle;
            TextView vodTitle = ViewBindings.findChildViewById(rootView, id);
            if (vodTitle == null) {
                break missingId;
            }

            // All four lookups have passed at this point; a root that is not a LinearLayout still
            // fails here with ClassCastException.
            return new ItemVodCoverBinding((LinearLayout) rootView, vodCover, vodNewRibbon, vodProviderBadge,
                    vodTitle);
        }
        // If vodProviderBadge is missing, the message is "Missing required view with ID:
        // <package>:id/vodProviderBadge", and vodTitle is never looked up.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
