package org.lorlelor;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
