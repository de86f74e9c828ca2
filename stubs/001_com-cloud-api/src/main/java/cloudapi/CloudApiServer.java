/*
 * Stand-in for the cloud API of 001_com, the server behind the cloud URL. It runs on the JDK's HTTP
 * server on this machine, takes the protocol's request envelopes (EnvelopeRequestV1) and answers
 * with response envelopes, from the accounts and the catalogue in its data files plus what clients
 * sent (registered devices, the tokens it issued and the profiles made for each account). It answers
 * the calls that the start makes: sign-in, device registration, the start-up data, profile creation
 * and the sync of the account's profiles; AccountCommands answers the accounts and settings calls;
 * DocumentPages serves the document manifest and the documents; ShopCommands the popular searches.
 * Purchase calls answer unpaid.
 */
package cloudapi;

import com.bn.gpb.GpbCommons;
import com.bn.gpb.account.GpbAccount;
import com.bn.gpb.account.GpbPurchase;
import com.bn.gpb.device.GpbDevice;
import com.bn.gpb.envelope.Envelope;
import com.bn.gpb.profile.GpbProfile;
import com.bn.gpb.sync.SyncGPB;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class CloudApiServer {

    /** The path of the service, as in the cloud URL http://localhost:PORT/bncloud/serviceD?version=1. */
    public static final String SERVICE_PATH = "/bncloud/serviceD";

    /** An account the server holds, read from accounts.tsv. */
    static final class Account {
        final String email, firstName, lastName, customerId;
        /** Changed by a password reset. */
        String password;
        final long accountId;
        /** The payment card on file as type, card number and expiry month/year, or null. */
        final String[] card;
        /** The account's profiles, in the order they were made. */
        final List<Profile> profiles = new CopyOnWriteArrayList<>();

        Account(String[] f) {
            email = f[0];
            password = f[1];
            firstName = f[2];
            lastName = f[3];
            accountId = Long.parseLong(f[4]);
            customerId = f[5];
            card = f.length > 6 && !f[6].isEmpty() ? f[6].split("[ /]") : null;
        }
    }

    /** A product of the catalogue, read from catalogue.tsv. */
    static final class Product {
        final String ean, title, author;
        final int priceCents;

        Product(String[] f) {
            ean = f[0];
            title = f[1];
            author = f[2];
            priceCents = Integer.parseInt(f[3]);
        }
    }

    /** A profile of an account: type 0 is the account's primary profile, 1 another adult, 2 a child. */
    static final class Profile {
        final long profileId;
        final int type;
        final String firstName, lastName;
        /** When the profile was made, in milliseconds: the sync anchor of the profiles category. */
        final long modTime;

        Profile(long profileId, int type, String firstName, String lastName, long modTime) {
            this.profileId = profileId;
            this.type = type;
            this.firstName = firstName;
            this.lastName = lastName;
            this.modTime = modTime;
        }
    }

    /** A device as clients described it: the account it signed in with, its passphrase and id. */
    static final class Device {
        Account account;
        String passphrase;
        long deviceId;
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Product> catalogue = new LinkedHashMap<>();
    private final Properties passwordRules = new Properties();
    private final ShopCommands shop;
    private final List<String[]> securityQuestions;
    /** Devices by serial number. */
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** Accounts by the user token issued to them at sign-in. */
    private final Map<String, Account> userTokens = new ConcurrentHashMap<>();
    private final AtomicLong nextDeviceId = new AtomicLong(5001);
    private final AtomicLong nextProfileId = new AtomicLong(7001);
    /** The last modification time handed out, so that each change gets a later anchor. */
    private final AtomicLong lastModTime = new AtomicLong();
    private final SecureRandom random = new SecureRandom();
    private final MediaCommands media;
    private final AccountCommands accountCommands;
    private final LibraryCommands library;
    private final RecommendCommands recommend;
    private final DocumentPages documents = new DocumentPages();
    private HttpServer server;

    public CloudApiServer() throws IOException {
        for (String[] f : readTable("accounts.tsv")) {
            Account a = new Account(f);
            accounts.put(a.email.toLowerCase(), a);
        }
        for (String[] f : readTable("catalogue.tsv")) {
            Product p = new Product(f);
            catalogue.put(p.ean, p);
        }
        securityQuestions = readTable("security_questions.tsv");
        library = new LibraryCommands(catalogue, () -> lastModTime.updateAndGet(t -> Math.max(t + 1, System.currentTimeMillis())));
        media = new MediaCommands(catalogue, readTable("deliveries.tsv"), readTable("library.tsv"), library);
        shop = new ShopCommands();
        recommend = new RecommendCommands(shop, () -> lastModTime.updateAndGet(t -> Math.max(t + 1, System.currentTimeMillis())));
        try (InputStream in = CloudApiServer.class.getResourceAsStream("password.properties")) {
            passwordRules.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        accountCommands = new AccountCommands();
    }

    static List<String[]> readTable(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                CloudApiServer.class.getResourceAsStream(name), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    rows.add(line.split("\t"));
                }
            }
        }
        return rows;
    }

    /** Starts listening on the loopback address; port 0 picks a free port. */
    public CloudApiServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(SERVICE_PATH, this::handle);
        server.createContext(MediaCommands.CONTENT_PATH, media::serveFile);
        server.createContext(MediaCommands.SHOP_RELEASE_PATH, media::serveShopRelease);
        server.createContext(AccountCommands.PAYMENT_PAGE_PATH, accountCommands::handlePaymentPage);
        server.createContext(DocumentPages.DOCS_PATH, documents::serve);
        server.createContext(ShopCommands.POPULAR_PATH, shop::servePopularSearches);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The cloud URL that the app's setting takes to reach this server. */
    public String url() {
        return "http://localhost:" + port() + SERVICE_PATH + "?version=1";
    }

    /** The documents' folder that the app's BNDOCS_URL setting takes to reach this server. */
    public String documentsUrl() {
        return "http://localhost:" + port() + DocumentPages.DOCS_PATH;
    }

    /** The popular searches' address that the app's BNAUTOSUGGEST_URL setting takes to reach this server. */
    public String popularSearchesUrl() {
        return "http://localhost:" + port() + ShopCommands.POPULAR_PATH + "?mode=top";
    }

    /** The reading positions that the account's clients sent, as "profile id/ean offset". */
    public List<String> readPositions(String email) {
        List<String> positions = new ArrayList<>();
        media.readPositions.getOrDefault(email, Map.of()).forEach((key, item) -> {
            try {
                positions.add(key + " " + SyncGPB.ReadPositionV1.parseFrom(item.getData()).getOffsetRmsdk());
            } catch (InvalidProtocolBufferException e) {
                positions.add(key + " ?");
            }
        });
        return positions;
    }

    /**
     * Grants the account a subscription's credits, received and expiring at the given times
     * (milliseconds); usedEan names the book they bought, or is empty. Only a test's own call grants
     * any, as buying a subscription answers unpaid.
     */
    public void grantCredits(String email, int credits, int used, String usedEan, long received, long expires) {
        accountCommands.credits.computeIfAbsent(email, e -> new CopyOnWriteArrayList<>())
                .add(GpbAccount.CreditSubscriptionDetailsV1.newBuilder().setNumberOfCredits(credits).setUsedCredits(used)
                        .setUsedEan(usedEan).setReceivedDate(received).setExpirationDate(expires).build());
    }

    /** When the account's device last sent its heartbeat (milliseconds), or null. */
    public Long lastHeartBeat(String email) {
        return media.heartbeats.get(email);
    }

    /** The status that the account's device reported last, as "code message", or null. */
    public String deviceStatus(String email) {
        return media.statuses.get(email);
    }

    /** The download failures that clients reported, as "ean url". */
    public List<String> downloadFailures() {
        return media.failures;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            answer = answer(Envelope.EnvelopeRequestV1.parseFrom(in.readAllBytes())).toByteArray();
        } catch (InvalidProtocolBufferException e) {
            status = 400;
            answer = ("not a request envelope: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Answers one request envelope with a response envelope carrying a payload or an error. */
    Envelope.EnvelopeResponseV1 answer(Envelope.EnvelopeRequestV1 request) throws InvalidProtocolBufferException {
        ByteString payload = request.getPayload();
        Object result;
        switch (request.getCommand()) {
            case "EndpointRegisterAccount":
                result = registerAccountDevice(GpbAccount.RegisterAccountDeviceRequestV1.parseFrom(payload));
                break;
            case "EndpointGetPassPhrase":
                result = passPhrase(GpbDevice.EndpointGetPassPhraseRequestV1.parseFrom(payload));
                break;
            case "EndpointRegister":
                result = registerEndpoint(GpbDevice.DeviceAuthRequestV1.parseFrom(payload));
                break;
            case "IsDeviceRegistered":
                result = isDeviceRegistered(GpbAccount.IsDeviceRegisteredRequestV1.parseFrom(payload));
                break;
            case "GetPasswordInfo":
                result = GpbAccount.GetPasswordInfoResponseV1.newBuilder()
                        .setMessage(passwordRules.getProperty("message"))
                        .setRegex(passwordRules.getProperty("regex"))
                        .build();
                break;
            case "GetSecurityQuestion":
                GpbAccount.SecurityQuestionResponseV1.Builder questions = GpbAccount.SecurityQuestionResponseV1.newBuilder();
                for (String[] q : securityQuestions) {
                    questions.addQuestion(GpbAccount.SecurityQuestionV1.newBuilder().setId(Integer.parseInt(q[0])).setQuestion(q[1]));
                }
                result = questions.build();
                break;
            case "GetAccountCCs":
                Account holder = signedIn(request);
                if (holder == null) {
                    result = error("E_NOT_AUTHENTICATED", "Not signed in", "GetAccountCCs needs a user token.");
                } else {
                    result = accountCommands.paymentMethods(holder);
                }
                break;
            case "CreateAccountProfile":
                Account owner = signedIn(request);
                result = owner == null ? error("E_NOT_AUTHENTICATED", "Not signed in", "CreateAccountProfile needs a user token.")
                        : createProfile(owner, GpbProfile.CreateAccountProfileRequestV1.parseFrom(payload));
                break;
            case "sync":
                Account syncing = signedIn(request);
                result = syncing == null ? error("E_NOT_AUTHENTICATED", "Not signed in", "sync needs a user token.")
                        : sync(syncing, SyncGPB.SyncRequestV1.parseFrom(payload));
                break;
            case "Purchase":
                result = unpaid(catalogue.get(GpbPurchase.PurchaseRequestV1.parseFrom(payload).getEan()));
                break;
            case "PurchaseCheck":
            case "PurchaseCreditSubscription":
                result = unpaid(null);
                break;
            // library commands
            // reader commands
            // shop commands
            case "QuickSearch":
            case "ProductSearch":
            case "ProductDetailsList":
            case "ProductDetails":
            case "BarcodeEanSearch":
            case "ProductSynopsis":
            case "EditorialReviews":
            case "GetRelatedProducts":
            case "CustomerReviews":
            case "FlagReview":
            case "ReportReview":
            case "Assemble":
                result = shop.answer(request.getCommand(), payload, null);
                break;
            case "WriteReview":
                Account reviewer = signedIn(request);
                result = reviewer == null ? error("E_NOT_AUTHENTICATED", "Not signed in", "WriteReview needs a user token.")
                        : shop.answer(request.getCommand(), payload, reviewer);
                break;
            // accounts and settings commands
            case "EndpointCreateAccount":
                GpbAccount.CreateAccountRequestV1 signUp = GpbAccount.CreateAccountRequestV1.parseFrom(payload);
                result = accountCommands.createAccount(accounts, signUp, passwordRules.getProperty("regex"), securityQuestions);
                if (result == null) {
                    // the new account is signed in on the device that made it, as at sign-in
                    result = GpbAccount.CreateAccountResponseV1.parseFrom(((MessageLite) registerAccountDevice(
                            GpbAccount.RegisterAccountDeviceRequestV1.newBuilder().setAccount(signUp.getAccount())
                                    .setDevice(signUp.getDevice()).setPassword(signUp.getPassword()).build())).toByteString());
                }
                break;
            case "AddCreditCard":
            case "CCMasterData":
            case "GetGiftCard":
            case "AddGiftCard":
            case "PaymentUrl":
                Account payer = signedIn(request);
                if (payer == null) {
                    result = error("E_NOT_AUTHENTICATED", "Not signed in", request.getCommand() + " needs a user token.");
                } else if (request.getCommand().equals("AddCreditCard")) {
                    result = accountCommands.addCreditCard(payer, GpbPurchase.AddCreditCardRequestV1.parseFrom(payload));
                } else if (request.getCommand().equals("CCMasterData")) {
                    result = accountCommands.masterData();
                } else if (request.getCommand().equals("GetGiftCard")) {
                    result = accountCommands.giftCards(payer);
                } else if (request.getCommand().equals("AddGiftCard")) {
                    result = accountCommands.addGiftCard(payer, GpbPurchase.AddGiftCardRequestV1.parseFrom(payload));
                } else {
                    result = accountCommands.paymentUrl(payer, "http://localhost:" + port());
                }
                break;
            case "PasswordResetEmail":
                result = accountCommands.passwordResetEmail(accounts, GpbAccount.PasswordResetEmailRequestV1.parseFrom(payload));
                break;
            case "PasswordReset":
                result = accountCommands.passwordReset(accounts, GpbAccount.PasswordResetRequestV1.parseFrom(payload),
                        passwordRules.getProperty("regex"));
                break;
            case "CreditSubscriptionOptionsCommand":
                result = accountCommands.creditPlans();
                break;
            case "CancelCreditsReasonsCommand":
                result = accountCommands.cancelReasons();
                break;
            case "CancelPurchaseCreditSubscription":
                result = signedIn(request) == null ? error("E_NOT_AUTHENTICATED", "Not signed in", "CancelPurchaseCreditSubscription needs a user token.")
                        : accountCommands.cancelCreditSubscription(signedIn(request),
                                GpbPurchase.CancelCreditPurchaseSubscriptionRequestV1.parseFrom(payload));
                break;
            case "GetCreditSubscriptionCommand":
                result = signedIn(request) == null ? error("E_NOT_AUTHENTICATED", "Not signed in", "GetCreditSubscriptionCommand needs a user token.")
                        : accountCommands.creditSubscription(signedIn(request));
                break;
            // cloud and media commands
            case "AddItemsToLocker":
                Account adder = signedIn(request);
                result = adder == null ? error("E_NOT_AUTHENTICATED", "Not signed in", "AddItemsToLocker needs a user token.")
                        : media.addSamples(adder, com.bn.gpb.sync.v2.SyncGPB.AddItemsToLockerRequestV1.parseFrom(payload), "http://localhost:" + port());
                break;
            case "CheckForUpdate":
                // the current version of each of the account's library items; the request names the device only
                String deviceId = String.valueOf(request.getAuth().getDeviceId());
                Account checking = devices.values().stream().filter(d -> request.hasAuth() && deviceId.equals(String.valueOf(d.deviceId)))
                        .map(d -> d.account).filter(java.util.Objects::nonNull).findFirst().orElse(null);
                SyncGPB.SyncResponseV1.Builder current = SyncGPB.SyncResponseV1.newBuilder();
                if (checking != null) {
                    library.sync(checking, SyncGPB.SyncCategory.newBuilder().setCategoryType(SyncGPB.SyncCategoryType.LIBRARYOBJECT).build(),
                            List.of(), current);
                }
                result = checking == null ? error("E_NOT_AUTHENTICATED", "Not signed in", "CheckForUpdate needs a registered device.")
                        : com.bn.gpb.extras.Extras.CheckForUpdateResponseV1.newBuilder().addAllItems(current.getItemsList()).build();
                break;
            case "GetUrlsAndLicense":
                Account downloader = signedIn(request);
                result = downloader == null ? error("E_NOT_AUTHENTICATED", "Not signed in", "GetUrlsAndLicense needs a user token.")
                        : media.urlsAndLicense(downloader, GpbPurchase.UrlsAndLicenseRequestV1.parseFrom(payload), "http://localhost:" + port());
                break;
            case "GetInStoreUrlsAndLicense":
                result = media.inStoreUrlsAndLicense(GpbPurchase.InStoreUrlsAndLicenseRequestV1.parseFrom(payload), "http://localhost:" + port());
                break;
            case "NotifyDownloadFailure":
                result = media.downloadFailure(GpbPurchase.NotifyDownloadFailureRequestV1.parseFrom(payload));
                break;
            case "SetCurrentReadPosition":
            case "CurrentReadPosition":
            case "HeartBeat":
            case "UpdateStatus":
                Account device = signedIn(request);
                if (device == null && "UpdateStatus".equals(request.getCommand())) {
                    // the client sends its status with the device's token only
                    device = registeredDevice(request);
                }
                if (device == null) {
                    result = error("E_NOT_AUTHENTICATED", "Not signed in", request.getCommand() + " needs a user token.");
                } else if ("SetCurrentReadPosition".equals(request.getCommand())) {
                    result = media.setReadPosition(device, com.bn.gpb.sync.v2.SyncGPB.SetCurrentReadPositionV1.parseFrom(payload),
                            lastModTime.updateAndGet(t -> Math.max(t + 1, System.currentTimeMillis())));
                } else if ("CurrentReadPosition".equals(request.getCommand())) {
                    result = media.readPosition(device, SyncGPB.CurrentReadPositionV1.parseFrom(payload));
                } else if ("HeartBeat".equals(request.getCommand())) {
                    result = media.heartBeat(device);
                } else {
                    result = media.updateStatus(device, proto.DeviceStatus.UpdateStatusRequest.parseFrom(payload));
                }
                break;
            // older generation commands
            default:
                result = error("ESYS_UNKNOWN", "Unsupported command", request.getCommand());
        }
        Envelope.EnvelopeResponseV1.Builder response = Envelope.EnvelopeResponseV1.newBuilder();
        if (result instanceof GpbCommons.Error) {
            response.setError((GpbCommons.Error) result);
        } else {
            response.setPayload(((MessageLite) result).toByteString());
        }
        return response.build();
    }

    /** The account whose user token the envelope carries, or null. */
    private Account signedIn(Envelope.EnvelopeRequestV1 request) {
        return request.hasAuth() ? userTokens.get(request.getAuth().getUserToken()) : null;
    }

    /** The account of the registered device that the request names, or null. */
    private Account registeredDevice(Envelope.EnvelopeRequestV1 request) {
        String id = request.getAuth().getDeviceId();
        return devices.values().stream().filter(d -> request.hasAuth() && id.equals(String.valueOf(d.deviceId)))
                .map(d -> d.account).filter(java.util.Objects::nonNull).findFirst().orElse(null);
    }

    static GpbCommons.Error error(String code, String text, String description) {
        return GpbCommons.Error.newBuilder().setErrorCode(code).setErrorText(text).setErrorDesc(description).build();
    }

    private static GpbCommons.AuthTokenV1 newToken() {
        return GpbCommons.AuthTokenV1.newBuilder()
                .setToken(UUID.randomUUID().toString())
                .setTokenExpireTime(Instant.now().plus(30, ChronoUnit.DAYS).toString())
                .build();
    }

    private static GpbCommons.AccountV1 toAccountV1(Account a) {
        return GpbCommons.AccountV1.newBuilder()
                .setEmail(a.email)
                .setFirstName(a.firstName)
                .setLastName(a.lastName)
                .setAccountid(a.accountId)
                .setCustid(a.customerId)
                .setAccountHash(Integer.toHexString((a.customerId + a.accountId).hashCode()))
                .build();
    }

    /** Sign-in: checks email and password, and remembers the device the account signed in on. */
    private Object registerAccountDevice(GpbAccount.RegisterAccountDeviceRequestV1 req) {
        Account account = accounts.get(req.getAccount().getEmail().trim().toLowerCase());
        if (account == null) {
            return error("AD1006", "Invalid account", "No account has this email address.");
        }
        if (!account.password.equals(req.getPassword())) {
            return error("AD1007", "Invalid password", "The email address or password is not correct.");
        }
        Device device = devices.computeIfAbsent(req.getDevice().getSerialNum(), s -> new Device());
        device.account = account;
        GpbCommons.AuthTokenV1 userToken = newToken();
        userTokens.put(userToken.getToken(), account);
        return GpbAccount.RegisterAccountDeviceResponseV1.newBuilder()
                .setAccount(toAccountV1(account))
                .setAccountToken(userToken)
                .addPartnerToken(GpbAccount.PartnerTokenV1.newBuilder().setTokenType("DEVICE").setToken(newToken().getToken()))
                .addPartnerToken(GpbAccount.PartnerTokenV1.newBuilder().setTokenType("USER").setToken(newToken().getToken()))
                .build();
    }

    private Object passPhrase(GpbDevice.EndpointGetPassPhraseRequestV1 req) {
        Device device = devices.computeIfAbsent(req.getUniqueid(), s -> new Device());
        byte[] secret = new byte[16];
        random.nextBytes(secret);
        device.passphrase = Base64.getEncoder().encodeToString(secret);
        return GpbDevice.EndpointGetPassPhraseResponseV1.newBuilder().setPassphrase(device.passphrase).build();
    }

    /** Device registration: needs the passphrase step first, and links the device to its account. */
    private Object registerEndpoint(GpbDevice.DeviceAuthRequestV1 req) {
        Device device = devices.get(req.getDevice().getSerialNum());
        if (device == null || device.passphrase == null) {
            return error("ESYS_BAD_ARGUMENTS", "Unknown device", "Ask for a passphrase before registering.");
        }
        if (device.deviceId == 0) {
            device.deviceId = nextDeviceId.getAndIncrement();
        }
        GpbDevice.DeviceAuthResponseV1.Builder response = GpbDevice.DeviceAuthResponseV1.newBuilder()
                .setDeviceToken(newToken())
                .setDeviceId(device.deviceId);
        if (device.account != null) {
            GpbCommons.AuthTokenV1 userToken = newToken();
            userTokens.put(userToken.getToken(), device.account);
            response.setAccount(toAccountV1(device.account)).setAccountToken(userToken);
        }
        return response.build();
    }

    private Object isDeviceRegistered(GpbAccount.IsDeviceRegisteredRequestV1 req) {
        Device device = devices.get(req.getSerialNum());
        if (device == null || device.deviceId == 0 || device.account == null) {
            return error("E_NOT_REGISTERED", "Device not registered", req.getSerialNum());
        }
        return GpbAccount.IsDeviceRegisteredResponseV1.newBuilder()
                .setAccount(toAccountV1(device.account))
                .setDevice(GpbCommons.DeviceV1.newBuilder().setSerialNum(req.getSerialNum()).setDeviceId(device.deviceId))
                .build();
    }

    /** Makes a profile for the account; an account has one primary profile, which a second request gets back. */
    private Object createProfile(Account account, GpbProfile.CreateAccountProfileRequestV1 req) {
        Profile profile = null;
        synchronized (account) {
            if (req.getProfileType() == 0) {
                for (Profile p : account.profiles) {
                    if (p.type == 0) {
                        profile = p;
                    }
                }
            }
            if (profile == null) {
                profile = new Profile(nextProfileId.getAndIncrement(), req.getProfileType(), req.getFirstName(),
                        req.getLastName(), lastModTime.updateAndGet(t -> Math.max(t + 1, System.currentTimeMillis())));
                account.profiles.add(profile);
            }
        }
        return GpbProfile.CreateAccountProfileResponseV1.newBuilder().setResultCode(0).setProfile(toSyncItem(profile)).build();
    }

    private static SyncGPB.SyncItem toSyncItem(Profile p) {
        GpbProfile.AccountProfileInfoV1.Builder info = GpbProfile.AccountProfileInfoV1.newBuilder()
                .addProfileInfoType(attribute("firstName", p.firstName))
                .addProfileInfoType(attribute("lastName", p.lastName))
                .addProfileInfoType(attribute("profileType", String.valueOf(p.type)))
                .addAllProfileInfoType(AccountCommands.settingsOf(p.profileId));
        GpbProfile.AccountProfileV1.Builder profile = GpbProfile.AccountProfileV1.newBuilder().setProfileid(p.profileId).setProfileInfo(info);
        if (AccountCommands.wishListOf(p.profileId) != null) {
            profile.setWishList(AccountCommands.wishListOf(p.profileId));
        }
        GpbProfile.AccountProfileV1 data = profile.build();
        return SyncGPB.SyncItem.newBuilder()
                .setData(data.toByteString())
                .setCategoryType(SyncGPB.SyncCategoryType.USERPROFILES)
                .setProfileId(p.profileId)
                .setLuid(String.valueOf(p.profileId))
                .setGuid("profile-" + p.profileId)
                .setModTime(p.modTime)
                .build();
    }

    private static GpbProfile.ProfileInfoTypeV1 attribute(String key, String value) {
        return GpbProfile.ProfileInfoTypeV1.newBuilder().setType("baseAttributes").setKey(key).setValue(value).build();
    }

    /**
     * A sync: for each category asked for, the items changed after the client's anchor and the new
     * anchor. The server keeps the account's profiles, the library's categories through
     * LibraryCommands and the recommendations from friends through RecommendCommands; the other
     * categories come back empty with the client's anchor. The profiles that the request changed
     * come back as acks alone: sent again as items, they would undo a change that the client made
     * while this sync ran.
     */
    private Object sync(Account account, SyncGPB.SyncRequestV1 req) throws InvalidProtocolBufferException {
        SyncGPB.SyncResponseV1.Builder response = SyncGPB.SyncResponseV1.newBuilder();
        Set<Long> changedIds = AccountCommands.takeProfileChanges(account, req, response, lastModTime);
        for (SyncGPB.SyncCategory asked : req.getCategoryList()) {
            long anchor = asked.getLastAnchor();
            if (asked.getCategoryType() == SyncGPB.SyncCategoryType.USERPROFILES) {
                for (Profile p : account.profiles) {
                    if (p.modTime > asked.getLastAnchor()) {
                        if (!changedIds.contains(p.profileId)) {
                            response.addItems(toSyncItem(p));
                        }
                        anchor = Math.max(anchor, p.modTime);
                    }
                }
            } else if (LibraryCommands.CATEGORIES.contains(asked.getCategoryType())) {
                anchor = library.sync(account, asked, req.getItemsList(), response);
            } else if (asked.getCategoryType() == SyncGPB.SyncCategoryType.RECOMMENDFROMFRIEND) {
                anchor = recommend.sync(account, asked, req.getItemsList(), response);
            }
            response.addCategory(SyncGPB.SyncCategory.newBuilder().setCategoryType(asked.getCategoryType()).setLastAnchor(anchor));
        }
        return response.build();
    }

    /** Purchases are never paid here: the answer names the product's price when it is known. */
    private static GpbCommons.Error unpaid(Product product) {
        return error("E_UNPAID", "Payment required",
                product == null ? "No payment was made." : product.title + " costs " + product.priceCents + " cents; no payment was made.");
    }

    /** Starts the server; the first argument is the port (default 8480). Stops on Ctrl-C. */
    public static void main(String[] args) throws IOException {
        CloudApiServer server = new CloudApiServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8480);
        System.out.println("cloud API stand-in listening at " + server.url());
    }
}
