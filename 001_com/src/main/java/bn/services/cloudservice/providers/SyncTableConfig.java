package bn.services.cloudservice.providers;

/**
 * A table of a SyncedContentProvider: its name, whether it is synced with the cloud, and the
 * columns that an update may change without marking the row for the next sync (none unless given).
 */
public class SyncTableConfig {
    public final String name;
    public final boolean synced;
    public final String[] columns;

    public SyncTableConfig(String name, boolean synced) {
        this.name = name;
        this.synced = synced;
        this.columns = null;
    }
}
