package com.bn.nook.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.lorvoro.cloudcall.Downloader;
import com.lorvoro.app.lib.R;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This enum contains a list of possible legal terms that could be clicked on from many places in our
 * app.<br/>
 * <br/>
 * It takes the string for its "long" name (ie - "NOOK Terms of Service" rather than "Terms of Service").
 */
public enum LegalTerms {
	DeviceTerms(R.string.terms_name_device_terms),
	AppTerms(R.string.terms_name_app_terms),
	StoreTerms(R.string.terms_name_store_terms),
	PrivacyPolicy(R.string.terms_name_privacy_policy),
	NookOpenSource(R.string.terms_name_apps_open_source),
	PlatformOpenSource(R.string.terms_name_platform_open_source),
	FAQ(R.string.terms_name_faq),
	Accessibility(R.string.terms_name_accessibility),
	TermsAndConditionsOfUse(R.string.terms_name_terms_of_use),
	MembershipTermsAndConditions(R.string.terms_name_membership_terms);

	private static final String TAG = LegalTerms.class.getSimpleName();
	public int nameStringId;

    LegalTerms(int nameStringId){
    	this.nameStringId = nameStringId;
    }

    /**
     * Returns a String token identifer used in the document manifest to map
     * to a particular JSON value. This just returns the same name.
     * @return
     */
    String getJsonToken() {
    	// The manifest key is the enum constant's name, so renaming a constant changes which
    	// manifest entry it reads.
    	return name();
    }
    
    /**
     * Takes in a textview, formatString, and links and creates the clickable text view, setting
     * the text and the appropriate onClicks.
     * @param context
     * @param tv
     * @param stringId
     * @param legalTermsIds
     * @return
     */
    public static TextView configureTextViewWithLinks(final Context context, TextView tv, int stringId, LegalTerms... legalTermsIds) {
    	// for each legal term, set the onclick and add it to our link list
    	SpannableString[] spannableStrings = new SpannableString[legalTermsIds.length];
    	for (int index = 0; index < legalTermsIds.length; ++index) {
    		// Each iteration gets its own final copy, so each span launches its own term rather
    		// than the last one in the loop.
    		final LegalTerms legalTerms = legalTermsIds[index];
    		
    		ClickableSpan clickableSpan = new ClickableSpan() {
    			
    			@Override
    			public void onClick(View v) {
    				LegalTerms.launchLegalTerms(context, legalTerms);
    			}
    		};
    		
    		String name = context.getString(legalTermsIds[index].nameStringId);
    		spannableStrings[index] = FormatUtils.createSpannable(name, clickableSpan);
    	}
    	
    	// with all the links setup, plug it into the format string and set it
    	// to update the TextView's text
    	String formatStr = context.getString(stringId);
    	// The spans are passed in the same order as legalTermsIds.
    	FormatUtils.setTextWithTemplateAndLinks(tv, formatStr, spannableStrings);
    	return tv;
    }    

    /**
     * Launches a link to the term in question. This function will check what type of LegalTerms we're trying
     * to view and do the appropriate action to grab the right doc.
     */
    public static void launchLegalTerms(Context context, LegalTerms legalTerms) {
    	launchLegalTerms(context, legalTerms, null);
    }

    /**
     * Launches the terms whose JSON token matches the given one, ignoring case. Tokens that don't name
     * any LegalTerms are looked up directly in the document manifest.
     */
    public static void launchLegalTerms(Context context, String jsonToken, String title) {
    	LegalTerms match = null;
    	// The match ignores case, so "faq" resolves to FAQ. A token with no match goes straight to
    	// the manifest with the caller's title, no open source links and no anchor.
    	for (LegalTerms legalTerms : values()) {
    		if (legalTerms.getJsonToken().equalsIgnoreCase(jsonToken)) {
    			match = legalTerms;
    			break;
    		}
    	}
    	if (match != null) {
    		// For a matched term the caller's title is dropped, and the term's own localized name
    		// is used instead.
    		launchLegalTerms(context, match, null);
    	} else {
    		launchLegalTermsFromJson(context, jsonToken, title, false, null);
    	}
    }

    /**
     * Launches a link to the term in question. This function will check what type of LegalTerms we're trying
     * to view and do the appropriate action to grab the right doc.
     * 
     * The second parameter, anchor, is added to the end of the url of our term and the browser will attempt to
     * scroll down to the anchor. It is only used for {@code LegalTerms.FAQ}.
     */
	public static void launchLegalTerms(Context context, LegalTerms legalTerms, String anchor) {
    	// Log for the analytics we care about
    	if (legalTerms.equals(LegalTerms.FAQ)) {
    		LocalyticsUtils.getInstance().tagScreen(LocalyticsUtils.ScreenType.SETTINGS_FAQ);
    	} else if (!(legalTerms.equals(LegalTerms.PlatformOpenSource) || legalTerms.equals(LegalTerms.NookOpenSource))) {  // these won't be tagged in this method
    		String cleanName = context.getString(legalTerms.nameStringId).replaceAll("\\u00A0", "_").toUpperCase();
        	LocalyticsUtils.getInstance().reportScreen(LocalyticsUtils.ScreenType.LEGAL.getName() + "_" + cleanName);
    	}
    	
        // Update any analytics
        LocalyticsUtils.getInstance().welcomeViewedData.setLegalTerms(legalTerms);
        
        String title = context.getString(legalTerms.nameStringId);
    
    	// figure out what type of thing we're trying to load and load it
		if (legalTerms == PlatformOpenSource) {
	    	// Open source platform terms are a special case - we pull them locally (ie - from the device)
	    	// instead of from the document manifest.
			Uri localUri = unzipOpenSourceLegalTerm(context);
			// This launches even if unzipping failed, because the local Uri is returned either
			// way.
			launchTermViewer(context, localUri, title, false);
		} else {
			// Launch the legal terms viewer with the correct info to display the terms

			// App terms and device terms also offer links to the open source terms
			boolean includeOpenSourceLinks = false;
			if (legalTerms == LegalTerms.AppTerms || legalTerms == LegalTerms.DeviceTerms) {
				includeOpenSourceLinks = true;
			}

			// we only care about keeping the anchor if we're loading the FAQ
			if (legalTerms != LegalTerms.FAQ || anchor == null) {
				// Only the FAQ keeps its anchor. Every other term always loads with no fragment.
				anchor = null;
			}
			
			// now do our thing
			launchLegalTermsFromJson(context, legalTerms.getJsonToken(), title, includeOpenSourceLinks, anchor);
		}
    }
    
    /**
     * Takes in the right String to match to a LegalTerms in the JSON manifest and a title for something to display
     * in the header while it loads - it'll do the rest of the work to load this doc and launch it through
     * an intent.
     * 
     * @param context
     * @param legalTermsJsonToken	Please call LegalTerms.getJsonToken() to get this
     */
    private static void launchLegalTermsFromJson(final Context context, final String legalTermsJsonToken, final String title, final boolean includeOpenSourceLinks, final String anchor) {
    	
    	URL url = DeviceUtils.buildRemoteDocumentManifestUrl(context);
		// The manifest is downloaded again on every launch. Nothing is cached here.
		new Downloader.ToJson(TAG, url) {
			
	        /**
	         * This method is called on resolution failure from executing the query.
	         */
			@Override
	        protected void main_resolutionException(Exception exception) {
				Toast.makeText(context, R.string.problem_loading_document, Toast.LENGTH_LONG).show();
	        }
	
			/**
	         * This method is called on resolution success from executing the query.
	         */
			@Override
	        protected void main_resolutionSuccess(JSONObject json) {
	        	try {
					// getJSONObject throws if the token is missing from the manifest, which ends
					// in the failure toast below.
					JSONObject termJson = json.getJSONObject(legalTermsJsonToken); // "DeviceTerms", "AppTerms", "StoreTerms", "PrivacyPolicy", "NookOpenSource", "PlatformOpenSource");
					
					StringBuilder urlBuilder = new StringBuilder(termJson.getString("url"));
					// The anchor is appended before template substitution, so any {cor}, {loc} or
					// {rpm} inside it is substituted too.
					if (!TextUtils.isEmpty(anchor)) {
						urlBuilder.append("#");
						urlBuilder.append(anchor);
					}
	
					// cor - country of residence
	        		String cor = DeviceUtils.getCountryOfResidence(context).toLowerCase();
	        		
	        		String locale = DeviceUtils.getCurrentLocaleAsString(context).toLowerCase();
	        		
	        		// rpm - retail product model
	        		String rpm = DeviceUtils.getAndroidSp_ro_product_model();
	        		
	        		// Country and locale are lower-cased before substitution. The product model is
	        		// used as is.
	        		Uri termUrl = Uri.parse(substituteIntoUriTemplate(urlBuilder.toString(), cor, locale, rpm));
	        		launchTermViewer(context, termUrl, title, includeOpenSourceLinks);
	        		
				} catch (JSONException e) {
					// a malformed manifest is treated like a failed load
					main_resolutionException(e);
				}
	        }
	    }.execute();
    }
    
    /**
     * This is our proper intent launcher. It takes in the title to show in the top of the page,
     * and the uri to load in the center, then launches the intent.
     * 
     * @param context
     * @param uri
     * @param title
     * @param includeOpenSourceLinks
     */
	private static void launchTermViewer(Context context, Uri uri, String title, boolean includeOpenSourceLinks) {
		Intent intent = new Intent("com.lorvoro.action.view_http_doc");
		
		intent.putExtra("title", title);
		intent.putExtra("uri", uri.toString());
		
		if (includeOpenSourceLinks) {
			intent.putExtra("includeNookOpenSourceLinks", true);

			if (NookApplication.hasFeature(44)) {
				intent.putExtra("includePlatformOpenSourceLinks", true);
			}
		}

		if (!(context instanceof Activity)) {
			// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
			// startActivity throws.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		// This extra is set for every term, not only the FAQ.
		intent.putExtra("IS_FAQ_PAGE_ACTIVATED", true);

		context.startActivity(intent);
	}
	
	/**
	 * Decompresses /system/etc/NOTICE.html.gz into legal_cache/NOTICE.html, overwriting it on each
	 * call. Failures are only logged, and the file Uri is still returned.
	 */
	private static Uri unzipOpenSourceLegalTerm(Context context) {
		// Generate and expand the legal_cache and legal_cache/NOTICE.html
		File legalCacheFile = new File(context.getExternalCacheDir().getAbsolutePath() + "/legal_cache");
		File noticeFile = new File(context.getExternalCacheDir().getAbsolutePath() + "/legal_cache/NOTICE.html");
		
		if (!legalCacheFile.exists()) {
			// mkdir creates only the last level. It relies on the external cache directory itself
			// already existing.
			legalCacheFile.mkdir();
		}

        GZIPInputStream gzipInputStream = null;
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
        	fileInputStream = new FileInputStream(new File("/system/etc/NOTICE.html.gz"));
			gzipInputStream = new java.util.zip.GZIPInputStream(fileInputStream);
			fileOutputStream = new FileOutputStream(noticeFile);
			byte[] buf = new byte[0x1000];
			int bytesRead;
			do {
	             // read returns -1 at end of stream, which ends the loop. Each pass copies up to
	             // 4096 bytes.
	             bytesRead = gzipInputStream.read(buf);
	             if (bytesRead != -1)
	                 fileOutputStream.write(buf, 0, bytesRead);
	         } while (bytesRead != -1);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e(TAG, "file not found");
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "gz file failed");
		} finally {
			IOUtils.close(gzipInputStream);
			IOUtils.close(fileInputStream);
			IOUtils.close(fileOutputStream);
		}

		return Uri.fromFile(noticeFile);
	}

    /**
     * Substitutes cor, loc, and rpm into the given URI template. If our URI has those variables with brackets
     * around them, they'll be replaced with the given information
     * @param uriTemplate
     * @param cor
     * @param loc
     * @param rpm
     * @return
     */
    public static String substituteIntoUriTemplate(String uriTemplate, String cor, String loc, String rpm) {
    	// do our cor
    	if (uriTemplate.contains("{cor}")) {
    		// replace substitutes every occurrence. For example, "/{loc}/terms?c={cor}" with cor
    		// "us" and loc "en_us" becomes "/en_us/terms?c=us".
    		uriTemplate = uriTemplate.replace("{cor}", cor);
    	}

    	// do our loc
    	if (uriTemplate.contains("{loc}")) {
    		uriTemplate = uriTemplate.replace("{loc}", loc);
    	}

    	// do our rpm
    	if (uriTemplate.contains("{rpm}")) {
    		uriTemplate = uriTemplate.replace("{rpm}", rpm);
    	}
        
    	return uriTemplate;
    }


}
