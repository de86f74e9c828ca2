/*
 * Gives typed access to the fragment_reader layout's root frame and its eight child views. These
 * are three bookmark frames, a bookmark image, a fragment container, a Compose overlay, a footer
 * and a top background frame. inflate builds the tree without attaching it and adds it to parent
 * only on request. It then passes the tree to bind, which resolves each child by id and returns a
 * fully populated binding or throws.
 */
package app.reader.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bn.nook.r2reader.view.FooterView;

import com.lorvoro.app.lib.R;
import app.reader.ResourceIds;

/**
 * Binds the views of R.layout.fragment_reader. All eight child views are required. If any one is
 * absent, bind throws instead of leaving a null field.
 */
public final class FragmentReaderBinding implements ViewBinding {
    /**
     * The inflated layout root, exposed through getRoot rather than as a public field.
     */
    @NonNull private final FrameLayout rootView;

    @NonNull public final FrameLayout bookmarkLeft;

    @NonNull public final FrameLayout bookmarkRegion;

    @NonNull public final FrameLayout bookmarkRight;

    @NonNull public final ImageView cnpBookmarkImg;

    @NonNull public final FragmentContainerView fragmentReaderContainer;

    @NonNull public final ComposeView overlay;

    @NonNull public final FooterView r2Footer;

    @NonNull public final FrameLayout topBackgroundColorView;

    private FragmentReaderBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout bookmarkLeft,
            @NonNull FrameLayout bookmarkRegion, @NonNull FrameLayout bookmarkRight,
            @NonNull ImageView cnpBookmarkImg, @NonNull FragmentContainerView fragmentReaderContainer,
            @NonNull ComposeView overlay, @NonNull FooterView r2Footer,
            @NonNull FrameLayout topBackgroundColorView) {
        this.rootView = rootView;
        this.bookmarkLeft = bookmarkLeft;
        this.bookmarkRegion = bookmarkRegion;
        this.bookmarkRight = bookmarkRight;
        this.cnpBookmarkImg = cnpBookmarkImg;
        this.fragmentReaderContainer = fragmentReaderContainer;
        this.overlay = overlay;
        this.r2Footer = r2Footer;
        this.topBackgroundColorView = topBackgroundColorView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentReaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps inflate returning the layout root. The optional addView then
        // attaches it, which requires a non-null parent.
        View root = inflater.inflate(R.layout.fragment_reader, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentReaderBinding bind(@NonNull View rootView) {
        // Stops at the first missing view; id then holds that view's resource id.
        int id;
        missingId: {
            // Children are checked in a fixed order, from bookmark_left through
            // top_background_color_view. If overlay and r2_footer are both absent, only overlay is
            // reported.
            id = ResourceIds.bookmark_left;
            FrameLayout bookmarkLeft = ViewBindings.findChildViewById(rootView, id);
            if (bookmarkLeft == null) {
                break missingId;
            }

            id = ResourceIds.bookmark_region;
            FrameLayout bookmarkRegion = ViewBindings.findChildViewById(rootView, id);
            if (bookmarkRegion == null) {
                break missingId;
            }

            id = ResourceIds.bookmark_right;
            FrameLayout bookmarkRight = ViewBindings.findChildViewById(rootView, id);
            if (bookmarkRight == null) {
                break missingId;
            }

            id = ResourceIds.cnp_bookmark_img;
            ImageView cnpBookmarkImg = ViewBindings.findChildViewById(rootView, id);
            if (cnpBookmarkImg == null) {
                break missingId;
            }

            id = ResourceIds.fragment_reader_container;
            // findChildViewById is generic and takes its type from this variable. A view with the
            // right id but the wrong class fails here with ClassCastException, not with the
            // missing-view message.
            FragmentContainerView fragmentReaderContainer = ViewBindings.findChildViewById(rootView, id);
            if (fragmentReaderContainer == null) {
                break missingId;
            }

            id = ResourceIds.overlay;
            ComposeView overlay = ViewBindings.findChildViewById(rootView, id);
            if (overlay == null) {
                break missingId;
            }

            id = ResourceIds.r2_footer;
            FooterView r2Footer = ViewBindings.findChildViewById(rootView, id);
            if (r2Footer == null) {
                break missingId;
            }

            id = ResourceIds.top_background_color_view;
            FrameLayout topBackgroundColorView = ViewBindings.findChildViewById(rootView, id);
            if (topBackgroundColorView == null) {
                break missingId;
            }

            // The root must itself be a FrameLayout for this cast to succeed.
            return new FragmentReaderBinding((FrameLayout) rootView, bookmarkLeft, bookmarkRegion,
                    bookmarkRight, cnpBookmarkImg, fragmentReaderContainer, overlay, r2Footer,
                    topBackgroundColorView);
        }
        // getResourceName converts the id left by the last assignment before the break into a
        // readable name for the exception message.
        String missingId2 = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId2));
    }
}
