/*
 * Gives typed access to the root frame and the five required child views of the activity_reader
 * layout. Both inflate overloads build the view tree unattached and hand it to bind. bind looks
 * the children up by id and either fills every final field or throws. Callers then use the public
 * fields and getRoot.
 */
package app.reader.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bn.nook.drpcommon.views.UglyPopOver;
import com.bn.nook.r2reader.view.VisualToC;

import com.lorvoro.app.lib.R;
import app.reader.ResourceIds;

/**
 * Binds the views of R.layout.activity_reader. Every field is required, so a layout without one
 * of them fails in bind.
 */
public final class ActivityReaderBinding implements ViewBinding {
    @NonNull private final FrameLayout rootView;

    @NonNull public final FrameLayout activityContainer;

    @NonNull public final FrameLayout miniPdp;

    @NonNull public final UglyPopOver tipBubble;

    @NonNull public final Toolbar toolbar;

    @NonNull public final VisualToC visualToc;

    private ActivityReaderBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout activityContainer,
            @NonNull FrameLayout miniPdp, @NonNull UglyPopOver tipBubble, @NonNull Toolbar toolbar,
            @NonNull VisualToC visualToc) {
        this.rootView = rootView;
        this.activityContainer = activityContainer;
        this.miniPdp = miniPdp;
        this.tipBubble = tipBubble;
        this.toolbar = toolbar;
        this.visualToc = visualToc;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityReaderBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the tree is built standalone and never attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityReaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the returned view the layout root rather than the parent. When
        // attachToParent is true, parent must be non-null because addView is called on it.
        View root = inflater.inflate(R.layout.activity_reader, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityReaderBinding bind(@NonNull View rootView) {
        // Stops at the first missing view; id then holds that view's resource id.
        int id;
        missingId: {
            id = ResourceIds.activity_container;
            // findChildViewById searches the views below rootView, so an id on the root itself
            // does not count.
            FrameLayout activityContainer = ViewBindings.findChildViewById(rootView, id);
            if (activityContainer == null) {
                break missingId;
            }

            id = ResourceIds.mini_pdp;
            FrameLayout miniPdp = ViewBindings.findChildViewById(rootView, id);
            if (miniPdp == null) {
                break missingId;
            }

            id = ResourceIds.tip_bubble;
            UglyPopOver tipBubble = ViewBindings.findChildViewById(rootView, id);
            if (tipBubble == null) {
                break missingId;
            }

            id = ResourceIds.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = ResourceIds.visual_toc;
            VisualToC visualToc = ViewBindings.findChildViewById(rootView, id);
            if (visualToc == null) {
                break missingId;
            }

            // The cast expects the layout root to be a FrameLayout. Any other root type fails here
            // with ClassCastException rather than the NullPointerException below.
            return new ActivityReaderBinding((FrameLayout) rootView, activityContainer, miniPdp,
                    tipBubble, toolbar, visualToc);
        }
        // Reached only through a break. getResourceName turns the failing id into its full
        // resource name, so when the toolbar is absent the message names the toolbar id.
        String missingId2 = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId2));
    }
}
