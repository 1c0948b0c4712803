/*
 * Binds the item_vod_card layout, the largest holder here: fourteen children found by id plus the
 * root exposed a second time. The two inflate overloads create the tree and pass it to bind; bind
 * can also wrap an existing view. bind walks the ids in a fixed order, keeping the current id in
 * one variable so a single throw site can report whichever lookup failed. A holder is returned
 * only once all fifteen public view fields resolve, and they stay fixed for its lifetime.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ItemVodCardBinding implements ViewBinding {
    /**
     * getRoot returns this FrameLayout; cardRoot refers to the same object.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final LinearLayout actionPopup;

    @NonNull
    public final TextView badgeFavorite;

    @NonNull
    public final TextView badgeWatchLater;

    @NonNull
    public final CardView card;

    /**
     * Set from the root cast, not from an id lookup, so it is always identical to getRoot().
     */
    @NonNull
    public final FrameLayout cardRoot;

    @NonNull
    public final LinearLayout cardStack;

    /**
     * Declared as plain View, so it binds whatever widget type the layout uses for this id.
     */
    @NonNull
    public final View focusRing;

    @NonNull
    public final TextView holdHint;

    @NonNull
    public final TextView optionClassic;

    @NonNull
    public final TextView optionFavorite;

    @NonNull
    public final TextView optionWatchLater;

    @NonNull
    public final ImageView poster;

    @NonNull
    public final ImageView posterReflection;

    @NonNull
    public final FrameLayout reflectionContainer;

    @NonNull
    public final TextView title;

    /**
     * Parameters follow the field order, with rootView first and cardRoot receiving the same
     * instance as rootView.
     */
    private ItemVodCardBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout actionPopup,
            @NonNull TextView badgeFavorite, @NonNull TextView badgeWatchLater, @NonNull CardView card,
            @NonNull FrameLayout cardRoot, @NonNull LinearLayout cardStack, @NonNull View focusRing,
            @NonNull TextView holdHint, @NonNull TextView optionClassic, @NonNull TextView optionFavorite,
            @NonNull TextView optionWatchLater, @NonNull ImageView poster, @NonNull ImageView posterReflection,
            @NonNull FrameLayout reflectionContainer, @NonNull TextView title) {
        this.rootView = rootView;
        this.actionPopup = actionPopup;
        this.badgeFavorite = badgeFavorite;
        this.badgeWatchLater = badgeWatchLater;
        this.card = card;
        this.cardRoot = cardRoot;
        this.cardStack = cardStack;
        this.focusRing = focusRing;
        this.holdHint = holdHint;
        this.optionClassic = optionClassic;
        this.optionFavorite = optionFavorite;
        this.optionWatchLater = optionWatchLater;
        this.poster = poster;
        this.posterReflection = posterReflection;
        this.reflectionContainer = reflectionContainer;
        this.title = title;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemVodCardBinding inflate(@NonNull LayoutInflater inflater) {
        // A convenience form that leaves the root detached and without parent layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemVodCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToParent is applied through addView after inflation; passing true with a null
        // parent throws at that call.
        View root = inflater.inflate(R.layout.item_vod_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemVodCardBinding bind(@NonNull View rootView) {
        int id;
        // Each step assigns id before searching, so after a break id holds the id of the first
        // view in this sequence that was not found.
        missingId: {
            id = R.id.actionPopup;
            LinearLayout actionPopup = ViewBindings.findChildViewById(rootView, id);
            if (actionPopup == null) {
                break missingId;
            }

            id = R.id.badgeFavorite;
            TextView badgeFavorite = ViewBindings.findChildViewById(rootView, id);
            if (badgeFavorite == null) {
                break missingId;
            }

            id = R.id.badgeWatchLater;
            TextView badgeWatchLater = ViewBindings.findChildViewById(rootView, id);
            if (badgeWatchLater == null) {
                break missingId;
            }

            // card must be a CardView or a subclass; the generic lookup is cast on assignment.
            id = R.id.card;
            CardView card = ViewBindings.findChildViewById(rootView, id);
            if (card == null) {
                break missingId;
            }

            // Comes between the card and cardStack lookups and leaves id unchanged; casting is
            // needed because findChildViewById matches only descendants, never the root.
            FrameLayout cardRoot = (FrameLayout) rootView;

            id = R.id.cardStack;
            LinearLayout cardStack = ViewBindings.findChildViewById(rootView, id);
            if (cardStack == null) {
                break missingId;
            }

            id = R.id.focusRing;
            View focusRing = ViewBindings.findChildViewById(rootView, id);
            if (focusRing == null) {
                break missingId;
            }

            id = R.id.holdHint;
            TextView holdHint = ViewBindings.findChildViewById(rootView, id);
            if (holdHint == null) {
                break missingId;
            }

            id = R.id.optionClassic;
            TextView optionClassic = ViewBindings.findChildViewById(rootView, id);
            if (optionClassic == null) {
                break missingId;
            }

            id = R.id.optionFavorite;
            TextView optionFavorite = ViewBindings.findChildViewById(rootView, id);
            if (optionFavorite == null) {
                break missingId;
            }

            id = R.id.optionWatchLater;
            TextView optionWatchLater = ViewBindings.findChildViewById(rootView, id);
            if (optionWatchLater == null) {
                break missingId;
            }

            id = R.id.poster;
            ImageView poster = ViewBindings.findChildViewById(rootView, id);
            if (poster == null) {
                break missingId;
            }

            id = R.id.posterReflection;
            ImageView posterReflection = ViewBindings.findChildViewById(rootView, id);
            if (posterReflection == null) {
                break missingId;
            }

            id = R.id.reflectionContainer;
            FrameLayout reflectionContainer = ViewBindings.findChildViewById(rootView, id);
            if (reflectionContainer == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // Reached only when all fourteen lookups return non-null; the root is cast a second
            // time here for the rootView parameter.
            return new ItemVodCardBinding((FrameLayout) rootView, actionPopup, badgeFavorite, badgeWatchLater, card,
                    cardRoot, cardStack, focusRing, holdHint, optionClassic, optionFavorite, optionWatchLater, poster,
                    posterReflection, reflectionContainer, title);
        }
        // Looks up the resource name of the failed id, so a missing holdHint is reported as
        // "<package>:id/holdHint".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
