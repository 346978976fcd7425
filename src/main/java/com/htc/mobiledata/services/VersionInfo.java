/*
 * Parses a version string of the form prefix-major.minor.patch and compares versions field by
 * field. The constructor splits off the numeric prefix and keeps the text after the first dash as
 * the suffix, which parseVersionParts breaks into numbers. compareTo then checks major, minor and
 * patch in order. Parts that fail to parse are left null rather than rejected, and only surface as
 * errors when compared.
 */
package com.htc.mobiledata.services;

import android.text.TextUtils;

class VersionInfo {
  private String suffix;
  Integer major;
  private Integer minor;
  Integer patch;
  private Integer majorPrefix;
  /**
   * For "3-1.2@45" the prefix becomes 3 and the suffix "1.2@45". Text after a second dash is
   * dropped, and an empty or null source leaves every field null.
   */
  VersionInfo(String source) {
    String parts[] = null;
    if (!TextUtils.isEmpty(source)) {
      try {
    	parts = source.split("-");
      } catch (Throwable regularExpression) {
      }
      if (parts != null) {
	if (parts.length > 0) {
	  try {
	    majorPrefix = Integer.valueOf(parts[0]);
	  } catch (Throwable eBadMajorPrefix) {
	  }
	}
	if (parts.length > 1) {
	  suffix = parts[1];
	  parseVersionParts(suffix);
	}
      }
    }
  }
  VersionInfo(int majorVersion, String fullSuffix) {
    majorPrefix = Integer.valueOf(majorVersion);
    suffix = fullSuffix;
    parseVersionParts(suffix);
  }
  private void parseVersionParts(String versionParts) {
    String parts[] = null;
    if (!TextUtils.isEmpty(versionParts)) {
      try {
	// Dots and '@' both separate fields, so "1.2@45" yields major 1, minor 2 and patch 45. A
	// non-numeric part stays null without affecting the others.
	parts = versionParts.split("[.@]");
      } catch (Throwable regularExpression){}
      if (parts != null) {
	if (parts.length > 0) {
	  try {
	    major = Integer.valueOf(parts[0]);
	  } catch (Throwable eBadMajor){}
	}
	if (parts.length > 1) {
	  try {
	    minor = Integer.valueOf(parts[1]);
	  } catch (Throwable eBadMinor){}
	}
	if (parts.length > 2) {
	  try {
	    patch = Integer.valueOf(parts[2]);
	  } catch (Throwable eBadPatch){}
	}
      }
    }
  }
  /**
   * Returns null when both values are equal, otherwise whether field is the larger; a null on
   * either side throws with the given message.
   */
  private Boolean compareField(Integer field, Integer other, String msg) {
    Boolean more = null;
    if ((field != null) && (other != null)) {
      if (field.intValue() != other.intValue()) { 
	more = (field.intValue() > other.intValue());
      }
    } else {
      throw new NumberFormatException(msg);
    }
    return more;
  }
  final Boolean compareTo(VersionInfo other) { // returns null if this is equal to other, true if this is newer, and false if it is older
    Boolean comparison = null;
    Throwable eVerInfo = null;
    if (other != null) {
      try {
        // The first differing field decides, e.g. 1.2.45 against 1.3.0 stops at minor and gives
        // false; the prefix plays no part.
        comparison = compareField(major, other.major, "no major");
      } catch (Throwable eMajor) {
        if (eVerInfo == null) {
          eVerInfo = eMajor;
        }
      }
      if ((comparison == null) && (eVerInfo == null)) { 
        try {
          comparison = compareField(minor, other.minor, "no minor");
        } catch (Throwable eMinor) {
          if (eVerInfo == null) {
            eVerInfo = eMinor;
          }
        }
      }
      if ((comparison == null) && (eVerInfo == null)) {
        try {
          comparison = compareField(patch, other.patch, "no CL");
        } catch (Throwable eBadPatch) {
          if (eVerInfo == null) {
            eVerInfo = eBadPatch;
          }
        }
      }
    } else {
      comparison = null; // cannot compare
      eVerInfo = new NumberFormatException("no ver");
    }
    // A missing field or a null other reaches the caller as the recorded NumberFormatException
    // rather than a result.
    if (eVerInfo != null) {
      throw sneakyThrow(eVerInfo);
    }
    return comparison;
  }
  @Override
  public String toString() {
    StringBuilder versionInfo = new StringBuilder();
    // A prefix that failed to parse is left out, so "x-1.2" renders as "-1.2".
    if (majorPrefix != null) {
      versionInfo.append(majorPrefix);
    }
    if (suffix != null) {
      versionInfo.append("-");
      versionInfo.append(suffix);
    }
    return versionInfo.toString();
  }
  /**
   * The unchecked cast is erased, so the original throwable propagates unchanged without a throws
   * clause. The RuntimeException return type lets callers write throw sneakyThrow(...).
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
    throw (T) ex;
  }
}
