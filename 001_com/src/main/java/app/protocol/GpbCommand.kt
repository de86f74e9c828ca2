/*
 * Maps each protocol command name and version to a pair of protobuf parsers: one turns request
 * bytes into a message and one turns response bytes into a message. Each enum constant fixes its
 * wire command string, its version string and its two parsing lambdas. The companion object joins
 * command and version into one string key and builds a map from that key to the constant. A caller
 * would build the key from a received command and version, look up the constant in that map, and
 * then call parseRequest or parseResponse on the raw payload to get a typed MessageLite.
 */
package app.protocol

import com.bn.gpb.GpbCommons
import com.bn.gpb.account.GpbAccount
import com.bn.gpb.account.GpbPurchase
import com.bn.gpb.community.CommunityRecommend
import com.bn.gpb.device.GpbDevice
import com.bn.gpb.extras.Extras
import com.bn.gpb.location.Location
import com.bn.gpb.notification.Notification
import com.bn.gpb.p13n.PnR
import com.bn.gpb.productinfo.v2.ProductInfo
import com.bn.gpb.profile.GpbProfile
import com.bn.gpb.search.GpbSearch
import com.bn.gpb.sync.v2.SyncGPB
import com.bn.gpb.targeting.GpbAssemble
import com.google.protobuf.MessageLite

/**
 * The enum constant's name and its command string are separate values and can differ, as Sync and
 * ClearNotifications show. The version is a string, not a number, so lookups compare it as text.
 * Both lambdas return the MessageLite supertype, so callers must cast to the concrete class they
 * expect. A malformed payload makes the protobuf parseFrom call throw
 * InvalidProtocolBufferException, and that exception passes straight out of the lambda.
 */
enum class GpbCommand(
    val command: String,
    val version: String,
    val parseRequest: (ByteArray) -> MessageLite,
    val parseResponse: (ByteArray) -> MessageLite
) {
    /**
     * Most entries keep the pattern shown here: the command string equals the constant name, the
     * version is "1", and the request and response classes come from the same generated outer
     * class.
     */
    AccountAuth("AccountAuth", "1",
        { GpbAccount.AccountAuthRequestV1.parseFrom(it) },
        { GpbAccount.AccountAuthResponseV1.parseFrom(it) }),
    AddCreditCard("AddCreditCard", "1",
        { GpbPurchase.AddCreditCardRequestV1.parseFrom(it) },
        { GpbPurchase.AddCreditCardResponseV1.parseFrom(it) }),
    CCHash("CCHash", "1",
        { GpbPurchase.CCHashRequestV1.parseFrom(it) },
        { GpbPurchase.CCHashResponseV1.parseFrom(it) }),
    CCMasterData("CCMasterData", "1",
        { GpbPurchase.CCMasterDataRequestV1.parseFrom(it) },
        { GpbPurchase.CCMasterDataResponseV1.parseFrom(it) }),
    GetAccountCCs("GetAccountCCs", "1",
        { GpbPurchase.PaymentMethodsRequestV1.parseFrom(it) },
        { GpbPurchase.PaymentMethodsResponseV1.parseFrom(it) }),
    GetSecurityQuestion("GetSecurityQuestion", "1",
        { GpbAccount.SecurityQuestionRequestV1.parseFrom(it) },
        { GpbAccount.SecurityQuestionResponseV1.parseFrom(it) }),
    GetAccountLessUrlsAndLicense("GetAccountLessUrlsAndLicense", "1",
        { GpbPurchase.AccountLessUrlsAndLicenseRequestV1.parseFrom(it) },
        { GpbPurchase.AccountLessUrlsAndLicenseResponseV1.parseFrom(it) }),
    GetInStoreUrlsAndLicense("GetInStoreUrlsAndLicense", "1",
        { GpbPurchase.InStoreUrlsAndLicenseRequestV1.parseFrom(it) },
        { GpbPurchase.InStoreUrlsAndLicenseResponseV1.parseFrom(it) }),
    GetUrlsAndLicense("GetUrlsAndLicense", "1",
        { GpbPurchase.UrlsAndLicenseRequestV1.parseFrom(it) },
        { GpbPurchase.UrlsAndLicenseResponseV1.parseFrom(it) }),
    HeartBeat("HeartBeat", "1",
        { GpbAccount.HeartBeatRequestV1.parseFrom(it) },
        { GpbAccount.HeartBeatResponseV1.parseFrom(it) }),
    MySecurityQuestion("MySecurityQuestion", "1",
        { GpbAccount.MySecurityQuestionRequestV1.parseFrom(it) },
        { GpbAccount.MySecurityQuestionResponseV1.parseFrom(it) }),
    PasswordResetEmail("PasswordResetEmail", "1",
        { GpbAccount.PasswordResetEmailRequestV1.parseFrom(it) },
        { GpbAccount.PasswordResetEmailResponseV1.parseFrom(it) }),
    PasswordReset("PasswordReset", "1",
        { GpbAccount.PasswordResetRequestV1.parseFrom(it) },
        { GpbAccount.PasswordResetResponseV1.parseFrom(it) }),
    InStoreToken("InStoreToken", "1",
        { GpbPurchase.InStoreTokenRequestV1.parseFrom(it) },
        { GpbPurchase.InStoreTokenResponseV1.parseFrom(it) }),
    /**
     * The version here is "2", but the parsers are still the V1 request and response classes. The
     * version string and the message class suffix are set independently and do not have to match.
     */
    Purchase("Purchase", "2",
        { GpbPurchase.PurchaseRequestV1.parseFrom(it) },
        { GpbPurchase.PurchaseResponseV1.parseFrom(it) }),
    AddItemsToLocker("AddItemsToLocker", "1",
        { SyncGPB.AddItemsToLockerRequestV1.parseFrom(it) },
        { SyncGPB.AddItemsToLockerResponseV1.parseFrom(it) }),
    PurchaseCheck("PurchaseCheck", "1",
        { GpbPurchase.PurchaseCheckRequestV1.parseFrom(it) },
        { GpbPurchase.PurchaseCheckResponseV1.parseFrom(it) }),
    CancelSubscription("CancelSubscription", "1",
        { GpbPurchase.CancelSubscriptionRequestV1.parseFrom(it) },
        { GpbPurchase.CancelSubscriptionResponseV1.parseFrom(it) }),
    /**
     * This entry and EndpointRegisterAccount use the same request and response classes. They
     * differ only in their command string, so their lookup keys are different.
     */
    RegisterAccountDevice("RegisterAccountDevice", "1",
        { GpbAccount.RegisterAccountDeviceRequestV1.parseFrom(it) },
        { GpbAccount.RegisterAccountDeviceResponseV1.parseFrom(it) }),
    UnRegisterAccountDevice("UnRegisterAccountDevice", "1",
        { GpbAccount.UnRegisterAccountDeviceRequestV1.parseFrom(it) },
        { GpbAccount.UnRegisterAccountDeviceResponseV1.parseFrom(it) }),
    NotifyDownloadFailure("NotifyDownloadFailure", "1",
        { GpbPurchase.NotifyDownloadFailureRequestV1.parseFrom(it) },
        { GpbPurchase.NotifyDownloadFailureResponseV1.parseFrom(it) }),
    VerifyAccount("VerifyAccount", "1",
        { GpbAccount.VerifyAccountRequestV1.parseFrom(it) },
        { GpbAccount.VerifyAccountResponseV1.parseFrom(it) }),
    /**
     * These message classes are named by their full path, proto.DeviceStatus, because that package
     * is not among the imports.
     */
    UpdateStatus("UpdateStatus", "1",
        { proto.DeviceStatus.UpdateStatusRequest.parseFrom(it) },
        { proto.DeviceStatus.UpdateStatusResponse.parseFrom(it) }),
    PaymentUrl("PaymentUrl", "1",
        { GpbAccount.PaymentUrlRequestV1.parseFrom(it) },
        { GpbAccount.PaymentUrlResponseV1.parseFrom(it) }),
    CreateAccountProfile("CreateAccountProfile", "1",
        { GpbProfile.CreateAccountProfileRequestV1.parseFrom(it) },
        { GpbProfile.CreateAccountProfileResponseV1.parseFrom(it) }),
    EndpointGetPassPhrase("EndpointGetPassPhrase", "1",
        { GpbDevice.EndpointGetPassPhraseRequestV1.parseFrom(it) },
        { GpbDevice.EndpointGetPassPhraseResponseV1.parseFrom(it) }),
    /**
     * The command string says "Register", but the parsers are the DeviceAuth request and response
     * classes from GpbDevice.
     */
    EndpointRegister("EndpointRegister", "1",
        { GpbDevice.DeviceAuthRequestV1.parseFrom(it) },
        { GpbDevice.DeviceAuthResponseV1.parseFrom(it) }),
    EndpointCreateAccount("EndpointCreateAccount", "1",
        { GpbAccount.CreateAccountRequestV1.parseFrom(it) },
        { GpbAccount.CreateAccountResponseV1.parseFrom(it) }),
    EndpointRegisterAccount("EndpointRegisterAccount", "1",
        { GpbAccount.RegisterAccountDeviceRequestV1.parseFrom(it) },
        { GpbAccount.RegisterAccountDeviceResponseV1.parseFrom(it) }),
    /**
     * The command string starts with a lowercase letter, so its key is "sync5", not "Sync5". The
     * parsers come from com.bn.gpb.sync.SyncGPB, named in full, not from the imported v2 SyncGPB
     * used by AddItemsToLocker and SetCurrentReadPosition.
     */
    Sync("sync", "5",
        { com.bn.gpb.sync.SyncGPB.SyncRequestV1.parseFrom(it) },
        { com.bn.gpb.sync.SyncGPB.SyncResponseV1.parseFrom(it) }),
    /**
     * This command string also starts with a lowercase letter. Lookups are case-sensitive, so the
     * key is "clearNotifications1".
     */
    ClearNotifications("clearNotifications", "1",
        { Notification.clearNotificationRequestV1.parseFrom(it) },
        { Notification.clearNotificationResponseV1.parseFrom(it) }),
    QuickSearch("QuickSearch", "1",
        { GpbSearch.QuickSearchV1.parseFrom(it) },
        { GpbSearch.QuickSearchResultV1.parseFrom(it) }),
    /**
     * The version is "4", but the messages are the V2 classes from the v2 search package. The
     * other search entries use the imported GpbSearch instead.
     */
    ProductSearch("ProductSearch", "4",
        { com.bn.gpb.search.v2.GpbSearch.ProductSearchV2.parseFrom(it) },
        { com.bn.gpb.search.v2.GpbSearch.SearchResultV2.parseFrom(it) }),
    ProductDetails("ProductDetails", "2",
        { ProductInfo.ProductDetailsRequestV2.parseFrom(it) },
        { ProductInfo.ProductDetailsResponseV2.parseFrom(it) }),
    /**
     * The imported ProductInfo is the v2 package, so entries that need V1 product-info messages,
     * like this one, name the older package in full.
     */
    ProductSynopsis("ProductSynopsis", "1",
        { com.bn.gpb.productinfo.ProductInfo.ProductSynopsisRequestV1.parseFrom(it) },
        { com.bn.gpb.productinfo.ProductInfo.ProductSynopsisResponseV1.parseFrom(it) }),
    ProductDetailsList("ProductDetailsList", "2",
        { ProductInfo.ProductDetailsListRequestV2.parseFrom(it) },
        { ProductInfo.ProductDetailsListResponseV2.parseFrom(it) }),
    /**
     * The request parser is a V1 class and the response parser is a V2 class, both from the older
     * productinfo package. The version string is "2".
     */
    CustomerReviews("CustomerReviews", "2",
        { com.bn.gpb.productinfo.ProductInfo.CustomerReviewRequestV1.parseFrom(it) },
        { com.bn.gpb.productinfo.ProductInfo.CustomerReviewResponseV2.parseFrom(it) }),
    CuratedListDetails("CuratedListDetails", "2",
        { ProductInfo.CuratedDataListDetailsV2.parseFrom(it) },
        { ProductInfo.CuratedDataListDetailsResponseV2.parseFrom(it) }),
    EditorialReviews("EditorialReviews", "1",
        { com.bn.gpb.productinfo.ProductInfo.EditorialReviewRequestV1.parseFrom(it) },
        { com.bn.gpb.productinfo.ProductInfo.EditorialReviewResponseV1.parseFrom(it) }),
    StoreLocations("StoreLocations", "1",
        { Location.StoreLocationsRequestV1.parseFrom(it) },
        { Location.StoreLocationsResponseV1.parseFrom(it) }),
    /**
     * ReportReview and FlagReview both parse their responses as GpbCommons.BasicResponse. The
     * response type alone cannot tell the two commands apart.
     */
    ReportReview("ReportReview", "1",
        { ProductInfo.ReportReviewRequest.parseFrom(it) },
        { GpbCommons.BasicResponse.parseFrom(it) }),
    FlagReview("FlagReview", "1",
        { ProductInfo.FlagReviewRequest.parseFrom(it) },
        { GpbCommons.BasicResponse.parseFrom(it) }),
    CheckForExtrasUpdate("CheckForExtrasUpdate", "1",
        { Extras.CheckForUpdateRequestV1.parseFrom(it) },
        { Extras.CheckForUpdateResponseV1.parseFrom(it) }),
    /**
     * The reading-position pair uses two different SyncGPB classes. Reading the position uses the
     * older sync package, while SetCurrentReadPosition uses the imported v2 one.
     */
    CurrentReadPosition("CurrentReadPosition", "1",
        { com.bn.gpb.sync.SyncGPB.CurrentReadPositionV1.parseFrom(it) },
        { com.bn.gpb.sync.SyncGPB.CurrentReadPositionResponseV1.parseFrom(it) }),
    SetCurrentReadPosition("SetCurrentReadPosition", "1",
        { SyncGPB.SetCurrentReadPositionV1.parseFrom(it) },
        { SyncGPB.SetCurrentReadPositionResponseV1.parseFrom(it) }),
    AddGiftCard("AddGiftCard", "1",
        { GpbPurchase.AddGiftCardRequestV1.parseFrom(it) },
        { GpbPurchase.AddGiftCardResponseV1.parseFrom(it) }),
    /**
     * The request parser is the same PaymentMethodsRequestV1 class used by GetAccountCCs. Only the
     * response class differs between the two commands.
     */
    GetGiftCard("GetGiftCard", "1",
        { GpbPurchase.PaymentMethodsRequestV1.parseFrom(it) },
        { GpbPurchase.GetGiftCardResponseV1.parseFrom(it) }),
    GetFacebookLikeCounts("GetFacebookLikeCounts", "1",
        { CommunityRecommend.GetFacebookLikeCountsRequestV1.parseFrom(it) },
        { CommunityRecommend.GetFacebookLikeCountsResponseV1.parseFrom(it) }),
    GetCustomerProductRecommendationsForMultipleEans("GetCustomerProductRecommendationsForMultipleEans", "1",
        { PnR.MultiEanCustomerProductRecommendationsRequestV1.parseFrom(it) },
        { PnR.MultiEanCustomerProductRecommendationsResponseV1.parseFrom(it) }),
    InstantCollectionDetails("InstantCollectionDetails", "1",
        { com.bn.gpb.search.v2.GpbSearch.InstantCollectionDetailsRequestV1.parseFrom(it) },
        { com.bn.gpb.search.v2.GpbSearch.InstantCollectionDetailsResponseV1.parseFrom(it) }),
    Assemble("Assemble", "1",
        { GpbAssemble.AssembleRequestV1.parseFrom(it) },
        { GpbAssemble.AssembleResponseV1.parseFrom(it) }),
    /**
     * The version is "2", while both message classes carry the V1 suffix.
     */
    GetRelatedProducts("GetRelatedProducts", "2",
        { PnR.GetRelatedProductsV1.parseFrom(it) },
        { PnR.GetRelatedProductsResponseV1.parseFrom(it) }),
    GetPasswordInfo("GetPasswordInfo", "1",
        { GpbAccount.GetPasswordInfoRequestV1.parseFrom(it) },
        { GpbAccount.GetPasswordInfoResponseV1.parseFrom(it) }),
    DeviceLocation("DeviceLocation", "1",
        { GpbDevice.DeviceLocationRequestV1.parseFrom(it) },
        { GpbDevice.DeviceLocationResponseV1.parseFrom(it) }),
    ReportingEventCommand("ReportingEventCommand", "1",
        { GpbPurchase.ReportingEventRequestV1.parseFrom(it) },
        { GpbPurchase.ReportingEventResponseV1.parseFrom(it) }),
    GetSessionKey("GetSessionKey", "1",
        { GpbDevice.SessionKeyRequestV1.parseFrom(it) },
        { GpbDevice.SessionKeyResponseV1.parseFrom(it) }),
    /**
     * Here the word "Command" is part of the wire string itself. That string, with the "Command"
     * ending, has to match exactly for the lookup to succeed.
     */
    GetCreditSubscriptionCommand("GetCreditSubscriptionCommand", "1",
        { GpbAccount.GetCreditSubscriptionRequestV1.parseFrom(it) },
        { GpbAccount.CreditSubscriptionResponseV1.parseFrom(it) }),
    PurchaseCreditSubscription("PurchaseCreditSubscription", "1",
        { GpbPurchase.PurchaseCreditSubscriptionRequestV1.parseFrom(it) },
        { GpbPurchase.PurchaseCreditSubscriptionResponseV1.parseFrom(it) }),
    CreditSubscriptionOptionsCommand("CreditSubscriptionOptionsCommand", "1",
        { GpbAccount.CreditSubscriptionOptionsRequestV1.parseFrom(it) },
        { GpbAccount.CreditSubscriptionOptionsResponseV1.parseFrom(it) }),
    CancelCreditsReasonsCommand("CancelCreditsReasonsCommand", "1",
        { GpbPurchase.CancelCreditsReasonRequestV1.parseFrom(it) },
        { GpbPurchase.CancelCreditsReasonResponseV1.parseFrom(it) }),
    CancelPurchaseCreditSubscription("CancelPurchaseCreditSubscription", "1",
        { GpbPurchase.CancelCreditPurchaseSubscriptionRequestV1.parseFrom(it) },
        { GpbPurchase.CancelCreditPurchaseSubscriptionResponseV1.parseFrom(it) }),
    BarcodeEanSearch("BarcodeEanSearch", "1",
        { ProductInfo.BarcodeEanSearchRequestV1.parseFrom(it) },
        { ProductInfo.BarcodeEanSearchResponseV1.parseFrom(it) }),
    GetLatestFileVersionCommand("GetLatestFileVersionCommand", "1",
        { GpbPurchase.GetLatestFileVersionRequestV1.parseFrom(it) },
        { GpbPurchase.GetLatestFileVersionResponseV1.parseFrom(it) }),
    PurchaseAllowType("PurchaseAllowType", "1",
        { GpbPurchase.PurchaseAllowTypeRequestV1.parseFrom(it) },
        { GpbPurchase.PurchaseAllowTypeResponseV1.parseFrom(it) });

    /**
     * The companion is named CommandLookup, but because it is a companion its functions can also
     * be called directly on GpbCommand.
     */
    companion object CommandLookup {
        /**
         * Concatenates the two strings with no separator. For example, ("ProductSearch", "4")
         * gives "ProductSearch4" and ("sync", "5") gives "sync5". Both the map and any caller have
         * to build keys through this same function so the two sides match.
         */
        fun buildKey(command: String, version: String) = command + version

        /**
         * Builds a new map every time it is called, with one entry per constant, keyed by
         * buildKey. associateBy keeps the last constant for a repeated key, so two entries with
         * the same command and version would leave only the later one reachable. A lookup with a
         * command or version that matches no entry returns null. Callers that look up often should
         * hold on to the returned map rather than rebuild it each time.
         */
        fun commandsByKey(): Map<String, GpbCommand> =
            values().associateBy { buildKey(it.command, it.version) }
    }
}
