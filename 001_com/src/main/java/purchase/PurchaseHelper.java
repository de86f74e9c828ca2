package purchase;

import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.util.ReaderUiState;

import app.display.ReaderCommonUIUtils;

import notes.NotesSettings;

/**
 * The reader's settings of the open book as the reader's purchase and unlock steps see them: the
 * credentials that unlock a protected book, whether the book's full content is available, and the
 * page width and theme that the page is drawn with.
 */
public class PurchaseHelper extends NotesSettings {
    private final ReaderActivity activity;
    private boolean available;

    public PurchaseHelper(ReaderActivity activity) {
        super(activity);
        this.activity = activity;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /** Keeps the name and card number (or password) that unlock the book. */
    public void setCredentials(String userName, String secret) {
        setUserCredentials(userName, secret);
    }

    /** The state of the book for the highlights broadcast: 1 with full content, else 0. */
    public int getPurchaseState() {
        return available ? 1 : 0;
    }

    public double getPageWidth() {
        return activity.getViewportWidth();
    }

    public int getThemeId() {
        return getBGColor();
    }

    private boolean supported = true;

    public double getZoomLevel() {
        return getFontSize();
    }

    public String getFontName() {
        return getFontStyle();
    }

    /** The footer shown under the page: 0 page, 1 chapter, 2 book. */
    public int getFooterMode() {
        return ReaderUiState.getFooterMode();
    }

    public int getTheme() {
        return getBGColor();
    }

    public int getDisplayMode() {
        return ReaderCommonUIUtils.getDisplayMode();
    }

    /** Whether the text settings (reflow) apply to the open book. */
    public void setSupported(boolean supported) {
        this.supported = supported;
    }

    public boolean isSupported() {
        return supported;
    }
}
