/*
 * Carries an ADE error code as the exception message; the static checks match exact codes, so null
 * or any other code gives false.
 */
package com.lorvoro.util;

public class ADEException extends Exception {

    public ADEException(String errorCode) {
        super(errorCode);
    }

    public static boolean isNoMatchingAccount(String errorCode) {
        return "E_LIC_ALREADY_FULFILLED_BY_ANOTHER_USER".equals(errorCode);
    }

    public static boolean isAccountNotReady(String errorCode) {
        return "E_ACT_NOT_READY".equals(errorCode);
    }
}
