package com.lorlevik.tif.util;

/**
 * Common values used across util programs.
 */
public class TifUtils {

    // Our version.
    public static final String TIF_UTILS_VER = "1.0.0";
}
