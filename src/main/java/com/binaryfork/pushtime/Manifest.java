/*
 * Holds the C2D_MESSAGE permission string, scoped to the app's package, as a constant.
 */
package com.binaryfork.pushtime;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.binaryfork.pushtime.permission.C2D_MESSAGE";
    }
}
