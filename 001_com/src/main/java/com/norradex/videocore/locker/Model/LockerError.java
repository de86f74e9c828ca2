package com.norradex.videocore.locker.Model;

import com.norradex.videocore.internal.Ops;

/**
 *  Represents the error returned by the Locker 
 */
public final class LockerError {
	
	/**
	 * Kept as the text the locker sent, not parsed as a number. It is null when HttpCode is absent
	 * from the response.
	 */
	private String httpErrorCode;
	
	/**
	 *  Getter for the HttpErrorCode (Http Status Code as reasoned by the server). 
	 */
	public String getHttpErrorCode() {
		return httpErrorCode;
	}
	
	/**
	 *  Setter for the HttpErrorCode
	 *  @return A reference to the current LockerError object.
	 */
	public LockerError setHttpErrorCode(String httpErrorCode) {
		this.httpErrorCode = httpErrorCode;
		return this;
	}
	
	/**
	 * Defaults to None, which processResponseForCommonErrors treats as no error.
	 */
	private ErrorCode errorCode = ErrorCode.None;
	
	/**
	 *  Getter for the ErrorCode
	 *  @return Enumeration of the error defined in the Locker response. 
	 */
	public ErrorCode getErrorCode() {
		return errorCode;
	}
	
	/**
	 *  Setter for the ErrorCode
	 *  @return A reference to the current LockerError object.
	 */
	public LockerError setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
		return this;
	}
	
	/**
	 * Starts empty, but the setter accepts null, which deserialization passes when ErrorMsg is
	 * absent.
	 */
	private String errorMessage = "";
	/**
	 *  Getter for the ErrorMessage
	 *  @return Error message in the locker.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}


	/**
	 *  Setter for the ErrorMessage
	 *  @return A reference to the current LockerError object.
	 */
	public LockerError setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
		return this;
	}
	
	public enum ErrorCode {
        None("None"),
		ApiKeyInvalid("ApiKeyInvalid"),
		BasicAuthFailure("BasicAuthFailure"),
		ConcurrentPlaybackLimitReached("ConcurrentPlaybackLimitReached"),
		DeviceNotRegistered("DeviceNotRegistered"),
		InvalidAuthHeader("InvalidAuthHeader"),
		InvalidApplicationName("InvalidApplicationName"),
		NotFound("NotFound"),
		PlaybackItemNotFound("PlaybackItemNotFound"),
		PlaybackUrlRequestError("PlaybackUrlRequestError"),
		PlaybackRequiresLogin("PlaybackRequiresLogin"),
		TitleIDNotSpecified("TitleIDNotSpecified"),
		UnrecognizedTitle("UnrecognizedTitle"),
		UserDisabled("UserDisabled"),
		UnauthorizedToPlaybackContent("UnauthorizedToPlaybackContent"),
        UnknownError("UnknownError"),
		PlaybackRightNotFound("PlaybackRightNotFound"),
        UnauthorizedOverMaxDownloads("UnauthorizedOverMaxDownloads");

        private String value;

		ErrorCode(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
		
		/**
		 * Matches the wire value without regard to case. Null, empty or unmatched text gives
		 * UnknownError, never None.
		 */
		public static ErrorCode fromString(String text){
			if(!Ops.isNullOrEmpty(text)) {
				for(ErrorCode curr : values()){
					if(text.equalsIgnoreCase(curr.value)) {
						return curr;
					}
				}
			}
			return ErrorCode.UnknownError;
		}
	}
}
