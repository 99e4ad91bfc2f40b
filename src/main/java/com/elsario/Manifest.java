/*
 * Defines the custom C2D_MESSAGE permission name as a string constant for the app.
 */
package com.elsario;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.elsario.permission.C2D_MESSAGE";
    }
}
