/*
 * Gives typed access to the poster image and three text views of the item_tmdb_result layout. Both
 * inflate overloads end in bind, which can also be called on a view that is already inflated. bind
 * looks up every required child once and either builds an immutable holder or throws.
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

/**
 * ViewBinding for {@code item_tmdb_result.xml}.
 */
public final class ItemTmdbResultBinding implements ViewBinding {
    /**
     * Returned by getRoot; bind casts the root to LinearLayout, so a root of any other type fails
     * with ClassCastException.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView poster;

    @NonNull
    public final TextView ratingText;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView yearText;

    private ItemTmdbResultBinding(@NonNull LinearLayout rootView,
            @NonNull ImageView poster,
            @NonNull TextView ratingText,
            @NonNull TextView titleText,
            @NonNull TextView yearText) {
        this.rootView = rootView;
        this.poster = poster;
        this.ratingText = ratingText;
        this.titleText = titleText;
        this.yearText = yearText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemTmdbResultBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root receives no layout params from a container and is not attached
        // to anything.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemTmdbResultBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false and adding the view afterwards still lets parent supply
        // layout params; parent must be non-null whenever attachToParent is true.
        View root = inflater.inflate(R.layout.item_tmdb_result, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemTmdbResultBinding bind(@NonNull View rootView) {
        int id;
        // id is set before each lookup, so a break leaves it naming the first missing view; if
        // ratingText is absent, the message reads "Missing required view with ID:
        // <package>:id/ratingText".
        missingId: {
            id = R.id.poster;
            ImageView poster = ViewBindings.findChildViewById(rootView, id);
            if (poster == null) { break missingId; }

            id = R.id.ratingText;
            TextView ratingText = ViewBindings.findChildViewById(rootView, id);
            if (ratingText == null) { break missingId; }

            id = R.id.titleText;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) { break missingId; }

            id = R.id.yearText;
            TextView yearText = ViewBindings.findChildViewById(rootView, id);
            if (yearText == null) { break missingId; }

            return new ItemTmdbResultBinding((LinearLayout) rootView, poster, ratingText, titleText, yearText);
        }
        throw new NullPointerException(
                "Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
