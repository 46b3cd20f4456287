/*
 * Wraps a single text result taken from server XML. parseXML extracts the text between the message
 * tags, and the predicates classify it by case-insensitive comparison: OK, an integer, or one of
 * the known not-found messages. isError answers true whatever the text is.
 */
package com.calvilor.domain;

public class ErrorMessage extends DomainObject {

	public static final String NO_PHONE_NUMBER = "No Phone Number";
	public static final String NO_SECURITY_ZONE = "Security Zone not found";
    public static final String USER_NOT_FOUND = "user with phone number";

	static final String startMessageXML = "<message>";
	static final String endMessageXML = "</message>";

	/**
	 * Starts empty, so every predicate returns false on a fresh object until parseXML or a setter
	 * changes it.
	 */
	String errorMessage = new String("");

	public ErrorMessage() {
	}
	public ErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	/**
	 * Example: for <message>OK</message>, start is 0 + 9 = 9 and end is 11, giving OK. A missing
	 * end tag makes endOffset -1, and substring throws.
	 */
	public DomainObject parseXML(String xmlData) {
		xmlData = replaceTokens(xmlData);
		int startOffset = xmlData.indexOf(startMessageXML);
		startOffset = startOffset + startMessageXML.length();
		int endOffset = xmlData.indexOf(endMessageXML);

		errorMessage = xmlData.substring(startOffset, endOffset);

		return this;
	}
	public boolean isOK() {
		if (errorMessage != null) {
			if (errorMessage.equalsIgnoreCase("OK")) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	/**
	 * "42" gives true; "4.2", null and values beyond the int range give false, because parseInt
	 * throws on them.
	 */
	public boolean isNumber() {
		if (errorMessage != null) {
			try {
				Integer.parseInt(errorMessage);
				return true;
			} catch(Exception e) {
				return false;
			}
		} else {
			return false;
		}
	}
	/**
	 * A null or non-numeric message yields 0, which looks the same as a real 0, so call isNumber
	 * first.
	 */
	public int getNumberValue() {
		int value = 0;
		try {
			value = Integer.parseInt(errorMessage);
		} catch(java.lang.NumberFormatException e) {
			//need to log this error
		}

		return value;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public boolean isError() {
		return true;
	}

    public boolean isUserNotFound() {
        boolean isUserNF = false;
        if (errorMessage != null) {
            // Lowercasing the message before a prefix match against an all-lowercase constant
            // makes the check case-insensitive, e.g. "User with phone number X not found" matches.
            if (errorMessage.toLowerCase().startsWith(USER_NOT_FOUND)) {
                isUserNF = true;
            }
        }

        return isUserNF;
    }
	public boolean isPhoneNumberForICCIDNotFound() {
		boolean isPhoneNumberNotFound = false;
		if (errorMessage != null) {
			if (errorMessage.equalsIgnoreCase(NO_PHONE_NUMBER)) {
				isPhoneNumberNotFound = true;
			}
		}
		
		return isPhoneNumberNotFound;
	}
	
	public boolean isSecurityZoneNotFound() {
		boolean isSecurityZoneNotFound = false;
		if (errorMessage != null) {
			if (errorMessage.equalsIgnoreCase(NO_SECURITY_ZONE)) {
				isSecurityZoneNotFound = true;
			}
		}
		
		return isSecurityZoneNotFound;
	}

}
