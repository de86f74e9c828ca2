/*
 * Binds a layout made of its root layout, a hide_cover layout and one web view. inflate builds the
 * tree unattached, optionally adds it to parent and hands it to bind. bind checks hide_cover, then
 * the web view, and throws naming the first one absent.
 */
package app.reader.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bn.nook.r2reader.NookR2FXLLayout;

import com.lorvoro.app.lib.R;
import app.reader.ResourceIds;

import org.readium.r2.navigator.R2BasicWebView;

public final class FxlSingleBinding implements ViewBinding {
    @NonNull private final NookR2FXLLayout rootView;

    @NonNull public final LinearLayout hideCover;

    /**
     * Refers to the same object as rootView.
     */
    @NonNull public final NookR2FXLLayout fxlLayout;

    @NonNull public final R2BasicWebView webViewSingle;

    private FxlSingleBinding(@NonNull NookR2FXLLayout rootView, @NonNull LinearLayout hideCover,
            @NonNull NookR2FXLLayout fxlLayout, @NonNull R2BasicWebView webViewSingle) {
        this.rootView = rootView;
        this.hideCover = hideCover;
        this.fxlLayout = fxlLayout;
        this.webViewSingle = webViewSingle;
    }

    @Override
    @NonNull
    public NookR2FXLLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FxlSingleBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater leaves the tree unattached. With attachToParent true, parent must be
        // non-null for addView.
        View root = inflater.inflate(R.layout.nook_readium_navigator_fragment_fxllayout_single, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FxlSingleBinding bind(@NonNull View rootView) {
        // Stops at the first missing view; id then holds that view's resource id.
        int id;
        missingId: {
            id = ResourceIds.hide_cover;
            LinearLayout hideCover = ViewBindings.findChildViewById(rootView, id);
            if (hideCover == null) {
                break missingId;
            }

            // Taken from the root by a cast rather than looked up, so it can't be reported
            // missing. A root of another class throws ClassCastException here.
            NookR2FXLLayout fxlLayout = (NookR2FXLLayout) rootView;

            id = ResourceIds.webViewSingle;
            R2BasicWebView webViewSingle = ViewBindings.findChildViewById(rootView, id);
            if (webViewSingle == null) {
                break missingId;
            }

            return new FxlSingleBinding((NookR2FXLLayout) rootView, hideCover, fxlLayout,
                    webViewSingle);
        }
        // The message names whichever of hide_cover or webViewSingle failed first.
        String missingId2 = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId2));
    }
}
