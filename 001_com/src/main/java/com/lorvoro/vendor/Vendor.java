/*
 * Looks up the customer-support telephone number, web address and email address from
 * device-management properties, falling back to a built-in default for each when its property is
 * missing. The two append methods gather all three values and add them, after a blank line, to a
 * caller's message through a formatted string resource.
 */
package com.lorvoro.vendor;

import android.content.Context;

import com.lorvoro.app.DeviceManagerInterface;
import com.lorvoro.app.lib.R;

/**
 * Vendor information
 */

public class Vendor {

	/**
	 * Return customer service telephone number
	 */
	public static String getCustomerServiceTelephone(Context context) {
		String cust_number = DeviceManagerInterface.getDMProperty(context, "persist.nook.cust.number");
		// Only a null lookup result falls back to the default; any other value, including an empty
		// one, is returned as is.
		if (cust_number != null) {
			return cust_number;
		} else {
			return "1-800-555-0199"; // default
		}
	}

	/**
	 * Return customer service url
	 */
	public static String getCustomerServiceUrl(Context context) {
		String cust_url = DeviceManagerInterface.getDMProperty(context, "persist.nook.cust.url");
		if (cust_url != null) {
			return cust_url;
		} else {
			return "http://www.vendor-support.example/support";  // default
		}
	}

	/**
	 * Return customer service email address
	 */
	public static String getCustomerServiceEmail(Context context) {
		String cust_email = DeviceManagerInterface.getDMProperty(context, "persist.nook.cust.email");
		if (cust_email != null) {
			return cust_email;
		} else {
			return "customerservice@vendor-support.example";  // default
		}
	}

	/**
	 * Append customer service info string
	 */
	public static String appendCustomerSupportStringUT(Context context,
			String originalString) {
		// The format arguments go in URL, telephone, email order, which must match the placeholder
		// order in the string resource.
		return originalString
				+ "\n\n"
				+ context.getString(R.string.contact_customer_support__vendor_csu_cst_cse,
						Vendor.getCustomerServiceUrl(context),
						Vendor.getCustomerServiceTelephone(context),
						Vendor.getCustomerServiceEmail(context));
	}

	/**
	 * Append customer service info string
	 */
	public static String appendCustomerSupportStringUT(Context context,
			int stringId) {
		// Resolves the resource id to text first, then delegates to the String overload.
		return Vendor.appendCustomerSupportStringUT(context, context.getString(stringId));
	}
}
