/*
 * Receives the actions that product gestures resolve to. These are opening, showing details or a
 * context menu, selecting a stack, resuming a download, and unarchiving with optional download and
 * replace flags.
 */
package com.lorvoro.lib.library.v4;

import com.bn.nook.model.product.Product;

public interface ProductItemInterface {
    void onOpen(Product libProduct);

    void onUnarchiveAndDownload(Product libProduct, String recommendationProductIds, boolean startDownload);

    void onShowContextMenu(Product libProduct);

    void onSelectStack(Product libProduct);

    void onShowDetails(Product libProduct);

    void onResumeDownload(Product libProduct);

    void onUnarchiveAndDownload(Product libProduct, String recommendationProductIds, boolean startDownload,
                             boolean replaceExisting);
}
