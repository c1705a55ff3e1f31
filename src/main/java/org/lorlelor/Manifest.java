package org.lorlelor;

public final class Manifest {
    public static final class permission {
        /**
         * Must keep the app package name, org.lorlelor, as prefix.
         */
        public static final String C2D_MESSAGE="org.lorlelor.permission.C2D_MESSAGE";
    }
}
