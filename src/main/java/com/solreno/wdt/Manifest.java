/*
 * Holds one permission name as a constant for code to reference.
 */
package com.solreno.wdt;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.selrovik.mycloud.permission.C2D_MESSAGE";
    }
}
