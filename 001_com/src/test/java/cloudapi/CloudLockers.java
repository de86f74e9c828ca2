/*
 * Static helpers that read and change the private library store of a CloudApiServer through
 * reflection, so tests can check it or fake another device's changes. That store maps an account
 * email to sync categories, then to items keyed by guid; each item holds serialized protobuf
 * bytes, a profile id, a luid and a change time. Readers parse those bytes. Writers rebuild them
 * and take a fresh change time from the library's own nextModTime supplier, so the change falls in
 * the same sequence as the server's own changes. The class keeps no state of its own.
 */
package cloudapi;

import com.bn.gpb.sync.SyncGPB;
import com.bn.gpb.sync.v2.SyncGPB.LibraryV2;

import org.robolectric.util.ReflectionHelpers;

import com.bn.gpb.community.CommunityList;
import com.bn.gpb.profile.GpbProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Reads what the cloud stand-in keeps of an account's library, for the tests' checks. */
public final class CloudLockers {
    private CloudLockers() {
    }

    /** The archive state of the account's locker entry for the product, or null if it owns none. */
    public static SyncGPB.DisplaytStatus lockerStatus(CloudApiServer server, String email, String ean) throws Exception {
        LibraryCommands library = ReflectionHelpers.getField(server, "library");
        Map<String, Map<SyncGPB.SyncCategoryType, Map<String, LibraryCommands.Item>>> items = ReflectionHelpers.getField(library, "items");
        // Scans every LIBRARYOBJECT item of the account and returns the first whose parsed state
        // has the ean; the account must have that category, because the nested gets have no
        // fallback.
        for (LibraryCommands.Item item : items.get(email).get(SyncGPB.SyncCategoryType.LIBRARYOBJECT).values()) {
            LibraryV2 entry = LibraryV2.parseFrom(item.data);
            if (ean.equals(entry.getState().getEan())) {
                return entry.getState().getStatus();
            }
        }
        return null;
    }

    /** Another device's archive change: the account's locker entry gets the status and a new change time. */
    public static void changeLockerStatus(CloudApiServer server, String email, String ean, SyncGPB.DisplaytStatus status) throws Exception {
        LibraryCommands library = ReflectionHelpers.getField(server, "library");
        Map<String, Map<SyncGPB.SyncCategoryType, Map<String, LibraryCommands.Item>>> items = ReflectionHelpers.getField(library, "items");
        java.util.function.LongSupplier nextModTime = ReflectionHelpers.getField(library, "nextModTime");
        for (LibraryCommands.Item item : items.get(email).get(SyncGPB.SyncCategoryType.LIBRARYOBJECT).values()) {
            LibraryV2 entry = LibraryV2.parseFrom(item.data);
            if (ean.equals(entry.getState().getEan())) {
                // Only the status changes, and every other field of the entry is kept; there is no
                // break, so each matching entry is rewritten and gets its own change time.
                item.data = entry.toBuilder().setState(entry.getState().toBuilder().setStatus(status)).build().toByteString();
                item.modTime = nextModTime.getAsLong();
            }
        }
    }

    /** Another device's shelf for the profile: the account's shelf with the name and the eans on it. */
    public static void addShelf(CloudApiServer server, String email, long profileId, String name, String... eans) throws Exception {
        LibraryCommands library = ReflectionHelpers.getField(server, "library");
        Map<String, Map<SyncGPB.SyncCategoryType, Map<String, LibraryCommands.Item>>> items = ReflectionHelpers.getField(library, "items");
        java.util.function.LongSupplier nextModTime = ReflectionHelpers.getField(library, "nextModTime");
        CommunityList.ListSyncV1.Builder shelf = CommunityList.ListSyncV1.newBuilder().setId(1).setName(name)
                .setCategory(CommunityList.ListCategoryV1.SHELF).setPosition(1);
        for (int i = 0; i < eans.length; i++) {
            // List positions count from 1 in the order given: for eans a and b, a gets position 1
            // and b gets position 2.
            shelf.addItems(CommunityList.ListItemSyncV1.newBuilder().setEan(eans[i]).setListpos(i + 1));
        }
        LibraryCommands.Item item = new LibraryCommands.Item("list-elsewhere");
        item.luid = "elsewhere-1";
        item.profileId = profileId;
        item.data = shelf.build().toByteString();
        item.modTime = nextModTime.getAsLong();
        // The account's LIST category is created on first use as an insertion-ordered map, and the
        // item is stored under its guid.
        items.get(email).computeIfAbsent(SyncGPB.SyncCategoryType.LIST, t -> new java.util.LinkedHashMap<>()).put(item.guid, item);
    }

    /** The account's shelves as the cloud keeps them: each shelf's name with the eans on it. */
    public static Map<String, List<String>> shelves(CloudApiServer server, String email) throws Exception {
        LibraryCommands library = ReflectionHelpers.getField(server, "library");
        Map<String, Map<SyncGPB.SyncCategoryType, Map<String, LibraryCommands.Item>>> items = ReflectionHelpers.getField(library, "items");
        // A TreeMap orders the result by shelf name; if two shelves share a name, only the later
        // one is kept.
        Map<String, List<String>> shelves = new TreeMap<>();
        // Unlike the other readers, an unknown account or one without lists gives an empty map
        // rather than an exception.
        Map<String, LibraryCommands.Item> lists = items.containsKey(email) ? items.get(email).get(SyncGPB.SyncCategoryType.LIST) : null;
        for (LibraryCommands.Item item : lists == null ? List.<LibraryCommands.Item>of() : lists.values()) {
            CommunityList.ListSyncV1 shelf = CommunityList.ListSyncV1.parseFrom(item.data);
            List<String> eans = new ArrayList<>();
            for (CommunityList.ListItemSyncV1 entry : shelf.getItemsList()) {
                eans.add(entry.getEan());
            }
            shelves.put(shelf.getName(), eans);
        }
        return shelves;
    }

    /** A profile that another device made on the account (type 2 a child); its id. */
    public static long addProfile(CloudApiServer server, String email, int type, String firstName) {
        Map<String, CloudApiServer.Account> accounts = ReflectionHelpers.getField(server, "accounts");
        CloudApiServer.Account account = accounts.get(email);
        ReflectionHelpers.callInstanceMethod(server, "createProfile", ReflectionHelpers.ClassParameter.from(CloudApiServer.Account.class, account),
                ReflectionHelpers.ClassParameter.from(GpbProfile.CreateAccountProfileRequestV1.class, GpbProfile.CreateAccountProfileRequestV1
                        .newBuilder().setFirstName(firstName).setLastName("").setProfileType(type).build()));
        // The new profile is taken to be the last one in the account's list, so this depends on
        // createProfile appending it.
        return account.profiles.get(account.profiles.size() - 1).profileId;
    }
}
