/*
 * Holds four optional network error codes and a flag, where a null code means none was found, so
 * hasErrorCode is true when at least one code is set.
 */
package com.htc.mobiledata.services;

class DataErrorCodes {
	Integer esmErrorCode;
	Integer emmErrorCode;
	Integer ehrpdErrorCode;
	Integer mipErrorCode;
	Boolean extraFlag;
	
	final boolean hasErrorCode() {
		return esmErrorCode != null || emmErrorCode != null || ehrpdErrorCode != null || mipErrorCode != null;
	}
	
	@Override
	public String toString() {
		// Codes are appended in a fixed order with short prefixes, so esm 12 and mip 3 give
		// "Ls12Mp3" and all-null codes give an empty string.
		StringBuilder sbDesc = new StringBuilder();
		if (esmErrorCode != null)
			sbDesc.append("Ls").append(esmErrorCode);
		if (emmErrorCode != null)
			sbDesc.append("Lm").append(emmErrorCode);
		if (ehrpdErrorCode != null)
			sbDesc.append("eH").append(ehrpdErrorCode);
		if (mipErrorCode != null)
			sbDesc.append("Mp").append(mipErrorCode);
		return sbDesc.toString();
	}
}
