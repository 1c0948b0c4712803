/*
 * Binds the three text views of the item_track_picker_row layout to public final fields. The
 * inflate overloads create the row and pass it to bind, which resolves the children in a fixed
 * order. A holder is only ever returned with every field set; otherwise bind throws.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;

public final class ItemTrackPickerRowBinding implements ViewBinding {
    /**
     * Exposed through getRoot; the cast in bind requires the layout root to be a LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView trackCheck;

    @NonNull
    public final TextView trackCodec;

    @NonNull
    public final TextView trackLabel;

    private ItemTrackPickerRowBinding(@NonNull LinearLayout rootView, @NonNull TextView trackCheck,
            @NonNull TextView trackCodec, @NonNull TextView trackLabel) {
        this.rootView = rootView;
        this.trackCheck = trackCheck;
        this.trackCodec = trackCodec;
        this.trackLabel = trackLabel;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemTrackPickerRowBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and no attachment, leaving the caller to place the returned
        // root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemTrackPickerRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToParent is never forwarded to the inflater; the view is added by hand afterwards,
        // so a null parent with true fails at addView.
        View root = inflater.inflate(R.layout.item_track_picker_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemTrackPickerRowBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in the order trackCheck, trackCodec, trackLabel, and the first null exits
        // the block with id still holding that view's id.
        missingId: {
            id = R.id.trackCheck;
            TextView trackCheck = ViewBindings.findChildViewById(rootView, id);
            if (trackCheck == null) {
                break missingId;
            }

            id = R.id.trackCodec;
            TextView trackCodec = ViewBindings.findChildViewById(rootView, id);
            if (trackCodec == null) {
                break missingId;
            }

            id = R.id.trackLabel;
            TextView trackLabel = ViewBindings.findChildViewById(rootView, id);
            if (trackLabel == null) {
                break missingId;
            }

            return new ItemTrackPickerRowBinding((LinearLayout) rootView, trackCheck, trackCodec, trackLabel);
        }
        // getResourceName turns the int id into a readable name such as "<package>:id/trackCodec"
        // for the exception text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
