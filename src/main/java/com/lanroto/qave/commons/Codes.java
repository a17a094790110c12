/*
 * Integer constants for an activity request code, an image-load result code, and cave and survey
 * add or update action codes.
 */
package com.lanroto.qave.commons;

public class Codes {
    public static final int
            ACTIVITY_CAVE_DETAILS = 101;

    public static final int
            RESULT_IMAGE_LOAD = 8710;

    public static final int
            ACTION_CAVE_ADD = 871,
            ACTION_CAVE_UPDATE = 872,

            ACTION_SURVEY_NEW = 881,
            ACTION_SURVEY_UPDATE = 882;
}
