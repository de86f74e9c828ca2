/*
 * Validation helpers for the login and account-creation forms. Each getErrorOrNull method returns
 * a localized message from the Activity's resources when a field is invalid, and null when it
 * passes. Email checks use Android's Patterns.EMAIL_ADDRESS. Password format checks read the regex
 * from the OobeApplication singleton, so its password restrictions must be set before validation
 * runs.
 */
package com.lorvoro.app.oobe;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Patterns;

import com.lorvoro.app.lib.R;

/**
 * Shared utility code between device-reg and user-reg.
 */
public class RegistrationUtils {

  /*
      Get the error message corresponding to an error, or null if no error.
   */
  public static String getErrorOrNullLoginEmail(Activity activity, String email) {
    // Shares isErrorOrNullEmail with account creation, so login and creation apply the same email
    // rules.
    if (isErrorOrNullEmail(email)) {
      return activity.getString(R.string.field_error_login_email);
    }
    return null;
  }

  public static String getErrorOrNullLoginPassword(Activity activity, String password) {
    // Only emptiness is checked here; any non-empty password passes, with no format rules.
    if (TextUtils.isEmpty(password)) {
      return activity.getString(R.string.field_error_login_password);
    }
    return null;
  }

  public static String getErrorOrNullFirstName(Activity activity, String firstName) {
    if (TextUtils.isEmpty(firstName)) {
      return activity.getString(R.string.field_error_create_first_name);
    }
    return null;
  }

  public static String getErrorOrNullLastName(Activity activity, String lastName) {
    if (TextUtils.isEmpty(lastName)) {
      return activity.getString(R.string.field_error_create_last_name);
    }
    return null;
  }

  public static boolean isErrorOrNullEmail(String email) {
    // TextUtils.isEmpty is true for both null and "", so a null email never reaches the matcher.
    // The matcher must cover the whole string.
    if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
      return true;
    }
    return false;
  }

  public static String getErrorOrNullEmailAndPassword(Activity activity, String email,
      String password) {
    // The password is checked only when the email fails. A bad password then gives the combined
    // message, and an acceptable one gives the email-only message. A valid email returns null
    // without looking at the password.
    if (isErrorOrNullEmail(email)) {
      String emailMsg = activity.getString(R.string.field_error_create_username);
      // The emptiness test comes first because validatePasswordFormat calls password.matches,
      // which would throw on null.
      if (TextUtils.isEmpty(password) || !validatePasswordFormat(password)) {
        return activity.getString(R.string.field_error_create_username_password)
              + ' ' + activity.getString(R.string.field_error_create_password_format);
      }
      return emailMsg;
    }
    return null;
  }

  /**
   * Returns boolean value (yes/no) if the passed password is in proper format.
   * The password must match the restriction regex and contain at least one
   * upper case letter and one digit 0-9.
   */
  public static boolean validatePasswordFormat(String password) {
    OobeApplication instance = OobeApplication.getInstance();
    // String.matches must match the whole password, so the regex must describe the full string.
    // For example, "abc1" can pass the regex but fails the uppercase test because it equals its
    // lowercase form, while "Abc1" passes both remaining tests.
    boolean isProperLength = password.matches(instance.getPasswordRestrictions().mRegex);
    if (!isProperLength) {
      return false;
    }
    // check contains a digit
    final boolean DIGIT = password.matches(".*\\d.*");
    // check for uppercase characters in password
    boolean UPPER = !password.equals(password.toLowerCase());
    // Any character changed by toLowerCase counts as uppercase, including non-ASCII letters. The
    // lowering follows the default locale.
    return DIGIT && UPPER;
  }

  public static String getErrorOrNullPasswordAndPasswordConfirm(Activity activity, 
      String password, String passwordConfirm) {
    // The null or empty check guards validatePasswordFormat. Format errors take priority over a
    // confirmation mismatch.
    if (TextUtils.isEmpty(password) || !validatePasswordFormat(password)) {
      return activity.getString(R.string.field_error_create_password_format);
    }
    // A null passwordConfirm never equals a valid password, so it yields the mismatch message.
    if (!password.equals(passwordConfirm)) {
      return activity.getString(R.string.field_error_create_password_confirm);
    }
    return null;
  }

  public static String getErrorOrNullSecurityQuestionId(Activity activity, int chosenQuestionId) {
    // -1 marks that no question was chosen; any other value, including other negatives, passes.
    if (chosenQuestionId == -1) {
      return activity.getString(R.string.field_error_create_security_question);
    }
    return null;
  }

  public static String getErrorOrNullSecurityAnswerLength(Activity activity, 
      String securityAnswer) {
    // Null or empty fails; whitespace-only answers pass, because TextUtils.isEmpty does not trim.
    if (TextUtils.isEmpty(securityAnswer)) {
      return activity.getString(R.string.field_error_create_security_answer);
    }
    return null;  
  }
}
