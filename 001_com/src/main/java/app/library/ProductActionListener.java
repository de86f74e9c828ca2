/*
 * Receives each product action chosen by the touch handling: info, read, open, delete, install,
 * download, sample and select, each with the tapped product.
 */
package app.library;

import com.bn.nook.model.product.Product;

public interface ProductActionListener {
    void onInfo(Product product);
    void onRead(Product product);
    void onOpen(Product product, String readAfterInstall, boolean docShownEarlier);
    void onDelete(Product product);
    void onInstall(Product product, String readAfterInstall, boolean showUninstall, boolean fromLibrary);
    void onDownload(Product product);
    void onSample(Product product);
    void onSelect(Product product);
}
