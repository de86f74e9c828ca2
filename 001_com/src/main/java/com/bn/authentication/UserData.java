package com.bn.authentication;

  /**
   * Data class hosting the necessary information obtained from the
   * customer authentication process.
   */
  public class UserData implements IUserData {

    private boolean  mIsOK;
    private String   mToken;
    private String   mFirstName;
    private String   mLastName;
    private String   mCustID;
    /**
     * -1 marks "no account". The failure constructor leaves it unchanged, so isValidAccountID() is
     * false for a failed response.
     */
    private long     mAccountID     = -1;
    private String   mEmail;
    private String   mPromotionOrNull;
    private String   mVodDeviceToken;
    private String   mVodUserToken;

    /**
     * Constructor for a successful authentication response.
     * 
     * @param isOK OK status of the response from the server
     * @param token The security token for the customer account
     * @param firstName First name (as known by the account service)
     * @param lastName Last name (as known by the account service)
     * @param custID The customer ID associated with this account
     * @param accountID The ID of the account to which authentication was requested
     * @param email The email address associated with this account
     * @param jsonMap The promotion data associated with this account
     */
    public UserData(boolean  isOK, 
    		            String   token,
                        String   firstName,
                        String   lastName,
                        String   custID,
                        long     accountID,
                        String   email,
                        String   jsonMap,
                        String   fulfillment,
                        String   cloud,
                        String   prefix) {
      mIsOK            = isOK;
      mToken           = token;
      mFirstName       = firstName;
      mLastName        = lastName;
      mCustID          = custID;
      mAccountID       = accountID;
      mEmail           = email;
      // Stored as given and read through getPromotionOrNull(), so callers must expect null.
      mPromotionOrNull = jsonMap;
      // AuthenticationManager passes the video device and user tokens in the last two places.
      mVodDeviceToken  = cloud;
      mVodUserToken    = prefix;
    }


    /**
     * Constructor for a failed authentication response.
     * 
     * @param isOK OK status of the response from the server
     */
    public UserData(boolean isOK) {
      // Only the status is set. All string fields stay null and the account ID stays -1.
      mIsOK = isOK;
    }


    /**
     * Test if the response from the authentication server was good.
     * 
     * @return The OK status of the server response
     */
    public boolean isOK() {
      return mIsOK;
    }


    /**
     * Extract the security token from the authentication response.
     * 
     * @return The security token
     */
    public String getToken() {
      return mToken;
    }


    /**
     * Extract the customer's first name from the authentication response.
     * 
     * @return The customer's first name
     */
    public String getFirstName() {
      return mFirstName;
    }


    /**
     * Extract the customer's last name from the authentication response.
     * 
     * @return The customer's last name
     */
    public String getLastName() {
      return mLastName;
    }


    /**
     * Extract the customer's ID from the authentication response.
     * 
     * @return  The customer's ID
     */
    public String getCustID() {
      return mCustID;
    }


    /**
     * Extract the customer's account ID from the authentication response.
     * 
     * @return The customer's account ID
     */
    public long getAccountID() {
      return mAccountID;
    }

    
    /**
     * Extract the customer's email from the authentication response.
     * 
     * @return The customer's email address
     */
    public String getEmail() {
      return mEmail;
    }


    /**
     * Extract the customer's promotional data from the authentication response.
     * 
     * @return The customer's promotional data
     */
    public String getPromotionOrNull() {
      return mPromotionOrNull;
    }


    public String getVodDeviceToken() {
      return mVodDeviceToken;
    }


    public String getVodUserToken() {
      return mVodUserToken;
    }


    /**
     * Check if the account ID contained in this object is a valid account ID.
     * 
     * @return true if the account ID is not -1
     */
    public boolean isValidAccountID() {
      // This is a check against -1 only. A successful response that carries -1 is still reported
      // as having no valid account.
      return mAccountID != -1;
    }


  }
