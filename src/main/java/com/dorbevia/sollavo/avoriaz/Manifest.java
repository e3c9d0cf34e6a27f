/*
 * Holds the custom permission name string as a compile-time constant.
 */
package com.dorbevia.sollavo.avoriaz;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.dorbevia.sollavo.permission.C2D_MESSAGE";
    }
}
