/*
 * Product helpers for the store and library: converting a delivery frequency into issue counts,
 * deciding whether a sample is offered or a title may go on an SD card, classifying zipped content
 * types, and building multi-line diagnostic text about a book and its file checksums.
 * getBookDataAsString uses getProductMD5info for downloaded items, and isSDCardEligible uses
 * isZippedContent. None of the methods keep state.
 */
package com.bn.nook.util;

import android.content.Context;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.lorvoro.app.lib.R;
import com.lorvoro.util.IOUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Vector;

public class ProductInfoUtils {
    public static final String TAG = "ProductInfoUtils";

    /**
     * Fills floatBuffer[0] with the issues per month and floatBuffer[1] with the issues per year
     * for the product's delivery frequency. The buffer is left untouched for an unknown frequency.
     * <br/>
     * @param product
     * @param floatBuffer
     */
	public static void getIssuesPerPeriod(Product product, float[] floatBuffer) {
		String frequency = product.getDeliveryFrequency();
		
		// A null or empty frequency, like any unmatched value such as "Annual", leaves floatBuffer
		// unchanged, so callers must preset it; the buffer needs at least two slots.
		if (TextUtils.isEmpty(frequency)) {
			return;
		}
		
		// Use corresponding max per period and per year values for each type of product
	    if (frequency.equalsIgnoreCase("Daily")) {
	    	// 365/12 gives about 30.42 issues a month.
	    	floatBuffer[0] = (365f/12f);
	    	floatBuffer[1] = 365f;
	    } else if (frequency.equalsIgnoreCase("Weekly")) {
	    	// 365/12/7 gives about 4.35 issues a month, while the yearly figure is the rounded 52
	    	// rather than 365/7.
	    	floatBuffer[0] = (365f/12f/7f);
	    	floatBuffer[1] = 52f;
	    } else if (frequency.equalsIgnoreCase("Bi-weekly") || frequency.equalsIgnoreCase("Biweekly")) {
	    	floatBuffer[0] = (365f/12f/7f/2f);
	    	floatBuffer[1] = 26f;
	    } else if (frequency.equalsIgnoreCase("Monthly")) {
	    	floatBuffer[0] = 1.0f;
	    	floatBuffer[1] = 12.0f;
	    } else if (frequency.equalsIgnoreCase("Bi-monthly") || frequency.equalsIgnoreCase("Bimonthly")) {
	    	floatBuffer[0] = 0.5f;
	    	floatBuffer[1] = 6.0f;
	    } else if (frequency.equalsIgnoreCase("Quarterly")) {
	    	floatBuffer[0] = 1.0f/3.0f;
	    	floatBuffer[1] = 4.0f;
	    }

		return;
	}
	
    public static boolean hasSample(Product product) {
    	boolean isSampleMissing = TextUtils.isEmpty(product.getSampleEan());
		// True only for a paid, purchasable product that has a sample EAN or can be read in store;
		// a free product with a sample EAN gives false.
		boolean sample = !product.isFree() && (!isSampleMissing || InStoreUtils.isReadableInStore(product)) && product.isPurchasable();
        return sample;
    }
	
	public static boolean isSDCardEligible(Context context, Product product) {
		boolean result = true;
		// With adopted storage a slightly different set of business logic
		// decides whether a book is SDCard eligible.
		if (LaunchUtils.isAdaptiveStorageSupport(context)) {
			// Don't treat apps or anything that needs to be unzipped as SDCard eligible.
			String launcherType = product.getLauncherType();
			// A null launcher type counts as not zipped, so this branch excludes only apps and the
			// zipped types afs, folio, ofip and bnwws; samples and format codes are not checked
			// here.
			boolean isZipFile = launcherType == null ? false : isZippedContent(launcherType);
			result = product.isApp() || isZipFile ? false : true;
		} else {
			// These format codes, samples and apps are not downloaded to SDCards.
			String formatCode = product.getFormatCode();
			// Matching is exact and case-sensitive; a null format code matches nothing, so the
			// product stays eligible unless it is a sample or an app.
			String[] nonSDCardDrmFormats = {"D8", "DX", "EF", "EG", "EE", "K6", "K7", "K8", "EY", "EK", "KB", "RW", "RZ", "QY", "Q2", "Q4", "Q6", "Q8", "QX", "OY"};
			if (Arrays.asList(nonSDCardDrmFormats).contains(formatCode) || product.isSample() || product.isApp()) {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * AMV content has content types "afs" and "folio".
	 *
	 * @param contentType the digital media object content type
	 * @return {@code true} if the content type is an AMV type; otherwise, {@code false}
	 */
	public static boolean isAMVContent(String contentType){
		return "afs".equals(contentType) || "folio".equals(contentType);
	}
	
	public static boolean isWoodwingContent(String contentType) {
		return "ofip".equals(contentType) || "bnwws".equals(contentType);
	}
	
	public static boolean isZippedContent(String contentType) {
		return isAMVContent(contentType) || isWoodwingContent(contentType);
	}

	public static String getProductMD5info(Context context, Product product) {
		// MD5 Info
		Vector<String> keyMD5vec = ReaderUtils.getBookHashes(context);
		String serverContentMD5 = product.getServerContentMD5(context);
		String fileMD5 = product.getFileMD5(context);
		String licenseMD5 = product.getLicenseMD5(context);
		String keyMD5 = product.getKeyMD5(context);
		String injectionFileMD5 = product.getInjectionFileMD5(context);
		String injectionLicenseMD5 = product.getInjectionLicenseMD5(context);
		String injectionKeyMD5 = product.getInjectionKeyMD5(context);

		// An empty key MD5 is replaced by an explanation. If a license MD5 is present, the text
		// reports how many stored book hashes were tried; otherwise it says there is no license to
		// derive a key from. As a result, the key line never reads NA.
		if (TextUtils.isEmpty(keyMD5)) {
			if (!TextUtils.isEmpty(licenseMD5)) {
				keyMD5 = String.format(context.getString(R.string.feedback_no_key_found), keyMD5vec.size());
			} else {
				keyMD5 = context.getString(R.string.feedback_no_license_file_to_generate_drm_key);
			}
		}

		StringBuilder sb = new StringBuilder();
		// Lines come out in a fixed order: server, file, injection file, license, injection
		// license, key, injection key. Each ends in a newline, and empty values show as NA.
		sb
		.append(context.getString(R.string.feedback_category_problems_data_server_filemd5, TextUtils.isEmpty(serverContentMD5) ? "NA" : serverContentMD5)).append("\n")
		.append(context.getString(R.string.feedback_category_problems_data_filemd5, TextUtils.isEmpty(fileMD5) ? "NA" : fileMD5)).append("\n")
		.append(context.getString(R.string.feedback_category_problems_data_jnjection_filemd5, TextUtils.isEmpty(injectionFileMD5) ? "NA" : injectionFileMD5)).append("\n")
		.append(context.getString(R.string.feedback_category_problems_data_licensemd5, TextUtils.isEmpty(licenseMD5) ? "NA" : licenseMD5)).append("\n")
		.append(context.getString(R.string.feedback_category_problems_data_jnjection_licensemd5, TextUtils.isEmpty(injectionLicenseMD5) ? "NA" : injectionLicenseMD5)).append("\n")
		.append(context.getString(R.string.feedback_category_problems_data_keymd5, keyMD5)).append("\n")
		.append(context.getString(R.string.feedback_category_problems_data_jnjection_keymd5, TextUtils.isEmpty(injectionKeyMD5) ? "NA" : injectionKeyMD5)).append("\n");

		return sb.toString();
	}
	
    public static String getBookDataAsString(Context context, Product product, String itemNotDownloadedAlt){
    	// Stays 0 for sideloaded items, or when the product throws NoSuchElementException for a
    	// missing series number.
    	int seriesNumber = 0;
		try {
	    	if (!product.isSideloaded()) {
	        	seriesNumber = product.getSeriesNumber();
			}
		} catch (NoSuchElementException e) {
			Log.d(TAG, "Can't get Series Number");
		}

    	String seriesName = "NA";
		try {
	        if (!product.isSideloaded() && product.getSeriesTitle() != null) {
	            seriesName = product.getSeriesTitle();
	        }
		} catch (NoSuchElementException e) {
			Log.d(TAG, "Can't get Series Title");
		}

    	int seriesID = 0;
        // Unlike the series number and title, this getter is not guarded against
        // NoSuchElementException.
        if (!product.isSideloaded()) {
        	seriesID = product.getSeriesId();
        }
        
        // Downloaded here means only that a raw local path is set; the file itself is not checked.
        boolean isDownloaded = product.getLocalFilePathRaw() != null;
        long downloadTime = product.getFileDownloadTime(context);
                
        StringBuilder bookInfo = new StringBuilder();
        bookInfo.append("\n\n");
        bookInfo.append(product.getTitle()).append("\n");
        bookInfo.append(context.getString(R.string.by_author_, product.getAuthor())).append("\n");
        bookInfo.append(context.getString(R.string.feedback_category_problems_data_series, seriesName)).append("\n");
        bookInfo.append(context.getString(R.string.feedback_category_problems_data_ean, product.getEan())).append("\n");
        bookInfo.append(context.getString(R.string.feedback_category_problems_data_sid, seriesID, seriesNumber)).append("\n");

        // There are three cases. With no download and no alternative text, the not-downloaded
        // message is added. With a null alternative otherwise, version, checksums and download
        // time are added. Any non-null alternative is appended as is, whether or not the item is
        // downloaded.
        if (!isDownloaded && itemNotDownloadedAlt == null) {
        	bookInfo.append(context.getString(R.string.feedback_item_not_downloaded));
        } else if (itemNotDownloadedAlt == null) {
        	String fileName = !product.isSideloaded() ? IOUtils.getFileName(product.getLocalFilePathRaw()) : null;
        	// Sideloaded items get no file name and show NA for the version.
        	bookInfo.append(context.getString(R.string.feedback_category_problems_data_fileVersion, !product.isSideloaded() ? IOUtils.getFileVersion(fileName) : "NA")).append("\n");
        	bookInfo.append(getProductMD5info(context, product));
        	// A download time of 0 prints NA; otherwise the Date is printed with its default
        	// toString.
        	bookInfo.append(context.getString(R.string.feedback_category_problems_data_download_time, downloadTime != 0 ? new Date(downloadTime) : "NA"));
        } else {
            bookInfo.append(itemNotDownloadedAlt);
        }

        return bookInfo.toString();
    }
}
