package com.bn.nook.dictionary;

import android.content.Context;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.nookinterfaces.DictionaryLookup;
import com.lorvoro.lib.nookinterfaces.NookCoreContext;
import com.lorvoro.lib.nookinterfaces.ProductInterface;

public class LookupHtmlFactory {

    private static final String TAG = "LookupHtmlFactory";

    private static String buildDownloadHtmlAnchor(Context context) {
        return "<a href=\"dictaction://download\">"
                + context.getString(R.string.dictionary_download_verb) + "</a>";
    }

    /**
     * Turns raw definition HTML into a full page. Existing body tags are removed so the content is
     * rewrapped in exactly one body. Three style blocks then go into the head, in this order: base
     * font and link colours, the storage's per-term CSS or a built-in default, and the headword
     * style.
     */
    private static String showDefinitionAsHtml(Context context,
            NookCoreContext coreCtx, String term, String definitionHtml) {
        // format definition
        definitionHtml = definitionHtml.replace("<body>", "");
        definitionHtml = definitionHtml.replace("</body>", "");

        String outPutWebSection = "<body>" + definitionHtml + "</body>";

        // unique css
        String cssStyle = String
                .format("<style type=\"text/css\">"
                        + "@font-face { font-family:'Mundo Sans';    "
                        + "src:url('file:///android_asset/fonts/MundoSans-Regular.ttf'); }"
                        + "body { font-family:'Mundo Sans'; font-size:%spt; color:#58595B; }"
                        + "a:link { color:#0374A4; text-decoration:underline; }"
                        + "a:visited { color:#0374A4; text-decoration:underline; }"
                        + "a:hover { color:#0374A4; text-decoration:underline; }"
                        + "a:active { color:#0374A4; text-decoration:underline; }</style>",
                        (context.getResources().getInteger(
                                R.integer.mini_lookup_webview_text_size)) + "");

        // Styles the searchterm-headword class using the larger text-size resource; it comes last
        // in the head, so for equal selectors it overrides the rules before it.
        String cssForSearchTermHeadwords = String
                .format("<style type=\"text/css\">"
                        + ".searchterm-headword {color:black; font-size:%spt;}</style>",
                        (context.getResources().getInteger(
                                R.integer.mini_lookup_webview_large_text_size)) + "");
        // get css from the dictionary storage
        String cssStringFromDB = coreCtx.getDictionaryLookupStorage().getCSS(term);

        // fall back to default styling when none is stored
        if (TextUtils.isEmpty(cssStringFromDB)) {
            cssStringFromDB = String
                    .format("<style type=\"text/css\">"
                            + ".term { font-size:18px; font-weight:bold; padding-right: 10px } "
                            + ".phonetics { font-family: \"CharisSIL\"; } "
                            + ".label { font-weight:bold; } "
                            + ".grammar { font-style:italic; pading-right:10px } "
                            + ".example { margin-left:50px; font-style:italic; margin-bottom:10px } "
                            + ".wordform { font-style:italic; } "
                            + ".wordformDeprecated { font-style:italic; padding-right: 5px } "
                            + ".definitionCore { ; } "
                            + ".definitionSubsense { margin-left:50px;  } "
                            + ".se2 { border-bottom:1px solid #a1a1a1; margin-bottom: 20px; margin-left:40px; }"
                            + "@font-face { font-family:'Mundo Sans';    "
                            + "src:url('file:///android_asset/fonts/MundoSans-Regular.ttf'); }"
                            + "body { font-family:'Mundo Sans'; font-size:%spt; } " + "</style>",
                            (context.getResources().getInteger(
                                    R.integer.mini_lookup_webview_text_size)) + "");
        }
        Log.d(TAG, "showDefinitionAsHtml: cssStringFromDB = " + cssStringFromDB);

        // combine outputs
        String outPutStringWithCss = "<html><head><meta http-equiv=\"Content-Type\" "
                + "content=\"text/html; charset=UTF-8\">"
                + cssStyle + cssStringFromDB + cssForSearchTermHeadwords + " </meta></head>"
                + outPutWebSection + "</html>";

        // remove links to dictionary entries
        while (outPutStringWithCss.contains("<a href=\"dictionary://")) {
            int badhref = outPutStringWithCss.indexOf("<a href=\"dictionary://");
            // Searching from badhref finds the '>' that closes this tag, and the +1 makes
            // substring include it.
            int badhref_end = outPutStringWithCss.indexOf(">", badhref);

            String badString = outPutStringWithCss.substring(badhref, badhref_end + 1);
            outPutStringWithCss = outPutStringWithCss.replace(badString, "");

            outPutStringWithCss = outPutStringWithCss.replace("</a>", "");
        }

        // add breaks after each subsection
        for (char search = 'a'; search <= 'z'; search++) {
            // Example: "<b>c</b> :" becomes "<br/>&nbsp;&nbsp;<b>c</b> :". Only single lowercase
            // letters followed by a space and a colon match.
            String letter = Character.toString(search);
            String searchStr = "<b>" + letter + "</b> :";
            String replStr = "<br/>&nbsp;&nbsp;<b>" + letter + "</b> :";
            outPutStringWithCss = outPutStringWithCss.replace(searchStr, replStr);
        }

        Log.d(TAG, "showDefinitionAsHtml: " + outPutStringWithCss);
        return outPutStringWithCss;

    }

    private static String buildGoogleDictationHtmlAnchor(Context context) {
        return "<a href=\"dictaction://google\">Google</a>";
    }

    private static String buildWikipediaDictationHtmlAnchor(Context context) {
        return "<a href=\"dictaction://wikipedia\">Wikipedia</a>";
    }

    /**
     * Returns HTML on each path shown: a null product or missing dictionary gives a not-found
     * page, an empty result gives a word-not-found page, and any Exception inside the try gives an
     * error page.
     */
    public static String performLookup(Context context, NookCoreContext coreCtx,
            ProductInterface product, DictionaryLookup lookup) {

        // The profile is read first but only consulted when no dictionary is found, to pick the
        // children's wording.
        Profile.ProfileInfo curProfile = Profile.getCurrentProfileInfo(context.getContentResolver());

        // The same base style block as in showDefinitionAsHtml; the short pages below are this
        // block followed by a body fragment. Example: a text-size resource of 20 gives
        // font-size:20pt.
        String cssStyle = String
                .format("<style type=\"text/css\">"
                        + "@font-face { font-family:'Mundo Sans';    "
                        + "src:url('file:///android_asset/fonts/MundoSans-Regular.ttf'); }"
                        + "body { font-family:'Mundo Sans'; font-size:%spt; color:#58595B; }"
                        + "a:link { color:#0374A4; text-decoration:underline; }"
                        + "a:visited { color:#0374A4; text-decoration:underline; }"
                        + "a:hover { color:#0374A4; text-decoration:underline; }"
                        + "a:active { color:#0374A4; text-decoration:underline; }</style>",
                        (context.getResources().getInteger(
                                R.integer.mini_lookup_webview_text_size)) + "");

        // A null product is handled like a product with no stored dictionary, and short-circuiting
        // keeps product.getEan() from being called on null.
        if ((product == null)
                || (!coreCtx.getDictionaryLookupStorage().dictionaryExists(product.getEan()))) {
            String outputStringBody;
            // Child profiles get Google and Wikipedia links but no download link. Appliance mode
            // gets a message with no links. Every other case gets download, Google and Wikipedia
            // links as format arguments to the string resource.
            if (curProfile.isChild()) {
                // if empty or not found text
                String googleLookupAnchor = buildGoogleDictationHtmlAnchor(context);
                String wikipediaLookupAnchor = buildWikipediaDictationHtmlAnchor(context);
                String kidsEntitledDictionaryNotFound = "<body>"
                        + context.getString(R.string.dictionary_not_found_kids_entitled,
                                googleLookupAnchor, wikipediaLookupAnchor)
                        + "<br><br>";
                outputStringBody = kidsEntitledDictionaryNotFound;
            } else if (EpdUtils.isApplianceMode()) {
                String applianceModeDictionaryNotFound = "<body>"
                        + context.getString(R.string.dictionary_not_found_entitled_v2)
                        + "<br><br>";
                outputStringBody = applianceModeDictionaryNotFound;
            } else {
                // if empty or not found text
                String downloadAction = buildDownloadHtmlAnchor(context);
                String googleLookupAnchor = buildGoogleDictationHtmlAnchor(context);
                String wikipediaLookupAnchor = buildWikipediaDictationHtmlAnchor(context);
                String dictionaryNotFound = "<body>"
                        + context.getString(R.string.dictionary_not_found_entitled, downloadAction,
                                googleLookupAnchor, wikipediaLookupAnchor)
                        + "<br><br>";
                outputStringBody = dictionaryNotFound;
            }
            // The dictionary storage is not queried on this path.
            return cssStyle + outputStringBody;
        }

        try {
            // product cannot be null from here on, because the null case returned above.
            String output = coreCtx.getDictionaryLookupStorage().performLookup(lookup);
            // A null result and an empty result both count as no entry; the message formats the
            // term and the product's short synopsis into the string resource.
            if (TextUtils.isEmpty(output)) {
                // if no entry found text
                String wordNotFound = "<body>"
                        + String.format(context.getString(R.string.dictionary_word_not_found_v2),
                                lookup.getTerm(), product.getShortSynopsis())
                        + "<br><br>";

                return cssStyle + wordNotFound;
            }

            // The term is passed again so showDefinitionAsHtml can fetch the CSS stored for it.
            return showDefinitionAsHtml(context, coreCtx, lookup.getTerm(), output);

        } catch (Exception e) {
            String errorMessageBody = "<body>"
                    + context.getString(R.string.dictionary_exception_message) + "<br><br>";
            return cssStyle + errorMessageBody;
        }
    }
}
