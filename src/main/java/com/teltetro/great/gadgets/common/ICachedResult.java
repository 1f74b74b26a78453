/*
 * Bean-style accessors for a stored result record: an integer id, creation timestamp, version
 * number, string key and raw byte value.
 */
package com.teltetro.great.gadgets.common;

import java.sql.Timestamp;

public interface ICachedResult {
	Integer getResultId();
	void setResultId(Integer id);

	Timestamp getCreationDate();
	void setCreationDate(Timestamp creationDate);

	int getResultVersion();
	void setResultVersion(int resultVersion);

	String getResultKey();
	void setResultKey(String resultKey);

	byte[] getResultValue();
	void setResultValue(byte[] resultValue);
}
