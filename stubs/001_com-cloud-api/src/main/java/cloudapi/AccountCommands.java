/*
 * The accounts and settings commands of the cloud API stand-in: the changes that clients sync to an
 * account's profiles (names, a child profile's settings and each profile's wishlist, deleted profiles), the cards on file,
 * gift cards and access codes (from the codes in gift_cards.tsv and access_codes.tsv), the payment
 * page where a card on file is removed and an access code is redeemed, sign-up, the password reset
 * with the security question (from security_answers.tsv), and the audiobook credit subscription's
 * plans (credit_plans.tsv) and its cancel (the reasons of cancel_reasons.tsv). What clients change
 * is kept in memory.
 */
package cloudapi;

import com.bn.gpb.account.GpbAccount;
import com.bn.gpb.account.GpbPurchase;
import com.bn.gpb.profile.GpbProfile;
import com.bn.gpb.sync.SyncGPB;
import com.google.protobuf.InvalidProtocolBufferException;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class AccountCommands {

    /** The path of the payment page that PaymentUrl hands out. */
    static final String PAYMENT_PAGE_PATH = "/payment";

    /** A gift card or access code of the data files: the code, its PIN (empty for access codes) and its value in cents. */
    private static final class Code {
        final String code, pin;
        final int cents;

        Code(String[] f) {
            code = f[0];
            pin = f.length > 2 ? f[1] : "";
            cents = Integer.parseInt(f[f.length - 1]);
        }
    }

    private final Map<String, Code> giftCards = new HashMap<>();
    private final Map<String, Code> accessCodes = new HashMap<>();
    /** Security question id and answer by email. */
    private final Map<String, String[]> securityAnswers = new HashMap<>();
    private final List<String[]> cardTypes, countries, creditPlans, cancelReasons;

    /** Each account's cards on file, the default one first. */
    private final Map<CloudApiServer.Account, List<GpbPurchase.PaymentTypeV1>> cards = new ConcurrentHashMap<>();
    /** Each account's gift card balances, in cents, in the order they were added. */
    private final Map<CloudApiServer.Account, List<Integer>> giftBalances = new ConcurrentHashMap<>();
    /** Codes that have been redeemed, by any account. */
    private final Map<String, CloudApiServer.Account> redeemed = new ConcurrentHashMap<>();
    /** The settings that clients sent for each profile (a child profile's permissions and the like). */
    private static final Map<Long, List<GpbProfile.ProfileInfoTypeV1>> profileSettings = new ConcurrentHashMap<>();
    /** The wishlist that clients last sent for each profile (its EANs, added and removed on the device). */
    private static final Map<Long, GpbProfile.WishListV1> wishLists = new ConcurrentHashMap<>();
    /** Accounts by the token of a payment page that was handed out. */
    private final Map<String, CloudApiServer.Account> pageTokens = new ConcurrentHashMap<>();

    AccountCommands() throws IOException {
        for (String[] f : CloudApiServer.readTable("gift_cards.tsv")) {
            giftCards.put(f[0], new Code(f));
        }
        for (String[] f : CloudApiServer.readTable("access_codes.tsv")) {
            accessCodes.put(f[0].toUpperCase(), new Code(f));
        }
        for (String[] f : CloudApiServer.readTable("security_answers.tsv")) {
            securityAnswers.put(f[0].toLowerCase(), new String[] {f[1], f[2]});
        }
        cardTypes = CloudApiServer.readTable("card_types.tsv");
        countries = CloudApiServer.readTable("countries.tsv");
        creditPlans = CloudApiServer.readTable("credit_plans.tsv");
        cancelReasons = CloudApiServer.readTable("cancel_reasons.tsv");
    }

    // ---------------------------------------------------------------------------------------------
    // Audiobook credit subscription

    Object creditPlans() {
        GpbAccount.CreditSubscriptionOptionsResponseV1.Builder plans = GpbAccount.CreditSubscriptionOptionsResponseV1.newBuilder();
        for (String[] plan : creditPlans) {
            plans.addMasterDetails(GpbAccount.CreditSubscriptionDetailsV1.newBuilder().setEan(plan[0])
                    .setOnlinePrice(Float.parseFloat(plan[1])).setNumberOfCredits(Integer.parseInt(plan[2])));
        }
        return plans.build();
    }

    /**
     * The credits granted to each account (by e-mail). Buying a subscription (PurchaseCreditSubscription)
     * answers unpaid, so only a test's own call (CloudApiServer.grantCredits) puts any here.
     */
    final Map<String, List<GpbAccount.CreditSubscriptionDetailsV1>> credits = new ConcurrentHashMap<>();

    /**
     * An account with credits granted holds an active subscription: the credits still unused and
     * unexpired are available, and expiry_days counts the days until the first of them expires.
     * Any other account holds none.
     */
    /** When each account (by e-mail) cancelled its subscription, in milliseconds. */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    Object cancelReasons() {
        GpbPurchase.CancelCreditsReasonResponseV1.Builder reasons = GpbPurchase.CancelCreditsReasonResponseV1.newBuilder();
        for (String[] r : cancelReasons) {
            reasons.addCancelCodeReason(GpbPurchase.CancelCodeReason.newBuilder().setReasonCode(r[0]).setReasonText(r[1]));
        }
        return reasons.build();
    }

    /**
     * Cancels the account's active subscription: no more credits come, the ones received stay
     * usable. The answer carries them and the date of the cancel.
     */
    Object cancelCreditSubscription(CloudApiServer.Account account, GpbPurchase.CancelCreditPurchaseSubscriptionRequestV1 req) {
        if (credits.getOrDefault(account.email, List.of()).isEmpty() || cancelled.containsKey(account.email)) {
            return CloudApiServer.error("E_NO_SUBSCRIPTION", "No subscription", "The account has no active subscription.");
        }
        if (cancelReasons.stream().noneMatch(r -> r[0].equals(req.getReasonCode()))) {
            return CloudApiServer.error("ESYS_BAD_ARGUMENTS", "Unknown reason", "Give one of the cancel reasons.");
        }
        long now = System.currentTimeMillis();
        cancelled.put(account.email, now);
        return GpbPurchase.CancelCreditPurchaseSubscriptionResponseV1.newBuilder()
                .setTotalAvailableCredit(((GpbAccount.CreditSubscriptionResponseV1) creditSubscription(account)).getTotalAvailableCredit())
                .setCancelDate(now).build();
    }

    Object creditSubscription(CloudApiServer.Account account) {
        List<GpbAccount.CreditSubscriptionDetailsV1> granted = credits.getOrDefault(account.email, List.of());
        if (granted.isEmpty()) {
            return GpbAccount.CreditSubscriptionResponseV1.newBuilder().setSubscriptionStatus("NONE")
                    .setTotalAvailableCredit("0").setExpiryDays(-1).build();
        }
        long now = System.currentTimeMillis();
        int available = 0;
        long firstExpiry = Long.MAX_VALUE;
        for (GpbAccount.CreditSubscriptionDetailsV1 grant : granted) {
            if (grant.getUsedEan().isEmpty() && grant.getUsedCredits() < grant.getNumberOfCredits()
                    && grant.getExpirationDate() > now) {
                available += grant.getNumberOfCredits() - grant.getUsedCredits();
                firstExpiry = Math.min(firstExpiry, grant.getExpirationDate());
            }
        }
        Long cancelDate = cancelled.get(account.email);
        GpbAccount.CreditSubscriptionResponseV1.Builder response = GpbAccount.CreditSubscriptionResponseV1.newBuilder();
        if (cancelDate != null) {
            response.setCanceledSubscriptionDate(cancelDate);
        }
        return response.setSubscriptionStatus(cancelDate == null ? "ACTIVE" : "INACTIVE")
                .setTotalAvailableCredit(String.valueOf(available))
                .setExpiryDays(firstExpiry == Long.MAX_VALUE ? -1 : (int) ((firstExpiry - now) / 86_400_000L))
                .addAllSubscriptionDetails(granted).build();
    }

    // ---------------------------------------------------------------------------------------------
    // Profiles

    /**
     * Takes the profile changes of a sync request: an item without data deletes the profile, one
     * with data renames it and keeps its settings. Each change gets an ack and a later anchor; the
     * ids of the profiles changed are returned.
     */
    static Set<Long> takeProfileChanges(CloudApiServer.Account account, SyncGPB.SyncRequestV1 req,
            SyncGPB.SyncResponseV1.Builder response, AtomicLong lastModTime) throws InvalidProtocolBufferException {
        Set<Long> changedIds = new HashSet<>();
        for (SyncGPB.SyncItem item : req.getItemsList()) {
            if (item.getCategoryType() != SyncGPB.SyncCategoryType.USERPROFILES) {
                continue;
            }
            CloudApiServer.Profile profile = findProfile(account, item);
            SyncGPB.SyncAck.Builder ack = SyncGPB.SyncAck.newBuilder()
                    .setCategoryType(SyncGPB.SyncCategoryType.USERPROFILES).setLuid(item.getLuid());
            if (profile == null) {
                response.addAcks(ack.setError(SyncGPB.SyncError.newBuilder().setErrorCode("E_NOT_FOUND")
                        .setErrorDesc("No profile " + item.getLuid())));
            } else if (item.getData().isEmpty()) {
                if (profile.type == 0) {
                    response.addAcks(ack.setError(SyncGPB.SyncError.newBuilder().setErrorCode("E_PRIMARY_PROFILE")
                            .setErrorDesc("The primary profile stays")));
                } else {
                    account.profiles.remove(profile);
                    profileSettings.remove(profile.profileId);
                    wishLists.remove(profile.profileId);
                    response.addAcks(ack);
                }
            } else {
                GpbProfile.AccountProfileV1 data = GpbProfile.AccountProfileV1.parseFrom(item.getData());
                String firstName = profile.firstName;
                List<GpbProfile.ProfileInfoTypeV1> settings = new ArrayList<>();
                for (GpbProfile.ProfileInfoTypeV1 info : data.getProfileInfo().getProfileInfoTypeList()) {
                    if ("baseAttributes".equals(info.getType())) {
                        if ("firstName".equals(info.getKey()) && !info.getValue().isBlank()) {
                            firstName = info.getValue();
                        }
                    } else {
                        settings.add(info);
                    }
                }
                profileSettings.put(profile.profileId, settings);
                // A client sends no wishlist when its last title was removed.
                if (data.hasWishList()) {
                    wishLists.put(profile.profileId, data.getWishList());
                } else {
                    wishLists.remove(profile.profileId);
                }
                CloudApiServer.Profile changed = new CloudApiServer.Profile(profile.profileId, profile.type, firstName,
                        profile.lastName, lastModTime.updateAndGet(t -> Math.max(t + 1, System.currentTimeMillis())));
                account.profiles.set(account.profiles.indexOf(profile), changed);
                response.addAcks(ack.setAction(SyncGPB.SyncAction.UPDATE).setGuid("profile-" + profile.profileId));
                changedIds.add(profile.profileId);
            }
        }
        return changedIds;
    }

    private static CloudApiServer.Profile findProfile(CloudApiServer.Account account, SyncGPB.SyncItem item) {
        for (CloudApiServer.Profile p : account.profiles) {
            if (String.valueOf(p.profileId).equals(item.getLuid()) || ("profile-" + p.profileId).equals(item.getGuid())
                    || p.profileId == item.getProfileId()) {
                return p;
            }
        }
        return null;
    }

    /** The settings that clients last sent for the profile, to go out with it. */
    static List<GpbProfile.ProfileInfoTypeV1> settingsOf(long profileId) {
        return profileSettings.getOrDefault(profileId, List.of());
    }

    /** The wishlist that clients last sent for the profile, to go out with it; null when none came. */
    static GpbProfile.WishListV1 wishListOf(long profileId) {
        return wishLists.get(profileId);
    }

    // ---------------------------------------------------------------------------------------------
    // Cards on file

    private List<GpbPurchase.PaymentTypeV1> cardsOf(CloudApiServer.Account account) {
        return cards.computeIfAbsent(account, a -> {
            List<GpbPurchase.PaymentTypeV1> list = new ArrayList<>();
            if (a.card != null) {
                list.add(GpbPurchase.PaymentTypeV1.newBuilder().setType(a.card[0]).setDefault(1)
                        .setFirstName(a.firstName).setLastName(a.lastName).setCardNumber(a.card[1])
                        .setExpiredMonth(Integer.parseInt(a.card[2])).setExpiredYear(Integer.parseInt(a.card[3])).build());
            }
            return list;
        });
    }

    Object paymentMethods(CloudApiServer.Account account) {
        return GpbPurchase.PaymentMethodsResponseV1.newBuilder().addAllPaymentType(cardsOf(account)).build();
    }

    /** A new card becomes the default one; only its last four digits are kept. */
    Object addCreditCard(CloudApiServer.Account account, GpbPurchase.AddCreditCardRequestV1 req) {
        GpbPurchase.PaymentTypeV1 card = req.getPaymentType();
        String number = card.getCardNumber().replaceAll("\\D", "");
        if (number.length() < 13 || number.length() > 19) {
            return CloudApiServer.error("AD1302", "Invalid card number", "A card number has 13 to 19 digits.");
        }
        boolean known = false;
        for (String[] type : cardTypes) {
            known |= type[0].equals(card.getType());
        }
        if (!known) {
            return CloudApiServer.error("AD1301", "Invalid card type", "Unknown card type " + card.getType());
        }
        if (req.getAddress().getAddress1().isBlank()) {
            return CloudApiServer.error("AD1322", "Invalid address", "The billing address is missing.");
        }
        List<GpbPurchase.PaymentTypeV1> list = cardsOf(account);
        synchronized (list) {
            for (int i = 0; i < list.size(); i++) {
                list.set(i, list.get(i).toBuilder().setDefault(0).build());
            }
            list.add(0, card.toBuilder().setDefault(1)
                    .setCardNumber("************" + number.substring(number.length() - 4)).build());
            return GpbPurchase.AddCreditCardResponseV1.newBuilder().setPaymentType(list.get(0)).build();
        }
    }

    Object masterData() {
        GpbPurchase.CCMasterDataResponseV1.Builder data = GpbPurchase.CCMasterDataResponseV1.newBuilder();
        for (String[] type : cardTypes) {
            data.addCcTypes(GpbPurchase.CCTypeV1.newBuilder().setCcType(type[0]).setCcName(type[1]));
        }
        for (String[] c : countries) {
            if (c[1].isEmpty()) {
                data.addCountries(GpbPurchase.CountryTypeV1.newBuilder().setCountryCode(c[0]).setCountryName(c[2]));
            } else {
                data.addStates(GpbPurchase.StateTypeV1.newBuilder().setCountryCode(c[0]).setStateName(c[2]));
            }
        }
        return data.build();
    }

    // ---------------------------------------------------------------------------------------------
    // Gift cards and access codes

    /** The account's gift card balance, as one amount (0 before any card is added). */
    Object giftCards(CloudApiServer.Account account) {
        int cents = 0;
        for (int added : giftBalances.getOrDefault(account, List.of())) {
            cents += added;
        }
        return GpbPurchase.GetGiftCardResponseV1.newBuilder()
                .addGcPaymentResponseV1(GpbPurchase.GCPaymentResponseV1.newBuilder().setAmountAvailable(cents / 100f)).build();
    }

    /** Redeems a gift card of the data file once, if its PIN matches. */
    Object addGiftCard(CloudApiServer.Account account, GpbPurchase.AddGiftCardRequestV1 req) {
        Code card = giftCards.get(req.getPaymentType().getGiftCardNumber().replace(" ", ""));
        if (card == null || !card.pin.equals(req.getPaymentType().getSecurityPin())) {
            return CloudApiServer.error("AD1401", "Invalid gift card", "The gift card number or PIN is not correct.");
        }
        return redeem(account, card) ? GpbPurchase.AddGiftCardResponseV1.newBuilder()
                .setGcPaymentResponse(GpbPurchase.GCPaymentResponseV1.newBuilder().setAmountAvailable(card.cents / 100f)).build()
                : CloudApiServer.error("AD1402", "Gift card already used", "This gift card has been added before.");
    }

    private boolean redeem(CloudApiServer.Account account, Code code) {
        if (redeemed.putIfAbsent(code.code, account) != null) {
            return false;
        }
        giftBalances.computeIfAbsent(account, a -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(code.cents);
        return true;
    }

    /** The address of the payment page, where the account redeems an access code. */
    Object paymentUrl(CloudApiServer.Account account, String base) {
        String token = UUID.randomUUID().toString();
        pageTokens.put(token, account);
        return GpbAccount.PaymentUrlResponseV1.newBuilder().setUrl(base + PAYMENT_PAGE_PATH + "?token=" + token).build();
    }

    /** Removes the account's card of that number; the next card on file becomes the default. */
    private boolean removeCard(CloudApiServer.Account account, String cardNumber) {
        List<GpbPurchase.PaymentTypeV1> list = cardsOf(account);
        synchronized (list) {
            if (!list.removeIf(card -> card.getCardNumber().equals(cardNumber))) {
                return false;
            }
            if (!list.isEmpty() && list.stream().noneMatch(card -> card.getDefault() != 0)) {
                list.set(0, list.get(0).toBuilder().setDefault(1).build());
            }
            return true;
        }
    }

    /**
     * The payment page: the cards on file, each with a form that removes it (posting its number),
     * and a form for an access code, which posting redeems.
     */
    void handlePaymentPage(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = "POST".equals(exchange.getRequestMethod())
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        String token = params.getOrDefault("token", "");
        CloudApiServer.Account account = pageTokens.get(token);
        String message = "";
        int status = 200;
        if (account == null) {
            status = 403;
            message = "This page has expired.";
        } else if (params.containsKey("code")) {
            Code code = accessCodes.get(params.get("code").trim().toUpperCase());
            message = code == null ? "This access code is not valid."
                    : redeem(account, code) ? "Access code redeemed: " + String.format("%.2f", code.cents / 100f) + " added."
                    : "This access code has been redeemed before.";
        } else if (params.containsKey("remove")) {
            message = removeCard(account, params.get("remove")) ? "Card removed." : "No such card on file.";
        }
        StringBuilder cardForms = new StringBuilder();
        if (account != null) {
            List<GpbPurchase.PaymentTypeV1> list = cardsOf(account);
            synchronized (list) {
                for (GpbPurchase.PaymentTypeV1 card : list) {
                    cardForms.append("<form method=\"post\" action=\"").append(PAYMENT_PAGE_PATH).append("\">")
                            .append(card.getType()).append(' ').append(card.getCardNumber())
                            .append(card.getDefault() != 0 ? " (default)" : "")
                            .append("<input type=\"hidden\" name=\"token\" value=\"").append(token).append("\"/>")
                            .append("<input type=\"hidden\" name=\"remove\" value=\"").append(card.getCardNumber()).append("\"/>")
                            .append("<input type=\"submit\" value=\"Remove\"/></form>");
                }
            }
        }
        String page = "<html><body><p id=\"message\">" + message + "</p>" + cardForms
                + (account == null ? "" : "<form method=\"post\" action=\"" + PAYMENT_PAGE_PATH + "\">"
                + "<input type=\"hidden\" name=\"token\" value=\"" + token + "\"/>"
                + "<input name=\"code\"/><input type=\"submit\" value=\"Redeem\"/></form>")
                + "</body></html>";
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Account creation

    /**
     * Sign-up: makes the account of the form's name, email, password and security question, or
     * answers the error that the form shows for it; null when the account was made.
     */
    Object createAccount(Map<String, CloudApiServer.Account> accounts, GpbAccount.CreateAccountRequestV1 req,
                         String regex, List<String[]> questions) {
        String email = req.getAccount().getEmail().trim().toLowerCase();
        if (accounts.containsKey(email)) {
            // an empty text: the form names the address itself
            return CloudApiServer.error("AD1142", "Email in use", "");
        }
        if (req.getAccount().getFirstName().isBlank()) {
            return CloudApiServer.error("AD1110", "Invalid first name", "A first name is needed.");
        }
        if (req.getAccount().getLastName().isBlank()) {
            return CloudApiServer.error("AD1111", "Invalid last name", "A last name is needed.");
        }
        if (!req.getPassword().matches(regex)) {
            return CloudApiServer.error("AD1102", "Invalid password", "The password does not follow the password rules.");
        }
        String questionId = String.valueOf(req.getSecurityQuestionId());
        if (questions.stream().noneMatch(q -> q[0].equals(questionId)) || req.getSecurityAnswer().isBlank()) {
            return CloudApiServer.error("AD1112", "Invalid security answer", "Choose a security question and answer it.");
        }
        long accountId = accounts.values().stream().mapToLong(a -> a.accountId).max().orElse(1000) + 1;
        accounts.put(email, new CloudApiServer.Account(new String[] {email, req.getPassword(),
                req.getAccount().getFirstName().trim(), req.getAccount().getLastName().trim(),
                String.valueOf(accountId), "C-" + accountId}));
        securityAnswers.put(email, new String[] {questionId, req.getSecurityAnswer().trim()});
        return null;
    }

    // Password and security question

    /** A reset mail goes to a known account; the stand-in sends none. */
    Object passwordResetEmail(Map<String, CloudApiServer.Account> accounts, GpbAccount.PasswordResetEmailRequestV1 req) {
        return accounts.containsKey(req.getEmail().trim().toLowerCase())
                ? GpbAccount.PasswordResetEmailResponseV1.newBuilder().setStatus(0).build()
                : CloudApiServer.error("AD1006", "Invalid account", "No account has this email address.");
    }

    /** Sets a new password when the answer to the account's security question is right. */
    Object passwordReset(Map<String, CloudApiServer.Account> accounts, GpbAccount.PasswordResetRequestV1 req, String regex) {
        String email = req.getEmail().trim().toLowerCase();
        CloudApiServer.Account account = accounts.get(email);
        String[] answer = securityAnswers.get(email);
        if (account == null || answer == null) {
            return CloudApiServer.error("AD1006", "Invalid account", "No account has this email address.");
        }
        if (!answer[1].equalsIgnoreCase(req.getSecurityAnswer().trim())) {
            return CloudApiServer.error("AD1010", "Wrong answer", "The answer to the security question is not correct.");
        }
        if (!req.getNewPassword().matches(regex)) {
            return CloudApiServer.error("AD1008", "Invalid password", "The new password does not follow the password rules.");
        }
        account.password = req.getNewPassword();
        return GpbAccount.PasswordResetResponseV1.newBuilder().setStatus(0).build();
    }
}
