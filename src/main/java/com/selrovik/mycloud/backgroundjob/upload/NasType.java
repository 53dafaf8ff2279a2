/*
 * Maps each NAS kind to a lowercase name, and fromString matches those names ignoring case,
 * falling back to MONARCH.
 */
package com.selrovik.mycloud.backgroundjob.upload;

public enum NasType {
    MONARCH("monarch"),
    PELICAN("pelican"),
    YODA("yoda"),
    YODA_PLUS("yodaplus"),
    WD_CLOUD("wdcloud");

    private final String mName;

    NasType(String text) {
        mName = text;
    }

    public String getName() {
        return mName;
    }

    public static NasType fromString(String text) {
        for (NasType nasType : NasType.values()) {
            // Matching uses the stored name, not the constant name: "YodaPlus" gives YODA_PLUS,
            // while "YODA_PLUS" and null give MONARCH.
            if (nasType.mName.equalsIgnoreCase(text)) {
                return nasType;
            }
        }
        return getDefault();
    }

    public static NasType getDefault() {
        return MONARCH;
    }
}
