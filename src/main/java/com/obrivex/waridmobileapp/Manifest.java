/*
 * Declares the package-scoped C2D_MESSAGE permission name as a constant.
 */
package com.obrivex.waridmobileapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.obrivex.waridmobileapp.permission.C2D_MESSAGE";
    }
}
