/*
 * The library's part of the cloud API stand-in: the sync categories of each account's library.
 * The locker (LIBRARYOBJECT: the items an account owns, with their archive state) starts from
 * library.tsv and the catalogue; the archive and delete changes that clients send change it. The
 * entitlements, shelves (LIST) and reading positions are kept as the clients sent them. A sync
 * answers the items changed after the client's anchor, and acknowledges each item the client sent.
 */
package cloudapi;

import com.bn.gpb.productinfo.ProductInfo.ContributorV1;
import com.bn.gpb.productinfo.v2.ProductInfo.LibraryProductV2;
import com.bn.gpb.sync.SyncGPB;
import com.bn.gpb.sync.SyncGPB.SyncCategoryType;
import com.bn.gpb.sync.v2.SyncGPB.LibraryItemStateV2;
import com.bn.gpb.sync.v2.SyncGPB.LibraryItemV2;
import com.bn.gpb.sync.v2.SyncGPB.LibraryV2;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

final class LibraryCommands {

    /** The categories that this class answers. */
    static final Set<SyncCategoryType> CATEGORIES = EnumSet.of(SyncCategoryType.LIBRARYOBJECT,
            SyncCategoryType.ENTITLEMENT, SyncCategoryType.LIST, SyncCategoryType.READPOSITION);

    /** An item of a category as the server keeps it: the data a client sent, or a locker entry. */
    static final class Item {
        final String guid;
        String luid;
        long profileId;
        ByteString data;
        long modTime;

        Item(String guid) {
            this.guid = guid;
        }
    }

    private final Map<String, CloudApiServer.Product> catalogue;
    private final LongSupplier nextModTime;
    private final AtomicLong nextGuid = new AtomicLong(1);
    /** Each account's items by category and guid, by the account's email. */
    private final Map<String, Map<SyncCategoryType, Map<String, Item>>> items = new ConcurrentHashMap<>();

    LibraryCommands(Map<String, CloudApiServer.Product> catalogue, LongSupplier nextModTime) throws IOException {
        this.catalogue = catalogue;
        this.nextModTime = nextModTime;
        for (String[] f : CloudApiServer.readTable("library.tsv")) {
            Item item = new Item("locker-" + f[2]);
            item.luid = f[2];
            item.data = lockerEntry(f).toByteString();
            item.modTime = nextModTime.getAsLong();
            category(f[0].toLowerCase(), SyncCategoryType.LIBRARYOBJECT).put(item.guid, item);
        }
    }

    /** A row of library.tsv as the locker entry that the sync hands out. */
    private LibraryV2 lockerEntry(String[] f) {
        CloudApiServer.Product product = catalogue.get(f[1]);
        String[] author = product.author.split(" (?=[^ ]+$)");
        LibraryProductV2 libraryProduct = LibraryProductV2.newBuilder()
                .setEan(product.ean)
                .setProductTypeValue(Integer.parseInt(f[5]))
                .setFormatCode(f[6])
                .setProductSubTypeCode(f[7])
                .addTitles(product.title)
                .addContributors(ContributorV1.newBuilder().setFirstName(author.length > 1 ? author[0] : "")
                        .setLastName(author[author.length - 1]).setDisplayOrder(1))
                .build();
        return LibraryV2.newBuilder()
                .setLibrary(LibraryItemV2.newBuilder().setDeliveryId(f[2]).setProductEan(product.ean).setItem(libraryProduct)
                        .setDateAdded(LocalDate.parse(f[3]).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()))
                .setState(LibraryItemStateV2.newBuilder().setEan(product.ean).setDeliveryId(Long.parseLong(f[2]))
                        .setStatus(SyncGPB.DisplaytStatus.valueOf(f[4])).setIsDownloadable(true)
                        .setPurchaseStatus(com.bn.gpb.sync.v2.SyncGPB.PurchaseStatus.ACTIVE_STATUS))
                .build();
    }

    private Map<String, Item> category(String email, SyncCategoryType type) {
        return items.computeIfAbsent(email, e -> new ConcurrentHashMap<>())
                .computeIfAbsent(type, t -> new LinkedHashMap<>());
    }

    /**
     * One category of a sync: takes the items the client sent (an item without data is a delete,
     * one with a known guid an update, any other an add), acknowledges them, and adds the items
     * changed after the client's anchor that this request did not write. Returns the new anchor.
     */
    long sync(CloudApiServer.Account account, SyncGPB.SyncCategory asked, List<SyncGPB.SyncItem> sent,
              SyncGPB.SyncResponseV1.Builder response) {
        SyncCategoryType type = asked.getCategoryType();
        Map<String, Item> kept = category(account.email.toLowerCase(), type);
        synchronized (kept) {
            Set<String> written = new HashSet<>();
            for (SyncGPB.SyncItem in : sent) {
                if (in.getCategoryType() != type) {
                    continue;
                }
                SyncGPB.SyncAck.Builder ack = SyncGPB.SyncAck.newBuilder().setCategoryType(type).setLuid(in.getLuid());
                Item item = in.hasGuid() ? kept.get(in.getGuid()) : null;
                if (!in.hasData()) {
                    if (item != null) {
                        kept.remove(item.guid);
                    }
                    response.addAcks(ack.setGuid(in.getGuid()));
                    continue;
                }
                ack.setAction(item != null ? SyncGPB.SyncAction.UPDATE : SyncGPB.SyncAction.ADD);
                if (item == null) {
                    item = new Item(in.hasGuid() ? in.getGuid() : type.name().toLowerCase() + "-" + nextGuid.getAndIncrement());
                    kept.put(item.guid, item);
                }
                item.luid = in.getLuid();
                item.profileId = in.getProfileId();
                item.data = type == SyncCategoryType.LIBRARYOBJECT ? changeLockerState(item.data, in.getData()) : in.getData();
                item.modTime = nextModTime.getAsLong();
                written.add(item.guid);
                response.addAcks(ack.setGuid(item.guid));
            }
            long anchor = asked.getLastAnchor();
            for (Item item : kept.values()) {
                if (item.modTime > asked.getLastAnchor() && !written.contains(item.guid)) {
                    SyncGPB.SyncItem.Builder out = SyncGPB.SyncItem.newBuilder().setCategoryType(type).setData(item.data)
                            .setGuid(item.guid).setModTime(item.modTime).setProfileId(item.profileId);
                    if (item.luid != null) {
                        out.setLuid(item.luid);
                    }
                    response.addItems(out);
                }
                anchor = Math.max(anchor, item.modTime);
            }
            return anchor;
        }
    }

    /** A reading position that a client sent outside a sync (SetCurrentReadPosition): later syncs hand it out. */
    void keepReadPosition(String email, SyncGPB.SyncItem position) {
        Map<String, Item> kept = category(email.toLowerCase(), SyncCategoryType.READPOSITION);
        synchronized (kept) {
            Item item = kept.computeIfAbsent(position.getGuid(), Item::new);
            item.luid = position.getLuid();
            item.profileId = position.getProfileId();
            item.data = position.getData();
            item.modTime = position.getModTime();
        }
    }

    /**
     * A sample that a client added to the account's locker for a profile (AddItemsToLocker): a
     * locker entry of its own, which later syncs hand out too. Returns it as a sync item.
     */
    SyncGPB.SyncItem addSample(String email, String ean, long deliveryId, long profileId) {
        LibraryV2 entry = lockerEntry(new String[] {email, ean, String.valueOf(deliveryId),
                LocalDate.now(ZoneOffset.UTC).toString(), "ACTIVE", "1", "EP", "B1"});
        Item item = new Item("locker-" + deliveryId);
        item.luid = String.valueOf(deliveryId);
        item.profileId = profileId;
        item.data = entry.toBuilder().setDefaultProfileId(profileId)
                .setLibrary(entry.getLibrary().toBuilder().setIsSampleEan(true)
                        .setItem(entry.getLibrary().getItem().toBuilder().setSampleEan(ean))).build().toByteString();
        item.modTime = nextModTime.getAsLong();
        Map<String, Item> kept = category(email.toLowerCase(), SyncCategoryType.LIBRARYOBJECT);
        synchronized (kept) {
            kept.put(item.guid, item);
        }
        return SyncGPB.SyncItem.newBuilder().setCategoryType(SyncCategoryType.LIBRARYOBJECT).setGuid(item.guid)
                .setLuid(item.luid).setProfileId(profileId).setData(item.data).setModTime(item.modTime).build();
    }

    /** A client changes the state of a locker entry it has (archived or active); the rest stays. */
    private static ByteString changeLockerState(ByteString entry, ByteString change) {
        try {
            LibraryV2 sent = LibraryV2.parseFrom(change);
            if (entry == null) {
                return change;
            }
            LibraryV2 kept = LibraryV2.parseFrom(entry);
            return sent.hasState() && sent.getState().hasStatus()
                    ? kept.toBuilder().setState(kept.getState().toBuilder().setStatus(sent.getState().getStatus())).build().toByteString()
                    : entry;
        } catch (InvalidProtocolBufferException e) {
            return entry;
        }
    }
}
