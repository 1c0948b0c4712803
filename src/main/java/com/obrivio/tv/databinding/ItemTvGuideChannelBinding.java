/*
 * Wraps the item_tv_guide_channel layout, whose FrameLayout root holds five text views, an image
 * view and a progress bar, all exposed as typed fields. Inflation and binding are split: inflate
 * builds the view tree, and bind resolves all seven children before any holder exists. Because the
 * fields are final and set only in the private constructor, a binding never changes which views it
 * points to after bind returns.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ItemTvGuideChannelBinding implements ViewBinding {
    /**
     * getRoot returns this view; bind casts the root to FrameLayout, so the layout's top element
     * must be one.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final TextView guideChBell;

    @NonNull
    public final ImageView guideChLogo;

    @NonNull
    public final TextView guideChName;

    @NonNull
    public final TextView guideChNext;

    @NonNull
    public final TextView guideChNum;

    @NonNull
    public final TextView guideChProgram;

    /**
     * Typed as ProgressBar, so the view with this id must be a ProgressBar or a subclass;
     * otherwise the assignment from the generic lookup fails with ClassCastException.
     */
    @NonNull
    public final ProgressBar guideChProgress;

    private ItemTvGuideChannelBinding(@NonNull FrameLayout rootView, @NonNull TextView guideChBell,
            @NonNull ImageView guideChLogo, @NonNull TextView guideChName, @NonNull TextView guideChNext,
            @NonNull TextView guideChNum, @NonNull TextView guideChProgram, @NonNull ProgressBar guideChProgress) {
        this.rootView = rootView;
        this.guideChBell = guideChBell;
        this.guideChLogo = guideChLogo;
        this.guideChName = guideChName;
        this.guideChNext = guideChNext;
        this.guideChNum = guideChNum;
        this.guideChProgram = guideChProgram;
        this.guideChProgress = guideChProgress;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemTvGuideChannelBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemTvGuideChannelBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Uses the two-step pattern of inflating detached and then calling addView only when
        // asked, so parent is required to be non-null in that case.
        View root = inflater.inflate(R.layout.item_tv_guide_channel, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemTvGuideChannelBinding bind(@NonNull View rootView) {
        int id;
        // Seven lookups run in order, and a single missing view stops the rest; if guideChNext is
        // absent, guideChNum, guideChProgram and guideChProgress are never searched for.
        missingId: {
            id = R.id.guideChBell;
            TextView guideChBell = ViewBindings.findChildViewById(rootView, id);
            if (guideChBell == null) {
                break missingId;
            }

            id = R.id.guideChLogo;
            ImageView guideChLogo = ViewBindings.findChildViewById(rootView, id);
            if (guideChLogo == null) {
                break missingId;
            }

            id = R.id.guideChName;
            TextView guideChName = ViewBindings.findChildViewById(rootView, id);
            if (guideChName == null) {
                break missingId;
            }

            id = R.id.guideChNext;
            TextView guideChNext = ViewBindings.findChildViewById(rootView, id);
            if (guideChNext == null) {
                break missingId;
            }

            id = R.id.guideChNum;
            TextView guideChNum = ViewBindings.findChildViewById(rootView, id);
            if (guideChNum == null) {
                break missingId;
            }

            id = R.id.guideChProgram;
            TextView guideChProgram = ViewBindings.findChildViewById(rootView, id);
            if (guideChProgram == null) {
                break missingId;
            }

            id = R.id.guideChProgress;
            // The last lookup: reaching the constructor means none of the seven lookups returned
            // null.
            ProgressBar guideChProgress = ViewBindings.findChildViewById(rootView, id);
            if (guideChProgress == null) {
                break missingId;
            }

            return new ItemTvGuideChannelBinding((FrameLayout) rootView, guideChBell, guideChLogo, guideChName,
                    guideChNext, guideChNum, guideChProgram, guideChProgress);
        }
        // The exception text uses the id left by the failed step, so it names exactly one view
        // even if several are absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
