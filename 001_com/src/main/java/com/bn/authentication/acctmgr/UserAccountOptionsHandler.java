/*
 * Reads user-account options from a Bundle using fixed key names. AccountManager uses it to choose
 * between its create and register operations and to pull their arguments.
 */
package com.bn.authentication.acctmgr;

import android.os.Bundle;

class UserAccountOptionsHandler {
	
	/**
	 * Checks only that the keys exist, not that their values are non-null or non-empty.
	 */
	public static boolean hasCredentials(final Bundle loginOptions) {
		return loginOptions!= null && 
				loginOptions.containsKey(getEmailOptionKey()) && 
				loginOptions.containsKey(getPasswodOptionKey());
	}	
	
	public static boolean hasSecurityQuestions(final Bundle loginOptions) {
		return loginOptions!= null && 
				loginOptions.containsKey(getSecurityQuestionIdOptionKey()) && 
				loginOptions.containsKey(getSecurityAnswerOptionKey());
	}	
	
	/**
	 * These extractors need a non-null Bundle, because a null one throws NullPointerException;
	 * AccountManager checks hasCredentials before calling them.
	 */
	public final static String extractFirstName(final Bundle options) {
		return options.getString(getFirstNameOptionKey());
	}
	public final static String extractLastName(final Bundle options) {
		return options.getString(getLastNameOptionKey());		
	}	
	public final static String extractEmail(final Bundle options) {
		return options.getString(getEmailOptionKey());
	}	
	public final static String extractPassword(final Bundle options) {
		return options.getString(getPasswodOptionKey());
	}	
	public final static int extractSecurityQuestionId(final Bundle options) {
		// Bundle.getInt returns 0 when the key is missing.
		return options.getInt(getSecurityQuestionIdOptionKey());		
	}
	public final static String extractSecurityAnswer(final Bundle options) {
		return options.getString(getSecurityAnswerOptionKey());
	}	
	
	/*
	 * Options to add user accounts
	 */
	private final static String getFirstNameOptionKey() {
		return "firstname";
	}
	private final static String getLastNameOptionKey() {
		return "lastname";
	}
	private final static String getEmailOptionKey() {
		// The email is read from the authAccount key, which is also the key hasCredentials checks.
		return "authAccount";
	}
	private final static String getPasswodOptionKey() {
		return "password";
	}
	private final static String getSecurityQuestionIdOptionKey() {
		return "securityquestionid";
	}	
	private final static String getSecurityAnswerOptionKey() {
		return "securityanswer";		
	}
}
