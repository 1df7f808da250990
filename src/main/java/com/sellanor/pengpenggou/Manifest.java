package com.sellanor.pengpenggou;

/**
 * Holds permission names as string constants for code to reference.
 */
public final class Manifest {

    public static final class permission {
        /** Allows access to Baidu location service */
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
    }
}
