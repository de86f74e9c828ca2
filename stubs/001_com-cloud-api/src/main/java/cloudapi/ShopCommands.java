/*
 * The shop's commands of the cloud API stand-in: search and browse of the catalogue with paging
 * and sort, quick search, product details, barcode lookup, the synopsis and editorial reviews, a
 * product's related titles, customer reviews with writing, flagging and reporting one, and the shop widget's
 * promotions (Assemble). Products come from catalogue.tsv, reviews from reviews.tsv and from what clients wrote.
 * It also serves the popular searches (POPULAR_PATH?mode=top): the texts that clients searched, most often first.
 */
package cloudapi;

import com.bn.gpb.GpbCommons;
import com.bn.gpb.community.CommunityRateReview;
import com.bn.gpb.productinfo.ProductInfo;
import com.bn.gpb.productinfo.v2.ProductInfo.ProductV2;
import com.bn.gpb.search.GpbSearch;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

class ShopCommands {
    /** The path of the popular searches, as in the app's BNAUTOSUGGEST_URL setting. */
    static final String POPULAR_PATH = "/autosuggest/results";

    /** A product of the catalogue with all its columns. */
    static final class Item {
        final String ean, title, author, format, category, publisher, synopsis;
        final int priceCents, productType, ratingCount, order;
        final float rating;
        final long published;

        Item(String[] f, int order) {
            ean = f[0];
            title = f[1];
            author = f[2];
            priceCents = Integer.parseInt(f[3]);
            format = f[4];
            productType = Integer.parseInt(f[5]);
            category = f[6];
            rating = Float.parseFloat(f[7]);
            ratingCount = Integer.parseInt(f[8]);
            publisher = f[9];
            published = LocalDate.parse(f[10]).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            synopsis = f[11];
            this.order = order;
        }

        boolean matches(String text) {
            String all = (title + " " + author + " " + category).toLowerCase(Locale.ROOT);
            for (String word : text.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
                if (!all.contains(word)) {
                    return false;
                }
            }
            return true;
        }

        ProductV2 toProduct() {
            String[] names = author.split(" ", 2);
            return ProductV2.newBuilder()
                    .setEan(ean)
                    .setSampleEan(ean) // its sample is named as the title (LibraryCommands.addSample)
                    .addTitles(title)
                    .addContributors(ProductInfo.ContributorV1.newBuilder().setFirstName(names[0])
                            .setLastName(names.length > 1 ? names[1] : "").setDisplayOrder(0))
                    .setProductTypeValue(productType)
                    .setFormatCode(format)
                    .setOnlinePrice(priceCents / 100f)
                    .setListPrice(priceCents / 100f)
                    .setIsFreeProduct(priceCents == 0)
                    .setAvailableForSale(true)
                    .setIsCompatible(true) // the catalogue holds only formats that the app reads
                    .setAvgRating(rating)
                    .setRatingCount(ratingCount)
                    .setPublisher(publisher)
                    .setPublishedDate(published)
                    .setShortSynopsis(synopsis)
                    .setCurrency(com.bn.gpb.productinfo.v2.ProductInfo.CurrencyV1.newBuilder().setCode("USD"))
                    .build();
        }
    }

    /** A customer review: of the data file, or written by a client. */
    static final class Review {
        final int id, rating;
        final String ean, penName, headline, text;
        /** The writer's customer id; empty for the data file's reviews. */
        final String customerId;
        final long date;
        final AtomicInteger flags = new AtomicInteger();

        Review(int id, String ean, int rating, String penName, String customerId, long date, String headline, String text) {
            this.id = id;
            this.customerId = customerId;
            this.ean = ean;
            this.rating = rating;
            this.penName = penName;
            this.date = date;
            this.headline = headline;
            this.text = text;
        }
    }

    private final Map<String, Item> items = new LinkedHashMap<>();
    private final List<Review> reviews = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextReviewId = new AtomicInteger(1000);
    /** How often clients searched each text (a search's first page), in the order first searched. */
    private final Map<String, Integer> searched = new LinkedHashMap<>();

    ShopCommands() throws IOException {
        for (String[] f : CloudApiServer.readTable("catalogue.tsv")) {
            items.put(f[0], new Item(f, items.size()));
        }
        for (String[] f : CloudApiServer.readTable("reviews.tsv")) {
            reviews.add(new Review(Integer.parseInt(f[0]), f[1], Integer.parseInt(f[2]), f[3], "",
                    LocalDate.parse(f[4]).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), f[5], f[6]));
        }
    }

    /** The answer to a shop command, or null when the command is not one of the shop's. */
    Object answer(String command, ByteString payload, CloudApiServer.Account writer) throws InvalidProtocolBufferException {
        switch (command) {
            case "QuickSearch":
                return quickSearch(GpbSearch.QuickSearchV1.parseFrom(payload));
            case "ProductSearch":
                return search(com.bn.gpb.search.v2.GpbSearch.ProductSearchV2.parseFrom(payload));
            case "ProductDetailsList":
                return details(com.bn.gpb.productinfo.v2.ProductInfo.ProductDetailsListRequestV2.parseFrom(payload));
            case "ProductDetails":
                Item detailed = items.get(com.bn.gpb.productinfo.v2.ProductInfo.ProductDetailsRequestV2.parseFrom(payload).getEan());
                return detailed == null ? CloudApiServer.error("E_NO_PRODUCT", "Unknown product", "No such EAN.")
                        : com.bn.gpb.productinfo.v2.ProductInfo.ProductDetailsResponseV2.newBuilder().setProduct(detailed.toProduct()).build();
            case "BarcodeEanSearch":
                Item scanned = items.get(com.bn.gpb.productinfo.v2.ProductInfo.BarcodeEanSearchRequestV1.parseFrom(payload).getEan());
                com.bn.gpb.productinfo.v2.ProductInfo.BarcodeEanSearchResponseV1.Builder found =
                        com.bn.gpb.productinfo.v2.ProductInfo.BarcodeEanSearchResponseV1.newBuilder();
                if (scanned != null) {
                    found.addItems(scanned.toProduct());
                }
                return found.build();
            case "ProductSynopsis":
                Item described = items.get(ProductInfo.ProductSynopsisRequestV1.parseFrom(payload).getEan());
                return described == null ? CloudApiServer.error("E_NO_PRODUCT", "Unknown product", "No such EAN.")
                        : ProductInfo.ProductSynopsisResponseV1.newBuilder().setSynopsis(described.synopsis).build();
            case "EditorialReviews":
                Item reviewed = items.get(ProductInfo.EditorialReviewRequestV1.parseFrom(payload).getEan());
                ProductInfo.EditorialReviewListV1.Builder editorial = ProductInfo.EditorialReviewListV1.newBuilder();
                if (reviewed != null) {
                    editorial.addReviews(ProductInfo.EditorialReviewV1.newBuilder().setSource(reviewed.publisher).setContent(reviewed.synopsis));
                }
                return ProductInfo.EditorialReviewResponseV1.newBuilder().setReviews(editorial).build();
            case "GetRelatedProducts":
                return related(com.bn.gpb.p13n.PnR.GetRelatedProductsV1.parseFrom(payload));
            case "CustomerReviews":
                return customerReviews(ProductInfo.CustomerReviewRequestV1.parseFrom(payload));
            case "WriteReview":
                return writeReview(CommunityRateReview.WriteReviewRequestV2.parseFrom(payload), writer);
            case "FlagReview":
                return flag(com.bn.gpb.productinfo.v2.ProductInfo.FlagReviewRequest.parseFrom(payload).getReviewId());
            case "ReportReview":
                return flag(com.bn.gpb.productinfo.v2.ProductInfo.ReportReviewRequest.parseFrom(payload).getReviewId());
            case "Assemble":
                return assemble(com.bn.gpb.targeting.GpbAssemble.AssembleRequestV1.parseFrom(payload));
            default:
                return null;
        }
    }

    Item item(String ean) {
        return items.get(ean);
    }

    /**
     * The shop widget's promotions (path /pods): one a catalogue title, in catalogue order, headed by its
     * category, its price on the button, as the JSON body that the widget reads, with each title's details
     * under "eans". The stand-in holds no cover art, so a cover's path is empty.
     */
    private Object assemble(com.bn.gpb.targeting.GpbAssemble.AssembleRequestV1 req) {
        if (!"/pods".equals(req.getPath())) {
            return CloudApiServer.error("E_NOT_FOUND", "Unknown path", "Nothing is assembled at " + req.getPath() + ".");
        }
        StringBuilder data = new StringBuilder(), eans = new StringBuilder();
        for (Item item : items.values()) {
            String comma = data.length() == 0 ? "" : ",";
            data.append(comma).append("{\"display_order\":").append(item.order)
                    .append(",\"html_template_name\":\"widget_1_item\",\"data\":{\"content_property\":\"ean\",\"title\":")
                    .append(quote(item.category)).append(",\"action_label\":")
                    .append(quote(String.format(Locale.US, "$%.2f", item.priceCents / 100.0)))
                    .append(",\"ean\":{\"ean\":").append(quote(item.ean)).append("}}}");
            eans.append(comma).append(quote(item.ean)).append(":{\"title\":").append(quote(item.title))
                    .append(",\"author\":").append(quote(item.author)).append(",\"rating\":").append(item.rating)
                    .append(",\"productType\":").append(quote(String.valueOf(item.productType)))
                    .append(",\"productSubType\":").append(quote(item.format))
                    .append(",\"images\":{\"ProductPageBookCover\":{\"path\":\"\"}}}");
        }
        return com.bn.gpb.targeting.GpbAssemble.AssembleResponseV1.newBuilder().setParams(req.getParams())
                .setTimeToCacheInSeconds(3600).setBody("{\"data\":[" + data + "],\"eans\":{" + eans + "}}").build();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private GpbSearch.QuickSearchResultV1 quickSearch(GpbSearch.QuickSearchV1 req) {
        GpbSearch.QuickSearchResultV1.Builder result = GpbSearch.QuickSearchResultV1.newBuilder();
        int limit = req.getLimit() > 0 ? req.getLimit() : 20;
        for (Item item : items.values()) {
            if (result.getProductsCount() < limit && !req.getSearchText().isBlank() && item.matches(req.getSearchText())) {
                result.addProducts(item.toProduct());
            }
        }
        return result.build();
    }

    /**
     * A search: the products whose title, author and category hold every word of the text (or of
     * the category's name), of the product type asked for, in the order asked for, one page.
     */
    private com.bn.gpb.search.v2.GpbSearch.SearchResultV2 search(com.bn.gpb.search.v2.GpbSearch.ProductSearchV2 req) {
        if (req.getOffset() <= 0 && !req.getSearchText().isBlank()) {
            synchronized (searched) {
                searched.merge(req.getSearchText().trim().toLowerCase(Locale.ROOT), 1, Integer::sum);
            }
        }
        List<Item> found = new ArrayList<>();
        for (Item item : items.values()) {
            boolean typeOk = req.getProductTypeValue() <= 0 || req.getProductTypeValue() == item.productType;
            if (typeOk && !req.getSearchText().isBlank() && item.matches(req.getSearchText())) {
                found.add(item);
            }
        }
        GpbSearch.SortOrder sort = req.hasSort() ? req.getSort() : GpbSearch.SortOrder.RELEVANCE;
        found.sort(comparator(sort));
        int offset = Math.max(0, req.getOffset());
        int limit = req.getLimit() > 0 ? req.getLimit() : 20;
        com.bn.gpb.search.v2.GpbSearch.SearchResultV2.Builder result = com.bn.gpb.search.v2.GpbSearch.SearchResultV2.newBuilder()
                .setSort(sort)
                .setTotal(found.size())
                .setListIdHash(Integer.toHexString((req.getSearchText().toLowerCase(Locale.ROOT) + "#" + sort + "#"
                        + req.getProductTypeValue()).hashCode()))
                .setExpiryTime(Instant.now().plusSeconds(3600).toEpochMilli());
        for (int i = offset; i < found.size() && i < offset + limit; i++) {
            result.addItems(found.get(i).toProduct());
        }
        return result.build();
    }

    /**
     * GET POPULAR_PATH?mode=top: the texts that clients searched, most often first (the earlier
     * searched first among equals), as {"term": [{"text": ...}, ...]}; any other mode is 404.
     */
    void servePopularSearches(HttpExchange exchange) throws IOException {
        if (!("&" + exchange.getRequestURI().getQuery() + "&").contains("&mode=top&")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        List<Map.Entry<String, Integer>> counts = new ArrayList<>();
        synchronized (searched) {
            searched.forEach((text, count) -> counts.add(Map.entry(text, count)));
        }
        counts.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
        StringBuilder terms = new StringBuilder();
        for (Map.Entry<String, Integer> count : counts) {
            terms.append(terms.length() == 0 ? "" : ",").append("{\"text\":").append(quote(count.getKey())).append('}');
        }
        byte[] bytes = ("{\"term\":[" + terms + "]}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Comparator<Item> comparator(GpbSearch.SortOrder sort) {
        switch (sort) {
            case TITLE_ASC:
                return Comparator.comparing(i -> i.title.toLowerCase(Locale.ROOT));
            case TITLE_DESC:
                return Comparator.comparing((Item i) -> i.title.toLowerCase(Locale.ROOT)).reversed();
            case PRICE_ASC:
                return Comparator.comparingInt(i -> i.priceCents);
            case PRICE_DESC:
                return Comparator.comparingInt((Item i) -> i.priceCents).reversed();
            case PUBLICATION_DATE_ASC:
                return Comparator.comparingLong(i -> i.published);
            case PUBLICATION_DATE_DESC:
                return Comparator.comparingLong((Item i) -> i.published).reversed();
            default:
                return Comparator.comparingInt(i -> i.order);
        }
    }

    private com.bn.gpb.productinfo.v2.ProductInfo.ProductDetailsListResponseV2 details(
            com.bn.gpb.productinfo.v2.ProductInfo.ProductDetailsListRequestV2 req) {
        com.bn.gpb.productinfo.v2.ProductInfo.ProductDetailsListResponseV2.Builder result =
                com.bn.gpb.productinfo.v2.ProductInfo.ProductDetailsListResponseV2.newBuilder();
        for (String ean : req.getEan().getEanList()) {
            Item item = items.get(ean);
            if (item != null) {
                result.addProducts(item.toProduct());
            }
        }
        return result.build();
    }

    /**
     * The product's related lists: the author's other titles, then the other titles of its
     * category; a list with no title is left out.
     */
    private com.bn.gpb.p13n.PnR.GetRelatedProductsResponseV1 related(com.bn.gpb.p13n.PnR.GetRelatedProductsV1 req) {
        com.bn.gpb.p13n.PnR.GetRelatedProductsResponseV1.Builder result = com.bn.gpb.p13n.PnR.GetRelatedProductsResponseV1.newBuilder();
        Item of = items.get(req.getEan());
        if (of == null) {
            return result.build();
        }
        int limit = req.getLimit() > 0 ? req.getLimit() : 10;
        com.bn.gpb.search.v2.GpbSearch.ListDetailsProducts.Builder byAuthor = com.bn.gpb.search.v2.GpbSearch.ListDetailsProducts.newBuilder()
                .setDescription("More by " + of.author);
        com.bn.gpb.search.v2.GpbSearch.ListDetailsProducts.Builder inCategory = com.bn.gpb.search.v2.GpbSearch.ListDetailsProducts.newBuilder()
                .setDescription("More in " + of.category);
        for (Item item : items.values()) {
            com.bn.gpb.search.v2.GpbSearch.ListDetailsProducts.Builder list = item.author.equals(of.author) ? byAuthor
                    : item.category.equals(of.category) ? inCategory : null;
            if (item != of && list != null) {
                list.setTotal(list.getTotal() + 1);
                if (list.getProductCount() < limit) {
                    list.addProduct(item.toProduct());
                }
            }
        }
        for (com.bn.gpb.search.v2.GpbSearch.ListDetailsProducts.Builder list : List.of(byAuthor, inCategory)) {
            if (list.getProductCount() > 0) {
                result.addProductList(list);
            }
        }
        return result.build();
    }

    /** A page of the product's reviews in the order asked; the first page is page 0. */
    private Object customerReviews(ProductInfo.CustomerReviewRequestV1 req) {
        List<Review> of = new ArrayList<>();
        for (Review r : reviews) {
            // with customer ids, only those customers' reviews
            if (r.ean.equals(req.getEan()) && (req.getCustomerIdsCount() == 0 || req.getCustomerIdsList().contains(r.customerId))) {
                of.add(r);
            }
        }
        // the order asked (2 highest rating first, 3 lowest first), newest first within it; no helpful votes are kept
        Comparator<Review> newest = Comparator.comparingLong((Review r) -> r.date).reversed();
        of.sort(req.getSortOrder() == 2 ? Comparator.comparingInt((Review r) -> -r.rating).thenComparing(newest)
                : req.getSortOrder() == 3 ? Comparator.comparingInt((Review r) -> r.rating).thenComparing(newest) : newest);
        int size = req.getPageSize() > 0 ? req.getPageSize() : 10;
        ProductInfo.CustomerReviewListV2.Builder list = ProductInfo.CustomerReviewListV2.newBuilder();
        for (int i = req.getPage() * size; i < of.size() && i < (req.getPage() + 1) * size; i++) {
            Review r = of.get(i);
            list.addReviews(ProductInfo.CustomerReviewV2.newBuilder().setReviewId(r.id).setRating(r.rating)
                    .setPenName(r.penName).setReviewDate(r.date).setHeader(r.headline).setText(r.text));
        }
        return ProductInfo.CustomerReviewResponseV2.newBuilder().setTotal(of.size()).setReviews(list).build();
    }

    private Object writeReview(CommunityRateReview.WriteReviewRequestV2 req, CloudApiServer.Account writer) {
        if (!items.containsKey(req.getEan())) {
            return CloudApiServer.error("E_NO_PRODUCT", "Unknown product", "No such EAN.");
        }
        reviews.add(new Review(nextReviewId.getAndIncrement(), req.getEan(), req.getRating().getNumber(), writer.firstName,
                writer.customerId, System.currentTimeMillis(), req.getReviewHeadline(), req.getReviewText()));
        return CommunityRateReview.WriteReviewResponseV1.newBuilder()
                .setStatus(CommunityRateReview.WriteReviewStatusV1.WRITE_REVIEW_SUCCESS).build();
    }

    /** Flags (or reports) a review; an unknown review is an error. */
    private Object flag(int reviewId) {
        for (Review r : reviews) {
            if (r.id == reviewId) {
                r.flags.incrementAndGet();
                return GpbCommons.BasicResponse.newBuilder().setIsError(false).build();
            }
        }
        return CloudApiServer.error("E_NO_REVIEW", "Unknown review", "No review has id " + reviewId + ".");
    }
}
