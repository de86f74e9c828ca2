package navigation;

/**
 * The reader screens (ReaderActivity, EPub3ReaderActivity) as the reader's helpers see them.
 */
public interface PageNavigator {

    /**
     * The user confirmed the annotation migration dialog (ReaderCommonUIUtils.createYesNoDialog).
     */
    void onMigrationConfirmed();
}
