/*
 * Adapts a plain Cursor as a SmartCursor for product rows: the constructors pass the cursor, or
 * another product cursor plus a position, to SmartCursor, and getColumnValues supplies the Column
 * enum as this subclass's column list. Column only declares constant names; the meaning of each
 * constant as a product field rests with the code that reads the rows.
 */
package com.bn.nook.model.product;

import android.database.Cursor;

import com.bn.nook.model.SmartCursor;

public class SmartProductCursor extends SmartCursor {

	/**
	 * The cursor and COLUMN_NAMES go to SmartCursor unchanged; this class neither reads nor checks
	 * them.
	 */
	public SmartProductCursor(Cursor cursor, String[] COLUMN_NAMES) {
		super(cursor, COLUMN_NAMES);
	}
	
	/**
	 * Takes an existing product cursor and a position, and hands both to the matching SmartCursor
	 * constructor.
	 */
	public SmartProductCursor(SmartProductCursor cursor, int position) {
        super(cursor, position);
    }

	/**
	 * Column.values() returns a fresh array in declaration order each call, so inserting, removing
	 * or reordering constants changes both that order and each constant's ordinal.
	 */
	@Override
	protected Enum[] getColumnValues() {
		return Column.values();
	}

    /**
     * A list of the columns for the cursor and the order in which they occur. 
     */
	public enum Column {
		_id,
		_data,
		authors,
		ean,
		publisher,
		date_published,
		date_last_accessed,
		valid,
		product_type,
		rating,
		user_rating,
		thumb_image,
		cover_image,
		storage_location,
		category,
		page_count,
		launcher_type,
		mainAuthorFirstName,
		mainAuthorMiddleName,
		mainAuthorLastName,
		product_code,
		format_code,
		subscription_ean,
		isSubscription,
		isSample,
		purchase_status,
		locker_delivery_id,
		locker_status,
		short_synopsis,
		lendable,
		lending_state,
		lendee,
		lender,
		lend_message,
		lend_id,
		lend_offer_expires,
		lend_starts,
		lend_ends,
		isNew,
		rating_count,
		local_thumb_image,
		local_cover_image,
		isDownloadable,
		productEAN,
		isComingSoon,
		DeliveryFrequency,
		seriesTitle,
		seriesId,
		seriesNumber,
		soldBy,
		trialExpirationDate,
		packageName,
		className,
		productSubTypeCode,
		version,
		versionCode,
		supportedDeviceVersion,
		requiresConnectivity,
		supportPhone,
		supportEmail,
		supportUrl,
		subscriptionTitle,
		date_current_issue,
		installedVersionCode,
		installedVersionString,
		appVersionCode,
		lenderPartyType,
		downloadRestrictionCause,
		analytics,
		
		/**
		 * Many names below differ from earlier ones only by case or underscores (seriestitle and
		 * seriesTitle, soldby and soldBy); Java enum names are case-sensitive, so each pair is two
		 * distinct constants.
		 */
		sampleean,
		issueean,
		currentissuedate,
		deliveryfrequency,
		deliveryfrequencystring,
		title,
		seriestitle,
		soldby,
		author,
		listprice,
		onlineprice,
		issueprice,
		subscription_price,
		available,
		producttype,
		productcode,
		formatcode,
		publishdate,
		pagecount,
		isfree,
		isrecent,
		iscoming,
		isbrowsable,
		islendable,
		salesrank,
		ratings,
		avgrating,
		shortsynopsis,
		editorial_reviews,
		customer_reviews,
		timestamp,
		imgthumburl,
		imgcoverurl,
		
		browseable_minutes,
		
		file_size,
		age_range,
		long_synopsis,
		reference_count,
		is_compatible,
		pottermore_url,
		subauthdisc_type,
		subauthdisc_value,
		
		library_item_id,
		shelf_name,
		stackItemCount,
		stackType,
		stackSelector,
		child_id,
		
		extra_supported_versions,
		extra_support_email,
		extra_support_phone,
		extra_support_url,
		extra_version_code,
		extra_version_name,
		extra_requires_connectivity,
		extra_version_date,
		extra_screenshot_urls,

		date_modified,
		_size,
		expiration_date,
		result_count,
		sync_with_cloud,
		extra,
		time_updated,
		mappings__id,
		
		name,
		total_library_items,
		
		shelf_id,
		shelf_item_date_modified,
		shelf_date_modified,
		
		cloud_list_hash_id,
		content_url,
		currency_code,
		profileId,
		sideload_path,
		
		last_accessed_date,
		banished,
		ejected,
		match,
		
		suggest_intent_extra_data,
		suggest_icon_1,
		suggest_intent_data,
		suggest_text_1,
		suggest_text_2,
		suggest_shortcut_id,
		
		mime_type,
		date_added,
		isMature,
		language,
		purchase_option,
		
		isSeason,
		numberOfEpisodes,
		seasonTitle,
		seasonSeqNo,
		seasonEAN,
		fulfillmentEAN,
		duration,
		isUV,
		audio_capability,
		videorating,
		ratingType,
		playback_option,
		trailerID,
		closed_caption,
		contributors,
		/**
		 * series_id is a separate constant from seriesId above.
		 */
		series_id,
		video_info,
		resolution,
		licensor,
		
		ageRangeMin,
		ageRangeMax,
		isHidden,
		isCCAvailable,
		titleID,
		effectiveDate,
		purchaseExpDate,
		calculatedExpDate,
		firstPlayTime,
		rightType,
		isEntitled,
		row_id,
		episodeSeqNO,
		assetID,
		mediaTypes,
		computedFileSize,
		subStackEan,
		stackTitle,
		time_added,
		/**
		 * fulfilment_ean, with one l, is a separate constant from fulfillmentEAN.
		 */
		fulfilment_ean,
		isHideOnHome,
		
		count,
		shelf_sync_status,
		pagenumber,
		markasread,
		/**
		 * Java allows the trailing comma after the last constant, so a new one can be appended
		 * with no other edit.
		 */
		isInShelf,
		
	}
	
}
