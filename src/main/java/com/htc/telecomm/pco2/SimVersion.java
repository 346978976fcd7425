/*
 * Parses a version string of the form build-major.minor.changelist into integer parts, and
 * compares versions by major, then minor, then changelist. Parsing never throws: any part that is
 * missing or not a number stays null. Comparison throws NumberFormatException when either side
 * lacks a component it reaches or when the other version is null. The first component that differs
 * decides the result.
 */
package com.htc.telecomm.pco2;

import android.text.TextUtils;

class SimVersion {
    private Integer major;
    private Integer minor;
    private Integer changelist;
    private Integer build;
    private String suffix;

    /**
     * Only the text before the first '-' and the text between the first and second '-' are used:
     * "120-3.4.567" gives build 120 and suffix "3.4.567", while "1-2-3" drops the trailing "3".
     */
    SimVersion(String buildVersion) {
        if (!TextUtils.isEmpty(buildVersion)) {
            String[] parts = null;
            try {
                parts = buildVersion.split("-");
            } catch (Throwable th) {
            }
            if (parts != null) {
                if (parts.length > 0) {
                    try {
                        this.build = Integer.valueOf(parts[0]);
                    } catch (Throwable th2) {
                    }
                }
                if (parts.length > 1) {
                    this.suffix = parts[1];
                    parseVersionParts(this.suffix);
                }
            }
        }
    }

    /**
     * Takes the numeric code directly and the whole name as the suffix, so build is never null
     * here.
     */
    private SimVersion(int versionCode, String versionName) {
        this.build = Integer.valueOf(versionCode);
        this.suffix = versionName;
        parseVersionParts(this.suffix);
    }

    private void parseVersionParts(String niceVersion) {
        if (!TextUtils.isEmpty(niceVersion)) {
            String[] parts = null;
            try {
                // Dots and '@' both separate fields: "3.4@567" yields 3, 4 and 567, while "3.x.5"
                // leaves minor null but still sets the other two.
                parts = niceVersion.split("[.@]");
            } catch (Throwable th) {
            }
            if (parts != null) {
                if (parts.length > 0) {
                    try {
                        this.major = Integer.valueOf(parts[0]);
                    } catch (Throwable th2) {
                    }
                }
                if (parts.length > 1) {
                    try {
                        this.minor = Integer.valueOf(parts[1]);
                    } catch (Throwable th3) {
                    }
                }
                if (parts.length > 2) {
                    try {
                        this.changelist = Integer.valueOf(parts[2]);
                    } catch (Throwable th4) {
                    }
                }
            }
        }
    }

    /**
     * Compares int values, so equal numbers held in distinct Integer objects still count as equal.
     */
    private Boolean compareComponent(Integer v1, Integer v2, String message) {
        if (v1 == null || v2 == null) {
            throw new NumberFormatException(message);
        } else if (v1.intValue() == v2.intValue()) {
            return null;
        } else {
            return Boolean.valueOf(v1.intValue() > v2.intValue());
        }
    }

    // null when equal, TRUE when this version is newer
    private Boolean compareTo(SimVersion o) {
        // Each step runs only while earlier components were equal and nothing has failed: 3.4.567
        // against 3.5.1 stops at minor with FALSE, and changelist is never read.
        Throwable err = null;
        Boolean res = null;
        if (o != null) {
            if (res == null && err == null) {
                try {
                    res = compareComponent(this.major, o.major, "no major");
                } catch (Throwable ex) {
                    err = ex;
                }
            }
            if (res == null && err == null) {
                try {
                    res = compareComponent(this.minor, o.minor, "no minor");
                } catch (Throwable ex2) {
                    err = ex2;
                }
            }
            if (res == null && err == null) {
                try {
                    res = compareComponent(this.changelist, o.changelist, "no CL");
                } catch (Throwable ex22) {
                    err = ex22;
                }
            }
        } else {
            err = new NumberFormatException("no ver");
        }
        if (err == null) {
            return res;
        }
        throw sneakyThrow(err);
    }

    @Override
    public String toString() {
        StringBuilder txt = new StringBuilder();
        // A missing build gives a leading '-', and a version with neither part prints as an empty
        // string.
        if (this.build != null) {
            txt.append(this.build);
        }
        if (this.suffix != null) {
            txt.append("-").append(this.suffix);
        }
        return txt.toString();
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
