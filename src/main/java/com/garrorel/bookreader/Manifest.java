/*
 * Exposes one permission name as a nested, compile-time string constant.
 */
package com.garrorel.bookreader;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="org.lorlelor.permission.C2D_MESSAGE";
    }
}
