/*
 * Static helpers for the credit card form: expiration checks against the current month, picker
 * strings for years and months, label and code lists drawn from the master data response,
 * selection of the default stored card, and per-field validators. The label and code getters for
 * card types and for countries walk the same list in the same order, so a position in one list
 * matches the same position in the other; getTypeLabelOrNull depends on that. Each getErrorOrNull
 * validator returns a localized error string for a bad field and null for an acceptable one.
 */
package com.lorvoro.app.oobe;

import android.app.Activity;
import android.text.TextUtils;

import com.bn.gpb.account.GpbPurchase;
import com.lorvoro.app.lib.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CreditCardUtils {

    /**
     * Calendar.MONTH counts from 0, so 1 is added to compare with a 1-based month. A card stays
     * valid through its whole expiration month: with today in month 5 of year Y, an expiration of
     * 5/Y is not expired, 4/Y is expired, and any month of Y+1 is not.
     */
    public static boolean isExpirationDateExpiredToday(int expiredYear, int expiredMonth) {
        Calendar today = Calendar.getInstance();
        int todayYear = today.get(Calendar.YEAR);
        int todayMonth = today.get(Calendar.MONTH) + 1;
        return (todayYear > expiredYear || ((todayYear == expiredYear) &&
                (todayMonth > expiredMonth)));
    }

    public static boolean isPaymentTypeExpired(GpbPurchase.PaymentTypeV1 creditCard) {
        return isExpirationDateExpiredToday(creditCard.getExpiredYear(),
                creditCard.getExpiredMonth());
    }

    /**
     * Returns 11 entries, the current year through ten years later: Y, Y+1, ... Y+10.
     */
    public static String[] createExpirationYearViewStrings() {
        int numberOfViewStrings = 11;
        String[] singleViewStrings = new String[numberOfViewStrings];
        Calendar today = Calendar.getInstance();
        int todayYear = today.get(Calendar.YEAR);
        for (int i = 0; i < numberOfViewStrings; i++) {
            singleViewStrings[i] = Integer.toString(todayYear + i);
        }
        return singleViewStrings;
    }

    public static ArrayList<String> getTypeLabels(GpbPurchase.CCMasterDataResponseV1 ccMasterData) {
        List<GpbPurchase.CCTypeV1> ccList = ccMasterData.getCcTypesList();
        ArrayList<String> typeLabels = new ArrayList<>(ccList.size());
        for (GpbPurchase.CCTypeV1 ccType : ccList) {
            typeLabels.add(ccType.getCcName());
        }
        return typeLabels;
    }

    public static ArrayList<String> getTypeCodes(GpbPurchase.CCMasterDataResponseV1 ccMasterData) {
        List<GpbPurchase.CCTypeV1> ccList = ccMasterData.getCcTypesList();
        ArrayList<String> typeCodes = new ArrayList<>(ccList.size());
        for (GpbPurchase.CCTypeV1 ccType : ccList) {
            typeCodes.add(ccType.getCcType());
        }
        return typeCodes;
    }

    /**
     * Maps a code to its label through its position in the parallel lists; with duplicate codes
     * the first match wins, and an unknown code gives null.
     */
    public static String getTypeLabelOrNull(GpbPurchase.CCMasterDataResponseV1 ccMasterData, String typeCode) {
        int index = getTypeCodes(ccMasterData).indexOf(typeCode);
        if (index < 0) {
            return null;
        }
        return getTypeLabels(ccMasterData).get(index);
    }

    public static ArrayList<String> getCountryLabels(GpbPurchase.CCMasterDataResponseV1 ccMasterData) {
        List<GpbPurchase.CountryTypeV1> countryCodeList = ccMasterData.getCountriesList();
        ArrayList<String> countryLabels = new ArrayList<>(countryCodeList.size());
        for (GpbPurchase.CountryTypeV1 country : countryCodeList) {
            countryLabels.add(country.getCountryName());
        }
        return countryLabels;
    }

    public static ArrayList<String> getCountryCodes(GpbPurchase.CCMasterDataResponseV1 ccMasterData) {
        List<GpbPurchase.CountryTypeV1> countryCodeList = ccMasterData.getCountriesList();
        ArrayList<String> countryCodes = new ArrayList<>(countryCodeList.size());
        for (GpbPurchase.CountryTypeV1 country : countryCodeList) {
            countryCodes.add(country.getCountryCode());
        }
        return countryCodes;
    }

    /**
     * Keeps the states whose country code equals the given one, in response order. A null
     * countryCode throws NullPointerException, and a country with no states yields an empty list.
     */
    public static List<String> getStateOrProvinceLabelsForCountry(GpbPurchase.CCMasterDataResponseV1 ccMasterData,
                                                                  String countryCode) {
        final List<String> stateOrProvinceNameList = new ArrayList<>();
        int stateTypeCount = ccMasterData.getStatesCount();
        for (int i = 0; i < stateTypeCount; i++) {
            final GpbPurchase.StateTypeV1 stateType = ccMasterData.getStates(i);
            final String currentCountryCode = stateType.getCountryCode();
            if (countryCode.equals(currentCountryCode)) {
                stateOrProvinceNameList.add(stateType.getStateName());
            }
        }
        return stateOrProvinceNameList;
    }

    /**
     * Uses the same filter as the labels method, so its codes line up position by position with
     * those labels.
     */
    public static List<String> getStateOrProvinceCodesForCountry(GpbPurchase.CCMasterDataResponseV1 ccMasterData,
                                                                 String countryCode) {
        final List<String> stateOrProvinceCodeList = new ArrayList<>();
        int stateTypeCount = ccMasterData.getStatesCount();
        for (int i = 0; i < stateTypeCount; i++) {
            final GpbPurchase.StateTypeV1 stateType = ccMasterData.getStates(i);
            final String currentCountryCode = stateType.getCountryCode();
            if (countryCode.equals(currentCountryCode)) {
                stateOrProvinceCodeList.add(stateType.getStateCode());
            }
        }
        return stateOrProvinceCodeList;
    }

    /**
     * Picks the first payment type whose default flag is 1; null when none is flagged or the list
     * is empty.
     */
    public static GpbPurchase.PaymentTypeV1 selectDefaultCreditCardOrNull(GpbPurchase.PaymentMethodsResponseV1 paymentMethods) {
        GpbPurchase.PaymentTypeV1 defaultCreditCard = null;
        for (GpbPurchase.PaymentTypeV1 creditCard : paymentMethods.getPaymentTypeList()) {
            if (creditCard.getDefault() == 1) {
                defaultCreditCard = creditCard;
                break;
            }
        }
        return defaultCreditCard;
    }

    /**
     * DateFormatSymbols.getMonths returns 13 entries for the Gregorian calendar, the last one
     * empty, and the isEmpty check drops it. Each kept name is prefixed with its 1-based number
     * from OobeUtils.getTwoDigitZeroExtendedInteger and " - "; index 0 gets number 1, followed by
     * the month name in the default locale.
     */
    public static List<String> getMonthNames() {
        final String[] monthStrings = new DateFormatSymbols().getMonths();
        final List<String> monthViewStrings = new ArrayList<>();
        for (int i = 0; i < monthStrings.length; i++) {
            final String month = monthStrings[i];
            if (!TextUtils.isEmpty(month)) {
                monthViewStrings.add(OobeUtils.getTwoDigitZeroExtendedInteger(i + 1) + " - " + month);
            }
        }
        return monthViewStrings;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so both produce the error, while a
     * whitespace-only name passes.
     */
    public static String getErrorOrNullFirstName(Activity context, String firstName) {
        if (TextUtils.isEmpty(firstName)) {
            return context.getString(R.string.field_error_cc_first_name);
        }

        return null;
    }

    public static String getErrorOrNullLastName(Activity context, String lastName) {
        if (TextUtils.isEmpty(lastName)) {
            return context.getString(R.string.field_error_cc_last_name);
        }

        return null;
    }

    /**
     * Checks only that the number is present, not its length or its digits.
     */
    public static String getErrorOrNullCreditCardNumberLength(Activity context, String cardNumber) {
        if (TextUtils.isEmpty(cardNumber)) {
            return context.getString(R.string.field_error_cc_number);
        }

        return null;
    }

    /**
     * The argument order differs: month then year here, but year then month in
     * isExpirationDateExpiredToday.
     */
    public static String getErrorOrNullDateAlreadyExpired(Activity context, int expiredMonth, int expiredYear) {
        if (CreditCardUtils.isExpirationDateExpiredToday(expiredYear, expiredMonth)) {
            return context.getString(R.string.field_error_cc_expiration_date);
        }

        return null;
    }

    public static String getErrorOrNullAddress1Length(Activity context, String billingAddress1) {
        if (TextUtils.isEmpty(billingAddress1)) {
            return context.getString(R.string.field_error_ccba_address1);
        }

        return null;
    }

    public static String getErrorOrNullCityLength(Activity context, String billingCityLabel) {
        if (TextUtils.isEmpty(billingCityLabel)) {
            return context.getString(R.string.field_error_ccba_city);
        }

        return null;
    }

    /**
     * Like the other text validators, any non-empty value passes.
     */
    public static String getErrorOrNullZipCodeLength(Activity context, String billingPostalCode) {
        if (TextUtils.isEmpty(billingPostalCode)) {
            return context.getString(R.string.field_error_ccba_zip);
        }

        return null;
    }

}
