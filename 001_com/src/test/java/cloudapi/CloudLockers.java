package cloudapi;

import com.bn.gpb.sync.SyncGPB;
import com.bn.gpb.sync.v2.SyncGPB.LibraryV2;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** Reads what the cloud stand-in keeps of an account's library, for the tests' checks. */
public final class CloudLockers {
    private CloudLockers() {
    }

    /** The archive state of the account's locker entry for the product, or null if it owns none. */
    public static SyncGPB.DisplaytStatus lockerStatus(CloudApiServer server, String email, String ean) throws Exception {
        LibraryCommands library = ReflectionHelpers.getField(server, "library");
        Map<String, Map<SyncGPB.SyncCategoryType, Map<String, LibraryCommands.Item>>> items = ReflectionHelpers.getField(library, "items");
        for (LibraryCommands.Item item : items.get(email).get(SyncGPB.SyncCategoryType.LIBRARYOBJECT).values()) {
            LibraryV2 entry = LibraryV2.parseFrom(item.data);
            if (ean.equals(entry.getState().getEan())) {
                return entry.getState().getStatus();
            }
        }
        return null;
    }
}
