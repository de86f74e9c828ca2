/*
 * Wraps a ClassifiableError with a Source tag that marks which workflow step failed.
 * Classification is passed straight through to the wrapped error. The user-visible code is the
 * source's letter code, a hyphen, then the wrapped error's own user code. For example, source B
 * wrapping new OrdinaryError("X7") gives "B-X7".
 */
package com.lorvoro.app.oobe;

import com.lorvoro.cloudcall.ClassifiableError;

public class OobeWorkflowError extends ClassifiableError {

  private ClassifiableError ce;
  private Source source;

  public OobeWorkflowError(Source source) {
    // An OrdinaryError built with no arguments classifies as UNRECOVERABLE and has an empty user
    // code, so source C gives "C-".
    this(source, new OrdinaryError());
  }

  public OobeWorkflowError(Source source, ClassifiableError ce) {
    this.source = source;
    this.ce = ce;
  }

  @Override
  public Classification classify() {
    // The source plays no part in classification; only the wrapped error decides.
    return ce.classify();
  }

  @Override
  public String getUserCode() {
    // Both fields are dereferenced here, so a null source or null wrapped error throws a
    // NullPointerException.
    return source.userAlphaCode + "-" + ce.getUserCode();
  }

  /**
   * Every listed code is distinct, so the prefix alone identifies the source.
   */
  public static enum Source {
    DEVICE_REGISTRATION__LOCAL_STATUS_NOT_OK("A"),
    DEVICE_REGISTRATION__REMOTE_PROBLEM("B"),
    USER_REGISTRATION__LOCAL_STATUS_NOT_OK("C"),
    USER_REGISTRATION__LOGIN_REMOTE_PROBLEM("D"),
    USER_REGISTRATION__ACCOUNT_CREATE_REMOTE_PROBLEM("E"),
    UNUSED43("F"),
    UNUSED00("G"),
    UNUSED01("H"),
    UNUSED02("I"),
    UNUSED03("J"),
    UNUSED04("K"),
    UNUSED05("L"),
    UNUSED44("M"),
    UNUSED06("N"),
    UNUSED07("O"),
    UNUSED08("P"),
    UNUSED09("Q"),
    UNUSED10("R"),
    UNUSED11("S"),
    UNUSED12("T"),
    UNUSED13("U"),
    UNUSED14("V"),
    UNUSED15("W"),
    UNUSED16("X"),
    UNUSED17("Y"),
    UNUSED18("Z"),
    UNUSED19("AA"),
    UNUSED20("AB"),
    UNUSED21("AC"),
    UNUSED22("AD"),
    UNUSED23("AE"),
    UNUSED24("AF"),
    DEVICE_ACCOUNT_DELETION_FAILURE("AG"),
    UNUSED25("AH"),
    UNUSED26("AI"),
    UNUSED27("AJ"),
    UNUSED28("AK"),
    PROFILES_ACTIVITY_DOES_NOT_EXIST("AL"),
    RETRIEVE_SECURITY_QUESTIONS__NO_LOCAL_SERVICE("AM"),
    RETRIEVE_SECURITY_QUESTIONS__CRE("AN"),
    RETRIEVE_SECURITY_QUESTIONS__NULL_LIST("AO"),
    RETRIEVE_SECURITY_QUESTIONS__EMPTY_LIST("AP"),
    USER_REGISTRATION_SECONDARY__DATABASE_NOT_READY("AQ"),
    USER_REGISTRATION_SECONDARY__PRIMARY_USER_NOT_REGISTERED("AR"),
    PROFILE_CREATION_A("PA"),
    PROFILE_CREATION_B("PB"),
    PROFILE_CREATION_C("PC"),
    RETRIEVE_PASSWORD_RESTRICTIONS__NO_LOCAL_SERVICE("AS");

    /**
     * Read directly by the enclosing class in getUserCode, which Java allows for nested types.
     */
    private String userAlphaCode;

    private Source(String userAlphaCode) {
      this.userAlphaCode = userAlphaCode;
    }
  }

}
