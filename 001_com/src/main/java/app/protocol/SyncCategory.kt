package app.protocol

import com.bn.gpb.community.CommunityList
import com.bn.gpb.community.CommunityRecommend
import com.bn.gpb.profile.GpbProfile
import com.bn.gpb.sync.SyncGPB
import com.google.protobuf.MessageLite

/**
 * One constant per sync category whose items the sync adapters read: the parser turns a sync
 * item's data into the message that the category's adapter parses. A category without a constant
 * has no known item message.
 */
enum class SyncCategory(
    val categoryType: SyncGPB.SyncCategoryType,
    val parseItem: (ByteArray) -> MessageLite
) {
    Bookmark(SyncGPB.SyncCategoryType.BOOKMARK,
        { SyncGPB.BookMarkV1.parseFrom(it) }),
    LibraryObject(SyncGPB.SyncCategoryType.LIBRARYOBJECT,
        { com.bn.gpb.sync.v2.SyncGPB.LibraryV2.parseFrom(it) }),
    Annotation(SyncGPB.SyncCategoryType.ANNOTATION,
        { SyncGPB.AnnotationV1.parseFrom(it) }),
    ReadPosition(SyncGPB.SyncCategoryType.READPOSITION,
        { SyncGPB.ReadPositionV1.parseFrom(it) }),
    RecommendFromFriend(SyncGPB.SyncCategoryType.RECOMMENDFROMFRIEND,
        { CommunityRecommend.FriendRecommendationInfoV2.parseFrom(it) }),
    UserProfiles(SyncGPB.SyncCategoryType.USERPROFILES,
        { GpbProfile.AccountProfileV1.parseFrom(it) }),
    Entitlement(SyncGPB.SyncCategoryType.ENTITLEMENT,
        { SyncGPB.EntitlementV1.parseFrom(it) }),
    DeviceContent(SyncGPB.SyncCategoryType.DEVICECONTENT,
        { com.bn.gpb.sync.v2.SyncGPB.DeviceContentV1.parseFrom(it) }),
    LendRequest(SyncGPB.SyncCategoryType.LENDREQUEST,
        { com.bn.gpb.sync.v2.SyncGPB.LendRequestV1.parseFrom(it) }),
    ListSync(SyncGPB.SyncCategoryType.LIST,
        { CommunityList.ListSyncV1.parseFrom(it) });

    companion object {
        /** Each call builds a new map, so callers that look up often should keep the result. */
        fun categoriesByType(): Map<SyncGPB.SyncCategoryType, SyncCategory> =
            values().associateBy { it.categoryType }
    }
}
