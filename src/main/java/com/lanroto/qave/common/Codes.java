/*
 * Integer constants shared across the app: permission and activity request codes, action codes and
 * graphic type ids.
 */
package com.lanroto.qave.common;

public class Codes {
    //request codes
    public static final int REQUEST_PERMITION_ACCESS_FINE_LOCATION = 1001;

    /**
     * FileUtils.checkIsWriteStoragePermission passes this code with its permission request.
     */
    public static final int REQUEST_PERMITION_WRITE_EXTERNAL_STORAGE = 1002;

    //acyivity call codes
    public static final int RESULT_IMAGE_LOAD = 8710;

    //activities cods
    public static final int ACTIVITY_CAVE_DETAILS = 101;

    public static final int APP_PREFERENCES = 100;

    //actions
    public static final int ACTION_MEASURE_POINT_NEW = 861;
    public static final int ACTION_MEASURE_POINT_UPDATE = 862;
    public static final int ACTION_SURVEY_NEW = 881;
    public static final int ACTION_SURVEY_UPDATE = 882;
    public static final int ACTION_CAVE_ADD = 871;
    public static final int ACTION_CAVE_UPDATE = 872;

    /**
     * FileManager sends ACTION_OPEN_FILE and ACTION_SAVE_DATA as startActivityForResult request
     * codes, so the result handler tells the open and save pickers apart by them.
     */
    public static final int ACTION_OPEN_FILE = 400;
    public static final int ACTION_SAVE_DATA = 401;
    public static final int ACTION_IMPORT_DATA = 402;
    public static final int ACTION_EXPORT_DATA = 403;

    //graphic types
    public static final int GRAPHIC_PLAN = 1;
    public static final int GRAPHIC_SECTION = 2;
    public static final int GRAPHIC_EXTENDED_ELEVATION = 3;
}
