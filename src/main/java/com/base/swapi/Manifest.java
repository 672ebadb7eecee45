/*
 * Exposes the package's two custom permission names as string constants inside a nested permission
 * class, mirroring the shape of Android's Manifest class.
 */
package com.base.swapi;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.base.swapi.permission.C2D_MESSAGE";
        public static final java.lang.String MAPS_RECEIVE="com.base.swapi.permission.MAPS_RECEIVE";
    }
}
