/*
 * The cloud and media commands of the cloud API stand-in: the download URLs and licence of a title
 * in the account's library (a whole book or a sample), the files themselves, which it writes at
 * start as small EPUBs from its catalogue, and the download failures that clients report; the
 * reading positions that clients send (which the account's later syncs hand out too), the heartbeat
 * and the status each device reports, and the samples that clients add to an account's locker;
 * and, as the documents server, the remote configuration's shop release (its manifest and archive).
 */
package cloudapi;

import com.bn.gpb.GpbCommons;
import com.bn.gpb.account.GpbAccount;
import com.bn.gpb.account.GpbPurchase;
import com.bn.gpb.sync.SyncGPB;
import com.google.protobuf.InvalidProtocolBufferException;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import proto.DeviceStatus;

final class MediaCommands {
    /** The path under which the server serves the titles' files. */
    static final String CONTENT_PATH = "/content/";

    /** The path under which the documents server serves the shop's release: .../artifacts/NAME. */
    static final String SHOP_RELEASE_PATH = "/cloud/NATIVE/shop/";

    /** A title delivered to an account, read from deliveries.tsv. */
    static final class Delivery {
        final String email, ean;
        final long deliveryId;
        final boolean sample;

        Delivery(String[] f) {
            email = f[0];
            deliveryId = Long.parseLong(f[1]);
            ean = f[2];
            sample = "sample".equals(f[3]);
        }
    }

    private final List<Delivery> deliveries = new CopyOnWriteArrayList<>();
    /** The delivery id of the next sample that an account adds to its locker. */
    private final java.util.concurrent.atomic.AtomicLong nextDeliveryId = new java.util.concurrent.atomic.AtomicLong(50001);
    /** The EPUB files by name (ean.epub, or ean-sample.epub). */
    private final Map<String, byte[]> files = new HashMap<>();
    /** The failures that clients reported, as "ean url". */
    final List<String> failures = new CopyOnWriteArrayList<>();
    /** The reading positions by account email, then "profile id/ean", as sync items with their guid. */
    final Map<String, Map<String, SyncGPB.SyncItem>> readPositions = new ConcurrentHashMap<>();
    /** The last heartbeat (milliseconds) and the last status by account email. */
    final Map<String, Long> heartbeats = new ConcurrentHashMap<>();
    final Map<String, String> statuses = new ConcurrentHashMap<>();

    /** The shop's release (shop_release.tsv: version, lowest and highest app version) and its archive. */
    private final String[] shopRelease;
    private final byte[] shopArchive;

    /** Where the positions go that the account's syncs hand out. */
    private final LibraryCommands library;

    MediaCommands(Map<String, CloudApiServer.Product> catalogue, List<String[]> deliveryRows, List<String[]> libraryRows,
                  LibraryCommands library) throws IOException {
        this.library = library;
        for (String[] f : deliveryRows) {
            deliveries.add(new Delivery(f));
        }
        // the whole titles that each account's library holds (library.tsv: email, ean, delivery id, ...)
        for (String[] f : libraryRows) {
            deliveries.add(new Delivery(new String[] {f[0], f[2], f[1], "book"}));
        }
        for (CloudApiServer.Product p : catalogue.values()) {
            files.put(p.ean + ".epub", epub(p, false));
            files.put(p.ean + "-sample.epub", epub(p, true));
        }
        shopRelease = CloudApiServer.readTable("shop_release.tsv").get(0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            entry(zip, "Shop/.env", "VERSION=" + shopRelease[0] + "\n");
        }
        shopArchive = bytes.toByteArray();
    }

    /** GetUrlsAndLicense: where the file of one of the account's titles is, with its checksum. */
    Object urlsAndLicense(CloudApiServer.Account account, GpbPurchase.UrlsAndLicenseRequestV1 req, String baseUrl) {
        for (Delivery d : deliveries) {
            if (d.deliveryId == req.getDeliveryId() && d.email.equalsIgnoreCase(account.email)) {
                String name = d.sample ? d.ean + "-sample.epub" : d.ean + ".epub";
                GpbPurchase.UrlsAndLicenseResponseV1.Builder response = GpbPurchase.UrlsAndLicenseResponseV1.newBuilder()
                        .setEan(d.ean)
                        .setMediaType("epub")
                        .addDownloadUrls(GpbCommons.DownloadURLV1.newBuilder().setKey("BASE_URL").setUrl(baseUrl + CONTENT_PATH))
                        .addDownloadUrls(GpbCommons.DownloadURLV1.newBuilder().setKey("EPUB").setUrl(name));
                byte[] file = files.get(name);
                if (file != null) {
                    response.setMd5AkamaiFile(md5(file));
                }
                return response.build();
            }
        }
        return CloudApiServer.error("E_NOT_IN_LOCKER", "Not in your library",
                "No title of this account has the delivery id " + req.getDeliveryId() + ".");
    }

    /**
     * AddItemsToLocker: puts a sample of each catalogue title into the account's locker for the
     * profile, and answers each with its locker item and where its file is; other eans are left out.
     */
    Object addSamples(CloudApiServer.Account account, com.bn.gpb.sync.v2.SyncGPB.AddItemsToLockerRequestV1 req, String baseUrl) {
        com.bn.gpb.sync.v2.SyncGPB.AddItemsToLockerResponseV1.Builder response = com.bn.gpb.sync.v2.SyncGPB.AddItemsToLockerResponseV1.newBuilder();
        for (String ean : req.getEanList()) {
            if (files.containsKey(ean + "-sample.epub")) {
                long deliveryId = nextDeliveryId.getAndIncrement();
                deliveries.add(new Delivery(new String[] {account.email, String.valueOf(deliveryId), ean, "sample"}));
                response.addItem(com.bn.gpb.sync.v2.SyncGPB.AddedItemV1.newBuilder().setEan(ean).setMediaType("epub")
                        .addItems(library.addSample(account.email, ean, deliveryId, req.getProfileId()))
                        .addDownloadUrls(GpbCommons.DownloadURLV1.newBuilder().setKey("BASE_URL").setUrl(baseUrl + CONTENT_PATH))
                        .addDownloadUrls(GpbCommons.DownloadURLV1.newBuilder().setKey("EPUB").setUrl(ean + "-sample.epub")));
            }
        }
        return response.build();
    }

    /** GetInStoreUrlsAndLicense: where the file of a catalogue title read in a store is. */
    Object inStoreUrlsAndLicense(GpbPurchase.InStoreUrlsAndLicenseRequestV1 req, String baseUrl) {
        if (!files.containsKey(req.getEan() + ".epub")) {
            return CloudApiServer.error("E_NOT_FOUND", "Not found", "The catalogue has no title " + req.getEan() + ".");
        }
        return GpbPurchase.InStoreUrlsAndLicenseResponseV1.newBuilder().setEan(req.getEan()).setMediaType("epub")
                .addDownloadUrls(GpbCommons.DownloadURLV1.newBuilder().setKey("BASE_URL").setUrl(baseUrl + CONTENT_PATH))
                .addDownloadUrls(GpbCommons.DownloadURLV1.newBuilder().setKey("EPUB").setUrl(req.getEan() + ".epub"))
                .build();
    }

    /** NotifyDownloadFailure: keeps the report. */
    Object downloadFailure(GpbPurchase.NotifyDownloadFailureRequestV1 req) {
        failures.add(req.getEan() + " " + req.getDownloadUrl());
        return GpbPurchase.NotifyDownloadFailureResponseV1.getDefaultInstance();
    }

    /**
     * SetCurrentReadPosition: keeps the position of the title for the profile when it is newer than
     * the one kept, and acknowledges it with the position's guid.
     */
    Object setReadPosition(CloudApiServer.Account account, com.bn.gpb.sync.v2.SyncGPB.SetCurrentReadPositionV1 req, long modTime)
            throws InvalidProtocolBufferException {
        SyncGPB.SyncItem item = req.getReadPosition();
        String ean = SyncGPB.ReadPositionV1.parseFrom(item.getData()).getEan();
        String key = item.getProfileId() + "/" + ean;
        Map<String, SyncGPB.SyncItem> positions = readPositions.computeIfAbsent(account.email, e -> new ConcurrentHashMap<>());
        SyncGPB.SyncItem kept = positions.compute(key, (k, old) -> old != null && old.getModTime() > item.getModTime() ? old
                : item.toBuilder().setGuid(old != null ? old.getGuid() : "rp-" + key).setModTime(modTime).build());
        library.keepReadPosition(account.email, kept);
        return com.bn.gpb.sync.v2.SyncGPB.SetCurrentReadPositionResponseV1.newBuilder()
                .setAck(SyncGPB.SyncAck.newBuilder().setCategoryType(SyncGPB.SyncCategoryType.READPOSITION)
                        .setAction(SyncGPB.SyncAction.UPDATE).setLuid(item.getLuid()).setGuid(kept.getGuid()))
                .build();
    }

    /** CurrentReadPosition: the position kept of the title for the profile, if any. */
    Object readPosition(CloudApiServer.Account account, SyncGPB.CurrentReadPositionV1 req) {
        SyncGPB.SyncItem item = readPositions.getOrDefault(account.email, Map.of()).get(req.getProfileId() + "/" + req.getEan());
        SyncGPB.CurrentReadPositionResponseV1.Builder response = SyncGPB.CurrentReadPositionResponseV1.newBuilder();
        return item == null ? response.build() : response.setReadPosition(item).build();
    }

    /** HeartBeat: notes when the account's device was last heard of. */
    Object heartBeat(CloudApiServer.Account account) {
        heartbeats.put(account.email, System.currentTimeMillis());
        return GpbAccount.HeartBeatResponseV1.newBuilder().setStatus("OK").build();
    }

    /** UpdateStatus: keeps the status that the account's device reported. */
    Object updateStatus(CloudApiServer.Account account, DeviceStatus.UpdateStatusRequest req) {
        statuses.put(account.email, req.getStatusCode() + " " + req.getStatusMessage());
        return DeviceStatus.UpdateStatusResponse.getDefaultInstance();
    }

    /** Serves a title's file under /content/NAME, or 404 for a file it does not hold. */
    void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(CONTENT_PATH.length());
        byte[] file = files.get(name);
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/epub+zip");
        exchange.getResponseHeaders().set("ETag", "\"" + md5(file) + "\"");
        exchange.sendResponseHeaders(200, file.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(file);
        }
    }

    /**
     * Serves the shop's release: artifacts/manifest.json names the current version, its archive
     * (zoidberg-VERSION.zip, the shop's folder with its .env) with the archive's MD5, and the app
     * versions it supports; artifacts/ARCHIVE is the archive. Anything else is 404.
     */
    void serveShopRelease(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String archiveName = "zoidberg-" + shopRelease[0] + ".zip";
        byte[] body = null;
        if (path.endsWith("/artifacts/manifest.json")) {
            body = ("{\"current\":{\"version\":\"" + shopRelease[0] + "\",\"filename\":\"" + archiveName
                    + "\",\"checksum\":\"" + md5(shopArchive) + "\",\"minVersion\":\"" + shopRelease[1]
                    + "\",\"maxVersion\":\"" + shopRelease[2] + "\"}}").getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith("/artifacts/" + archiveName)) {
            body = shopArchive;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A small EPUB of the title: the whole book has two chapters, a sample the first only. */
    private static byte[] epub(CloudApiServer.Product p, boolean sample) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry first = new ZipEntry("mimetype");
            first.setMethod(ZipEntry.STORED);
            first.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            first.setCrc(crc.getValue());
            zip.putNextEntry(first);
            zip.write(mimetype);
            entry(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
                    + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile "
                    + "full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            int chapters = sample ? 1 : 2;
            StringBuilder manifest = new StringBuilder();
            StringBuilder spine = new StringBuilder();
            for (int i = 1; i <= chapters; i++) {
                manifest.append("<item id=\"c").append(i).append("\" href=\"chapter").append(i)
                        .append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"c").append(i).append("\"/>");
                entry(zip, "OEBPS/chapter" + i + ".xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\">"
                        + "<head><title>" + p.title + "</title></head><body><h1>Chapter " + i + "</h1><p>" + p.title
                        + " by " + p.author + ".</p></body></html>");
            }
            entry(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" "
                    + "version=\"3.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                    + "<dc:identifier id=\"id\">" + p.ean + "</dc:identifier><dc:title>" + p.title + (sample ? " (sample)" : "")
                    + "</dc:title><dc:creator>" + p.author + "</dc:creator><dc:language>en</dc:language></metadata>"
                    + "<manifest>" + manifest + "</manifest><spine>" + spine + "</spine></package>");
        }
        return bytes.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
