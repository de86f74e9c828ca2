/*
 * Turns a locker error response body into a LockerError, accepting JSON input only. DeSerialize
 * checks the MIME type and hands the text to an inner JSON reader, whose getError reads the
 * optional ErrorCode, ErrorMsg and HttpCode fields and fills a new LockerError through its chained
 * setters. Parse failures come back as DeserializationException.
 */
package com.norradex.videocore.locker.Serialization;

import com.norradex.Http.MimeType;
import com.norradex.videocore.internal.Ops;
import com.norradex.videocore.locker.Model.LockerError;

import org.json.JSONException;
import org.json.JSONObject;

public final class LockerErrorSerialization {
	private LockerErrorSerialization() {}
	
	public static LockerError DeSerialize(MimeType serializationType, String serializedData) throws DeserializationException {
		// Any other MIME type is rejected with an unchecked exception before the body is looked
		// at.
		if(serializationType != MimeType.JSON) {
			 throw new IllegalArgumentException("LockerErrorSerialization only supports JSON De-Serialization for now.");			
		}

		 // JsonDeSerializer is a non-static inner class, so an enclosing instance is made through
		 // the private constructor just to create it.
		 return new LockerErrorSerialization().new JsonDeSerializer(serializedData).getError();
	}	

	private class JsonDeSerializer {
		private String valueToParse;
		
		JsonDeSerializer(String value) {
			valueToParse = value;
		}
		
		/**
		 * Returns the De-Serialized LockerErrorInformation 
		 * @throws DeserializationException 
		 */
		public LockerError getError() throws DeserializationException {
		
		// Null or empty input is rejected before parsing, so JSONObject never sees it.
		if(Ops.isNullOrEmpty(valueToParse) )
			throw new DeserializationException("The value to parse is invalid.");
		
		JSONObject rootJsonObject;
		try {
			rootJsonObject = new JSONObject(valueToParse);
		String errorCode = null, errorMsg = null, httpCd = null;
		
		// isNull is true for a missing key as well as an explicit JSON null; the variable then
		// stays null, and fromString maps a null ErrorCode to UnknownError.
		if(!rootJsonObject.isNull("ErrorCode"))
			errorCode = rootJsonObject.getString("ErrorCode");
				
		if(!rootJsonObject.isNull("ErrorMsg"))
			errorMsg = rootJsonObject.getString("ErrorMsg");
				
		if(!rootJsonObject.isNull("HttpCode"))
			httpCd = rootJsonObject.getString("HttpCode");
		
		// Message and HTTP code may be set to null here, replacing LockerError's empty-string
		// default for the message.
		return new LockerError()
				.setErrorCode(LockerError.ErrorCode.fromString(errorCode))
				.setErrorMessage(errorMsg)
				.setHttpErrorCode(httpCd);
		
		} catch (JSONException e) {
			e.printStackTrace();
			throw new DeserializationException(e);
		}
	}
}
}
