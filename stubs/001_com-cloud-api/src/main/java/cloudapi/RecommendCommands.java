/*
 * The recommendations from friends of the cloud API stand-in: the sync category
 * RECOMMENDFROMFRIEND gives each account the recommendations of recommendations.tsv (with their
 * products from the catalogue) that changed after the client's anchor; a client's delete of one
 * removes it from the account and is acknowledged.
 */
package cloudapi;

import com.bn.gpb.community.CommunityRecommend.FriendRecommendationInfoV2;
import com.bn.gpb.sync.SyncGPB;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

class RecommendCommands {
    /** A recommendation as the server keeps it, with when it was last changed. */
    private static final class Recommendation {
        final FriendRecommendationInfoV2 info;
        final long modTime;

        Recommendation(FriendRecommendationInfoV2 info, long modTime) {
            this.info = info;
            this.modTime = modTime;
        }
    }

    /** Each account's recommendations by id, by the account's email. */
    private final Map<String, Map<String, Recommendation>> byAccount = new ConcurrentHashMap<>();

    RecommendCommands(ShopCommands shop, LongSupplier nextModTime) throws IOException {
        for (String[] f : CloudApiServer.readTable("recommendations.tsv")) {
            FriendRecommendationInfoV2 info = FriendRecommendationInfoV2.newBuilder().setRecId(f[1])
                    .setContactAccountId(f[2]).setFirstName(f[3]).setLastName(f[4]).setContactEmail(f[5])
                    .setMessage(f[6]).setProduct(shop.item(f[7]).toProduct()).build();
            byAccount.computeIfAbsent(f[0].toLowerCase(), k -> new ConcurrentHashMap<>())
                    .put(info.getRecId(), new Recommendation(info, nextModTime.getAsLong()));
        }
    }

    /**
     * The recommendations category of a sync: removes the recommendations that the client deleted,
     * acknowledges them, and adds those changed after the client's anchor. Returns the new anchor.
     */
    long sync(CloudApiServer.Account account, SyncGPB.SyncCategory asked, List<SyncGPB.SyncItem> sent,
              SyncGPB.SyncResponseV1.Builder response) {
        SyncGPB.SyncCategoryType type = SyncGPB.SyncCategoryType.RECOMMENDFROMFRIEND;
        Map<String, Recommendation> kept = byAccount.computeIfAbsent(account.email.toLowerCase(), k -> new ConcurrentHashMap<>());
        for (SyncGPB.SyncItem in : sent) {
            if (in.getCategoryType() == type && !in.hasData()) {
                kept.remove(in.getGuid());
                response.addAcks(SyncGPB.SyncAck.newBuilder().setCategoryType(type).setLuid(in.getLuid()).setGuid(in.getGuid()));
            }
        }
        long anchor = asked.getLastAnchor();
        for (Recommendation r : kept.values()) {
            if (r.modTime > asked.getLastAnchor()) {
                response.addItems(SyncGPB.SyncItem.newBuilder().setCategoryType(type).setGuid(r.info.getRecId())
                        .setLuid(r.info.getRecId()).setModTime(r.modTime).setData(r.info.toByteString()));
            }
            anchor = Math.max(anchor, r.modTime);
        }
        return anchor;
    }
}
