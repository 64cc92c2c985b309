/*
 * Constant holding the app's C2D_MESSAGE permission name for code references.
 */
package com.valdaro.dubsmashd;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.valdaro.dubsmashd.permission.C2D_MESSAGE";
    }
}
