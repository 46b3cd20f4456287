package com.calvilor.transaction;

/**
 * One key/value pair of a transaction's URL. The value is kept encrypted with Encrypter unless
 * the pair is made with encrypt set to false (Transaction.addKeyValueNoEncryption).
 */
public class KeyValue {

	String aKey;
	String aValue;

	public KeyValue(String key, String value) {
		this(key, value, true);
	}

	public KeyValue(String key, String value, boolean encrypt) {
		aKey = key;
		aValue = encrypt ? Encrypter.encryptString(value) : value;
	}

	public String getAKey() {
		return aKey;
	}

	public String getAValue() {
		return aValue;
	}
}
