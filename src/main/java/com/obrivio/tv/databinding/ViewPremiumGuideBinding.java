/*
 * Holds typed references to the views of the view_premium_guide layout so callers can reach them
 * without their own findViewById calls. The inflate methods build the view tree from that layout,
 * attach it to a parent only when asked, and pass the root to bind. bind looks up 41 required
 * descendants by id, checks each for null in a fixed order, and hands them with the root to the
 * private constructor. Every field is final and set once, so a binding stays tied to one view tree
 * for its whole life. A missing view ends bind with a NullPointerException naming its id, so bind
 * never returns a half-filled binding.
 */
package com.obrivio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrivio.tv.R;
import com.obrivio.tv.ui.premium.guide.TimelineHeader;

/**
 * Binding for {@code R.layout.view_premium_guide}.
 */
public final class ViewPremiumGuideBinding implements ViewBinding {
    /**
     * Kept private and reached only through getRoot(); it is the same object bind received, cast
     * to LinearLayout, so the layout's top element must be a LinearLayout or bind fails.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView premChannelHeaderSpacer;

    /**
     * Typed as EditText, so bind needs the view under this id to be an EditText or a subclass; the
     * binding attaches no text watcher or listener to it, and any input handling has to be added
     * by the caller.
     */
    @NonNull
    public final EditText premChannelSearch;

    @NonNull
    public final TextView premChannelSearchLabel;

    /**
     * The binding loads nothing into this ImageView; it shows whatever the layout gives it until a
     * caller sets an image.
     */
    @NonNull
    public final ImageView premGpvArt;

    @NonNull
    public final TextView premGpvBadge;

    @NonNull
    public final ImageView premGpvBd;

    @NonNull
    public final ImageView premGpvBdBlur;

    /**
     * Declared as a plain View, so any view class placed under this id satisfies bind; callers get
     * only View methods here unless they cast.
     */
    @NonNull
    public final View premGpvBdScrim;

    @NonNull
    public final TextView premGpvCredits;

    @NonNull
    public final TextView premGpvDesc;

    @NonNull
    public final TextView premGpvKick;

    @NonNull
    public final LinearLayout premGpvMeta;

    @NonNull
    public final TextView premGpvNext;

    @NonNull
    public final TextView premGpvNowLabel;

    /**
     * Needs the androidx ConstraintLayout library; a view of any other class under this id fails
     * the typed lookup in bind with a ClassCastException.
     */
    @NonNull
    public final ConstraintLayout premGpvPanel;

    /**
     * One of two media3 PlayerView fields, the other being premGpvPreviewPip; the binding only
     * holds the view and sets no player on either.
     */
    @NonNull
    public final PlayerView premGpvPip;

    @NonNull
    public final FrameLayout premGpvPlate;

    @NonNull
    public final TextView premGpvPreviewBadge;

    @NonNull
    public final TextView premGpvPreviewHint;

    @NonNull
    public final TextView premGpvPreviewLabel;

    @NonNull
    public final PlayerView premGpvPreviewPip;

    @NonNull
    public final FrameLayout premGpvPreviewVid;

    /**
     * Only the reference is kept; progress, maximum and visibility stay as the layout defines them
     * until a caller changes them.
     */
    @NonNull
    public final ProgressBar premGpvProg;

    @NonNull
    public final TextView premGpvTagCatchup;

    @NonNull
    public final TextView premGpvTagRec;

    @NonNull
    public final LinearLayout premGpvTags;

    @NonNull
    public final TextView premGpvTime;

    @NonNull
    public final TextView premGpvTitle;

    @NonNull
    public final FrameLayout premGpvVid;

    /**
     * One of two RecyclerView fields, the other being premRail; the binding sets no adapter or
     * layout manager on either, and a RecyclerView with no layout manager lays out no children.
     */
    @NonNull
    public final RecyclerView premGrid;

    @NonNull
    public final TextView premGuideClock;

    @NonNull
    public final TextView premNotifBadge;

    @NonNull
    public final LinearLayout premNotifBell;

    @NonNull
    public final LinearLayout premProviderTabs;

    @NonNull
    public final RecyclerView premRail;

    @NonNull
    public final LinearLayout premRailCollapsed;

    @NonNull
    public final TextView premRailCollapsedChevron;

    @NonNull
    public final TextView premRailCollapsedLabel;

    @NonNull
    public final LinearLayout premRailExpanded;

    @NonNull
    public final FrameLayout premRailHost;

    /**
     * TimelineHeader is an app class from the ui.premium.guide package, so changing its type means
     * updating this import, the field, the constructor parameter and the typed lookup in bind
     * together.
     */
    @NonNull
    public final TimelineHeader premTimeline;

    /**
     * Private, so instances come only from bind, which has already checked every argument for
     * null. Many parameters share a type, TextView above all, so the argument list in bind must
     * keep this exact order. Swapping two same-typed arguments still compiles and silently wires a
     * field to the wrong view.
     */
    private ViewPremiumGuideBinding(@NonNull LinearLayout rootView, @NonNull TextView premChannelHeaderSpacer,
            @NonNull EditText premChannelSearch, @NonNull TextView premChannelSearchLabel,
            @NonNull ImageView premGpvArt, @NonNull TextView premGpvBadge, @NonNull ImageView premGpvBd,
            @NonNull ImageView premGpvBdBlur, @NonNull View premGpvBdScrim,
            @NonNull TextView premGpvCredits, @NonNull TextView premGpvDesc, @NonNull TextView premGpvKick,
            @NonNull LinearLayout premGpvMeta, @NonNull TextView premGpvNext, @NonNull TextView premGpvNowLabel,
            @NonNull ConstraintLayout premGpvPanel, @NonNull PlayerView premGpvPip,
            @NonNull FrameLayout premGpvPlate, @NonNull TextView premGpvPreviewBadge,
            @NonNull TextView premGpvPreviewHint, @NonNull TextView premGpvPreviewLabel,
            @NonNull PlayerView premGpvPreviewPip, @NonNull FrameLayout premGpvPreviewVid,
            @NonNull ProgressBar premGpvProg, @NonNull TextView premGpvTagCatchup,
            @NonNull TextView premGpvTagRec, @NonNull LinearLayout premGpvTags,
            @NonNull TextView premGpvTime, @NonNull TextView premGpvTitle,
            @NonNull FrameLayout premGpvVid, @NonNull RecyclerView premGrid,
            @NonNull TextView premGuideClock, @NonNull TextView premNotifBadge,
            @NonNull LinearLayout premNotifBell, @NonNull LinearLayout premProviderTabs,
            @NonNull RecyclerView premRail, @NonNull LinearLayout premRailCollapsed,
            @NonNull TextView premRailCollapsedChevron, @NonNull TextView premRailCollapsedLabel,
            @NonNull LinearLayout premRailExpanded, @NonNull FrameLayout premRailHost,
            @NonNull TimelineHeader premTimeline) {
        // Each field is final and assigned exactly once here, so its reference cannot be replaced
        // later; binding another view tree means calling bind again and getting a new instance.
        this.rootView = rootView;
        this.premChannelHeaderSpacer = premChannelHeaderSpacer;
        this.premChannelSearch = premChannelSearch;
        this.premChannelSearchLabel = premChannelSearchLabel;
        this.premGpvArt = premGpvArt;
        this.premGpvBadge = premGpvBadge;
        this.premGpvBd = premGpvBd;
        this.premGpvBdBlur = premGpvBdBlur;
        this.premGpvBdScrim = premGpvBdScrim;
        this.premGpvCredits = premGpvCredits;
        this.premGpvDesc = premGpvDesc;
        this.premGpvKick = premGpvKick;
        this.premGpvMeta = premGpvMeta;
        this.premGpvNext = premGpvNext;
        this.premGpvNowLabel = premGpvNowLabel;
        this.premGpvPanel = premGpvPanel;
        this.premGpvPip = premGpvPip;
        this.premGpvPlate = premGpvPlate;
        this.premGpvPreviewBadge = premGpvPreviewBadge;
        this.premGpvPreviewHint = premGpvPreviewHint;
        this.premGpvPreviewLabel = premGpvPreviewLabel;
        this.premGpvPreviewPip = premGpvPreviewPip;
        this.premGpvPreviewVid = premGpvPreviewVid;
        this.premGpvProg = premGpvProg;
        this.premGpvTagCatchup = premGpvTagCatchup;
        this.premGpvTagRec = premGpvTagRec;
        this.premGpvTags = premGpvTags;
        this.premGpvTime = premGpvTime;
        this.premGpvTitle = premGpvTitle;
        this.premGpvVid = premGpvVid;
        this.premGrid = premGrid;
        this.premGuideClock = premGuideClock;
        this.premNotifBadge = premNotifBadge;
        this.premNotifBell = premNotifBell;
        this.premProviderTabs = premProviderTabs;
        this.premRail = premRail;
        this.premRailCollapsed = premRailCollapsed;
        this.premRailCollapsedChevron = premRailCollapsedChevron;
        this.premRailCollapsedLabel = premRailCollapsedLabel;
        this.premRailExpanded = premRailExpanded;
        this.premRailHost = premRailHost;
        this.premTimeline = premTimeline;
    }

    /**
     * Returns the LinearLayout given to bind. After inflate(inflater) it has no parent, so the
     * caller must add it to a hierarchy or set it as content before it can be shown.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Same as inflate(inflater, null, false). With no parent, LayoutInflater creates no
     * LayoutParams for the root, so layout_width, layout_height and the other layout_ attributes
     * on the layout's top element are not applied. The view then takes whatever params the
     * container it is later added to supplies.
     */
    @NonNull
    public static ViewPremiumGuideBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passing a parent with attachToParent false still lets LayoutInflater build LayoutParams from
     * that parent, so the root's layout_ attributes take effect. Passing attachToParent true also
     * adds the root as the parent's last child.
     */
    @NonNull
    public static ViewPremiumGuideBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is always false here because inflate with true returns the parent instead
        // of the layout's root. bind would then search and cast the wrong view, so attaching is
        // done separately below.
        View root = inflater.inflate(R.layout.view_premium_guide, parent, false);
        // A true flag with a null parent is not guarded: parent.addView then throws a
        // NullPointerException, so any caller asking for attachment must pass a parent.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any attach, so if a required view is missing the exception is thrown
        // while the root is already a child of the parent.
        return bind(root);
    }

    /**
     * Works on any view tree built from this layout, not only one made by inflate. The root must
     * be a LinearLayout and must hold every required id among its descendants; the root's own id
     * is never searched.
     */
    @NonNull
    public static ViewPremiumGuideBinding bind(@NonNull View rootView) {
        // Declared outside the nested checks so that, after a failed lookup, it still holds the id
        // that was being looked up and the exception at the end can name it.
        int id;
        // Lookups run in alphabetical order of id name and stop at the first null. For example,
        // with premGpvArt and premRail both missing, only premGpvArt is reported; once it is
        // restored, the next run reports premRail.
        id = R.id.premChannelHeaderSpacer;
        // ViewBindings.findChildViewById searches only the descendants of rootView, not rootView
        // itself, and returns null when rootView is not a ViewGroup. In that case this first
        // lookup fails and the error names premChannelHeaderSpacer.
        TextView premChannelHeaderSpacer = ViewBindings.findChildViewById(rootView, id);
        if (premChannelHeaderSpacer != null) {
            id = R.id.premChannelSearch;
            EditText premChannelSearch = ViewBindings.findChildViewById(rootView, id);
            if (premChannelSearch != null) {
                id = R.id.premChannelSearchLabel;
                TextView premChannelSearchLabel = ViewBindings.findChildViewById(rootView, id);
                if (premChannelSearchLabel != null) {
                    id = R.id.premGpvArt;
                    // Each typed assignment casts the view that was found. A view of the wrong
                    // class under an id throws ClassCastException on that line instead of reaching
                    // the missing-view exception.
                    ImageView premGpvArt = ViewBindings.findChildViewById(rootView, id);
                    if (premGpvArt != null) {
                        id = R.id.premGpvBadge;
                        TextView premGpvBadge = ViewBindings.findChildViewById(rootView, id);
                        if (premGpvBadge != null) {
                            id = R.id.premGpvBd;
                            ImageView premGpvBd = ViewBindings.findChildViewById(rootView, id);
                            if (premGpvBd != null) {
                                id = R.id.premGpvBdBlur;
                                ImageView premGpvBdBlur = ViewBindings.findChildViewById(rootView, id);
                                if (premGpvBdBlur != null) {
                                    id = R.id.premGpvBdScrim;
                                    // The null check is still needed for this plain View: it can
                                    // fail only when the view is absent, never because of its
                                    // type.
                                    View premGpvBdScrim = ViewBindings.findChildViewById(rootView, id);
                                    if (premGpvBdScrim != null) {
                                        id = R.id.premGpvCredits;
                                        TextView premGpvCredits = ViewBindings.findChildViewById(rootView, id);
                                        if (premGpvCredits != null) {
                                            id = R.id.premGpvDesc;
                                            TextView premGpvDesc = ViewBindings.findChildViewById(rootView, id);
                                            if (premGpvDesc != null) {
                                                id = R.id.premGpvKick;
                                                TextView premGpvKick = ViewBindings.findChildViewById(rootView, id);
                                                if (premGpvKick != null) {
                                                    id = R.id.premGpvMeta;
                                                    LinearLayout premGpvMeta = ViewBindings.findChildViewById(rootView, id);
                                                    if (premGpvMeta != null) {
                                                        id = R.id.premGpvNext;
                                                        TextView premGpvNext = ViewBindings.findChildViewById(rootView, id);
                                                        if (premGpvNext != null) {
                                                            id = R.id.premGpvNowLabel;
                                                            TextView premGpvNowLabel = ViewBindings.findChildViewById(rootView, id);
                                                            if (premGpvNowLabel != null) {
                                                                id = R.id.premGpvPanel;
                                                                // Every lookup searches the whole subtree, so the
                                                                // other views may sit inside this panel or anywhere
                                                                // else under the root; bind does not check which
                                                                // view contains which.
                                                                ConstraintLayout premGpvPanel = ViewBindings.findChildViewById(rootView, id);
                                                                if (premGpvPanel != null) {
                                                                    id = R.id.premGpvPip;
                                                                    // If the layout held the same id twice, the search
                                                                    // returns the first match in child order. A
                                                                    // duplicated id therefore binds only one of its
                                                                    // views, with no error.
                                                                    PlayerView premGpvPip = ViewBindings.findChildViewById(rootView, id);
                                                                    if (premGpvPip != null) {
                                                                        id = R.id.premGpvPlate;
                                                                        FrameLayout premGpvPlate = ViewBindings.findChildViewById(rootView, id);
                                                                        if (premGpvPlate != null) {
                                                                            id = R.id.premGpvPreviewBadge;
                                                                            TextView premGpvPreviewBadge = ViewBindings.findChildViewById(rootView, id);
                                                                            if (premGpvPreviewBadge != null) {
                                                                                id = R.id.premGpvPreviewHint;
                                                                                TextView premGpvPreviewHint = ViewBindings.findChildViewById(rootView, id);
                                                                                if (premGpvPreviewHint != null) {
                                                                                    id = R.id.premGpvPreviewLabel;
                                                                                    TextView premGpvPreviewLabel = ViewBindings.findChildViewById(rootView, id);
                                                                                    if (premGpvPreviewLabel != null) {
                                                                                        id = R.id.premGpvPreviewPip;
                                                                                        // The second PlayerView is checked separately under
                                                                                        // its own id, and bind requires both PlayerViews to
                                                                                        // be present.
                                                                                        PlayerView premGpvPreviewPip = ViewBindings.findChildViewById(rootView, id);
                                                                                        if (premGpvPreviewPip != null) {
                                                                                            id = R.id.premGpvPreviewVid;
                                                                                            FrameLayout premGpvPreviewVid = ViewBindings.findChildViewById(rootView, id);
                                                                                            if (premGpvPreviewVid != null) {
                                                                                                id = R.id.premGpvProg;
                                                                                                ProgressBar premGpvProg = ViewBindings.findChildViewById(rootView, id);
                                                                                                if (premGpvProg != null) {
                                                                                                    id = R.id.premGpvTagCatchup;
                                                                                                    TextView premGpvTagCatchup = ViewBindings.findChildViewById(rootView, id);
                                                                                                    if (premGpvTagCatchup != null) {
                                                                                                        id = R.id.premGpvTagRec;
                                                                                                        TextView premGpvTagRec = ViewBindings.findChildViewById(rootView, id);
                                                                                                        if (premGpvTagRec != null) {
                                                                                                            id = R.id.premGpvTags;
                                                                                                            LinearLayout premGpvTags = ViewBindings.findChildViewById(rootView, id);
                                                                                                            if (premGpvTags != null) {
                                                                                                                id = R.id.premGpvTime;
                                                                                                                TextView premGpvTime = ViewBindings.findChildViewById(rootView, id);
                                                                                                                if (premGpvTime != null) {
                                                                                                                    id = R.id.premGpvTitle;
                                                                                                                    TextView premGpvTitle = ViewBindings.findChildViewById(rootView, id);
                                                                                                                    if (premGpvTitle != null) {
                                                                                                                        id = R.id.premGpvVid;
                                                                                                                        FrameLayout premGpvVid = ViewBindings.findChildViewById(rootView, id);
                                                                                                                        if (premGpvVid != null) {
                                                                                                                            id = R.id.premGrid;
                                                                                                                            // A failure from here on means all 29 earlier views
                                                                                                                            // were found; the message names only this later id,
                                                                                                                            // never the ones already checked.
                                                                                                                            RecyclerView premGrid = ViewBindings.findChildViewById(rootView, id);
                                                                                                                            if (premGrid != null) {
                                                                                                                                id = R.id.premGuideClock;
                                                                                                                                TextView premGuideClock = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                if (premGuideClock != null) {
                                                                                                                                    id = R.id.premNotifBadge;
                                                                                                                                    TextView premNotifBadge = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                    if (premNotifBadge != null) {
                                                                                                                                        id = R.id.premNotifBell;
                                                                                                                                        LinearLayout premNotifBell = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                        if (premNotifBell != null) {
                                                                                                                                            id = R.id.premProviderTabs;
                                                                                                                                            LinearLayout premProviderTabs = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                            if (premProviderTabs != null) {
                                                                                                                                                id = R.id.premRail;
                                                                                                                                                RecyclerView premRail = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                if (premRail != null) {
                                                                                                                                                    id = R.id.premRailCollapsed;
                                                                                                                                                    LinearLayout premRailCollapsed = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                    if (premRailCollapsed != null) {
                                                                                                                                                        id = R.id.premRailCollapsedChevron;
                                                                                                                                                        TextView premRailCollapsedChevron = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                        if (premRailCollapsedChevron != null) {
                                                                                                                                                            id = R.id.premRailCollapsedLabel;
                                                                                                                                                            TextView premRailCollapsedLabel = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                            if (premRailCollapsedLabel != null) {
                                                                                                                                                                id = R.id.premRailExpanded;
                                                                                                                                                                LinearLayout premRailExpanded = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                                if (premRailExpanded != null) {
                                                                                                                                                                    id = R.id.premRailHost;
                                                                                                                                                                    FrameLayout premRailHost = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                                    if (premRailHost != null) {
                                                                                                                                                                        id = R.id.premTimeline;
                                                                                                                                                                        // Last lookup; reaching its non-null branch means
                                                                                                                                                                        // all 41 descendants were found.
                                                                                                                                                                        TimelineHeader premTimeline = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                                        if (premTimeline != null) {
                                                                                                                                                                            // The root is cast only after every child is found,
                                                                                                                                                                            // so a root that is not a LinearLayout passes all
                                                                                                                                                                            // the lookups and then throws ClassCastException
                                                                                                                                                                            // here. The arguments follow the constructor's
                                                                                                                                                                            // parameter order exactly.
                                                                                                                                                                            return new ViewPremiumGuideBinding((LinearLayout) rootView, premChannelHeaderSpacer,
                                                                                                                                                                                    premChannelSearch, premChannelSearchLabel, premGpvArt,
                                                                                                                                                                                    premGpvBadge, premGpvBd, premGpvBdBlur,
                                                                                                                                                                                    premGpvBdScrim, premGpvCredits, premGpvDesc,
                                                                                                                                                                                    premGpvKick, premGpvMeta, premGpvNext,
                                                                                                                                                                                    premGpvNowLabel, premGpvPanel, premGpvPip,
                                                                                                                                                                                    premGpvPlate, premGpvPreviewBadge, premGpvPreviewHint,
                                                                                                                                                                                    premGpvPreviewLabel, premGpvPreviewPip, premGpvPreviewVid,
                                                                                                                                                                                    premGpvProg, premGpvTagCatchup, premGpvTagRec,
                                                                                                                                                                                    premGpvTags, premGpvTime, premGpvTitle,
                                                                                                                                                                                    premGpvVid, premGrid, premGuideClock,
                                                                                                                                                                                    premNotifBadge, premNotifBell, premProviderTabs,
                                                                                                                                                                                    premRail, premRailCollapsed, premRailCollapsedChevron,
                                                                                                                                                                                    premRailCollapsedLabel, premRailExpanded, premRailHost,
                                                                                                                                                                                    premTimeline);
                                                                                                                                                                        }
                                                                                                                                                                    }
                                                                                                                                                                }
                                                                                                                                                            }
                                                                                                                                                        }
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached whenever any lookup returns null, since each branch that finds its view goes on
        // to the next and only the innermost returns. getResourceName gives the package:type/entry
        // form, so a missing premGrid reads as the package name followed by :id/premGrid.
        throw new NullPointerException("Missing required view with ID: " .concat(rootView.getResources().getResourceName(id)));
    }
}
