/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.dalmevan.manga_reader;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dalmevan.manga_reader.permission.C2D_MESSAGE";
    }
}
