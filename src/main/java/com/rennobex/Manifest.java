/*
 * Declares one permission-name string constant, grouped under a nested permission class.
 */
package com.rennobex;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.rennobex.permission.C2D_MESSAGE";
    }
}
