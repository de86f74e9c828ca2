/*
 * Binds a layout made of its root layout, two web views and a hide_cover layout. inflate builds
 * the tree unattached, optionally adds it to parent, and passes it to bind. bind fetches the
 * children in the order firstWebView, hide_cover, secondWebView and throws naming the first absent
 * id.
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

public final class FxlDoubleBinding implements ViewBinding {
    @NonNull private final NookR2FXLLayout rootView;

    @NonNull public final R2BasicWebView firstWebView;

    @NonNull public final LinearLayout hideCover;

    /**
     * Same object as rootView. bind takes it from the root instead of searching for it.
     */
    @NonNull public final NookR2FXLLayout fxlLayout;

    @NonNull public final R2BasicWebView secondWebView;

    private FxlDoubleBinding(@NonNull NookR2FXLLayout rootView, @NonNull R2BasicWebView firstWebView,
            @NonNull LinearLayout hideCover, @NonNull NookR2FXLLayout fxlLayout,
            @NonNull R2BasicWebView secondWebView) {
        this.rootView = rootView;
        this.firstWebView = firstWebView;
        this.hideCover = hideCover;
        this.fxlLayout = fxlLayout;
        this.secondWebView = secondWebView;
    }

    @Override
    @NonNull
    public NookR2FXLLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FxlDoubleBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching, so root is the layout root. With attachToParent true, parent
        // must be non-null for addView.
        View root = inflater.inflate(R.layout.nook_readium_navigator_fragment_fxllayout_double, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FxlDoubleBinding bind(@NonNull View rootView) {
        // Stops at the first missing view; id then holds that view's resource id.
        int id;
        missingId: {
            id = ResourceIds.firstWebView;
            R2BasicWebView firstWebView = ViewBindings.findChildViewById(rootView, id);
            if (firstWebView == null) {
                break missingId;
            }

            id = ResourceIds.hide_cover;
            LinearLayout hideCover = ViewBindings.findChildViewById(rootView, id);
            if (hideCover == null) {
                break missingId;
            }

            // The root itself fills this field, so it is never missing and needs no id. A root of
            // another type throws ClassCastException here.
            NookR2FXLLayout fxlLayout = (NookR2FXLLayout) rootView;

            id = ResourceIds.secondWebView;
            R2BasicWebView secondWebView = ViewBindings.findChildViewById(rootView, id);
            if (secondWebView == null) {
                break missingId;
            }

            return new FxlDoubleBinding((NookR2FXLLayout) rootView, firstWebView, hideCover, fxlLayout,
                    secondWebView);
        }
        // id still holds the lookup that failed. For example, if firstWebView and hide_cover were
        // found but secondWebView was not, the message names secondWebView's id.
        String missingId2 = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId2));
    }
}
