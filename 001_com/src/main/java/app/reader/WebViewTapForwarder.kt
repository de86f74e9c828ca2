package app.reader

import android.graphics.PointF
import org.readium.r2.navigator.R2BasicWebView
import org.readium.r2.navigator.epub.fxl.R2FXLLayout

// Forwards a tap on the fixed layout to the web view's listener.
internal class WebViewTapForwarder(
    private val webView: R2BasicWebView,
) : R2FXLLayout.g_2 {
    override fun a(
        view: R2FXLLayout,
        info: R2FXLLayout.k_2,
    ): Boolean {
        // With no listener the call is skipped and false is returned instead of the listener's
        // result.
        return webView.listener?.k(
            PointF(
                info.a(),
                info.b(),
            ),
        ) ?: false
    }
}
