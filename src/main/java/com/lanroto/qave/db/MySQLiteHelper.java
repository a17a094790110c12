/*
 * Defines the SQLite schema for caves, surveys, measurement shots, per-shot LRUD widths, drawn
 * paths and map symbols. On a fresh install it creates all six tables, and on an older file it
 * migrates step by step. Table and column name constants are shared with the data-access code that
 * builds queries. An upgrade first copies the current file to a backup named after the old
 * version. It then runs every `oldVersion < N` block in ascending order, so a file several
 * versions behind gets each change in between. Export and import copy the whole database file to
 * or from another path.
 */
package com.lanroto.qave.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanroto.qave.common.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MySQLiteHelper extends SQLiteOpenHelper {

    /**
     * "_id" is the key name in every table except the LRUD table, whose key is measure_data_id.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    static final String COLUMN_DESCRIPTION = "description";
    static final String COLUMN_AREA = "area";
    static final String COLUMN_LONGITUDE = "longitude";
    static final String COLUMN_LATITUDE = "latitude";
    static final String COLUMN_ALTITUDE = "altitude";
    static final String COLUMN_PHOTO = "photo_path";

    static final String COLUMN_S_ID = "_id";
    static final String COLUMN_S_CAVE_ID = "cave_id";
    static final String COLUMN_S_DATE = "date";
    static final String COLUMN_S_TEAM = "team";
    static final String COLUMN_S_DESCRIPTION = "description";

    /**
     * LRUD rows are keyed by the shot id itself, so each shot has at most one LRUD row.
     */
    static final String COLUMN_LRUD_MD_ID = "measure_data_id";
    static final String COLUMN_LRUD_L = "left";
    static final String COLUMN_LRUD_R = "right";
    static final String COLUMN_LRUD_U = "up";
    static final String COLUMN_LRUD_D = "down";

    static final String COLUMN_MD_ID = "_id";
    static final String COLUMN_MD_SURVEY_ID = "survey_id";
    static final String COLUMN_MD_PARENT_ID = "parent_id";
    static final String COLUMN_MD_STRING_ID = "string_id";
    static final String COLUMN_MD_DESCRIPTION = "description";
    static final String COLUMN_MD_DISTANCE = "distance";
    static final String COLUMN_MD_AZIMUTH = "azimuth";
    static final String COLUMN_MD_INCLINATION = "inclination";
    static final String COLUMN_MD_ROLL_ANGLE = "roll_angle";
    static final String COLUMN_MD_IS_REVERSED = "is_reversed";
    static final String COLUMN_MD_IS_SHOT_TO = "is_shot_to";
    static final String COLUMN_MD_IS_AUTO_SHOT = "is_auto_shot";
    static final String COLUMN_MD_HAS_XSECTION = "has_xsection";
    static final String COLUMN_MD_HAS_YSECTION = "has_ysection";
    static final String COLUMN_MD_DRAW_INVERT = "draw_invert";

    static final String COLUMN_DR_ID = "_id";
    static final String COLUMN_DR_SURVEY_ID = "survey_id";
    static final String COLUMN_DR_ANGLE_LAYER = "angle_layer";
    static final String COLUMN_DR_PATH = "path";
    static final String COLUMN_DR_TYPE = "type";
    static final String COLUMN_DR_COLOR = "color";

    static final String COLUMN_SYM_ID = "_id";
    static final String COLUMN_SYM_SURVEY_ID = "survey_id";
    static final String COLUMN_SYM_ANGLE_LAYER = "angle_layer";
    static final String COLUMN_SYM_X = "x";
    static final String COLUMN_SYM_Y = "y";
    static final String COLUMN_SYM_ROTATE = "rotate";
    static final String COLUMN_SYM_NAME = "name";

    static final String TABLE_CAVES = "caves";
    static final String TABLE_SURVEY = "survey";
    static final String TABLE_MD = "measure_data";
    static final String TABLE_LRUD = "measure_data_lrud";
    static final String TABLE_DRAWS = "draws";
    static final String TABLE_SYMBOLS = "symbols";

    private static final String DATABASE_NAME = "caves.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion.
     * Each new version needs a matching `oldVersion < N` block, and the create strings must carry
     * the same change so fresh installs match upgraded ones.
     */
    private static final int DATABASE_VERSION = 27;

    private static final String DATABASE_CREATE_TABLE_CAVES = "create table "
            + TABLE_CAVES + "(" + COLUMN_ID
            + " integer primary key autoincrement," + COLUMN_NAME
            + " text not null," + COLUMN_AREA
            + " text," + COLUMN_DESCRIPTION + " text," + COLUMN_LONGITUDE
            + " real," + COLUMN_LATITUDE + " real," + COLUMN_ALTITUDE
            + " real," + COLUMN_PHOTO + " text"
            + ");";

    /**
     * The description column is named with the caves constant, whose value "description" equals
     * COLUMN_S_DESCRIPTION, so queries using either name agree.
     */
    private static final String DATABASE_CREATE_TABLE_SURVEYS = "create table "
            + TABLE_SURVEY + "(" + COLUMN_S_ID
            + " integer primary key autoincrement," + COLUMN_S_CAVE_ID
            + " integer not null," + COLUMN_S_DATE
            + " datetime," + COLUMN_S_TEAM + " text,"
            + COLUMN_DESCRIPTION + " text"
            + ");";

    /**
     * Each shot belongs to a survey and may name a parent shot through parent_id. Flags are stored
     * as integer columns.
     */
    private static final String DATABASE_CREATE_TABLE_MEASURE_DATA = "create table "
            + TABLE_MD + "(" + COLUMN_MD_ID
            + " integer primary key autoincrement," + COLUMN_MD_SURVEY_ID
            + " integer not null," + COLUMN_MD_PARENT_ID
            + " integer," + COLUMN_MD_STRING_ID + " text,"
            + COLUMN_MD_DESCRIPTION + " text," + COLUMN_MD_DISTANCE + " real not null,"
            + COLUMN_MD_AZIMUTH + " real not null," + COLUMN_MD_INCLINATION + " real not null,"
            + COLUMN_MD_ROLL_ANGLE + " real not null," + COLUMN_MD_IS_REVERSED + " integer,"
            + COLUMN_MD_IS_SHOT_TO + " integer," + COLUMN_MD_IS_AUTO_SHOT + " integer,"
            + COLUMN_MD_HAS_XSECTION + " integer," + COLUMN_MD_HAS_YSECTION + " integer,"
            + COLUMN_MD_DRAW_INVERT + " integer"
            + ");";

    /**
     * The key is not autoincrement because it reuses the id of the shot it describes.
     */
    private static final String DATABASE_CREATE_TABLE_LRUD = "create table "
            + TABLE_LRUD + "(" + COLUMN_LRUD_MD_ID
            + " integer primary key not null," + COLUMN_LRUD_L
            + " real," + COLUMN_LRUD_R + " real,"
            + COLUMN_LRUD_U + " real," + COLUMN_LRUD_D + " real"
            + ");";

    /**
     * Paths are stored as an opaque blob. Each path, like each symbol, is tied to a survey and an
     * angle layer.
     */
    private static final String DATABASE_CREATE_TABLE_DRAWS = "create table "
            + TABLE_DRAWS + "(" + COLUMN_DR_ID
            + " integer primary key autoincrement," + COLUMN_DR_SURVEY_ID
            + " integer not null," + COLUMN_DR_ANGLE_LAYER
            + " integer not null," + COLUMN_DR_PATH + " blob,"
            + COLUMN_DR_TYPE + " integer," + COLUMN_DR_COLOR + " integer"
            + ");";

    private static final String DATABASE_CREATE_TABLE_SYMBOLS = "create table "
            + TABLE_SYMBOLS + "(" + COLUMN_SYM_ID
            + " integer primary key autoincrement," + COLUMN_SYM_SURVEY_ID
            + " integer not null," + COLUMN_SYM_ANGLE_LAYER
            + " integer not null," + COLUMN_SYM_X + " real,"
            + COLUMN_SYM_Y + " real," + COLUMN_SYM_ROTATE + " integer not null,"
            + COLUMN_SYM_NAME + " text"
            + ");";

    /**
     * Kept to resolve database file paths for the backup, export and import.
     */
    private Context context;

    public MySQLiteHelper(Context context) {
        // A null cursor factory makes queries return the default cursor type.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No foreign keys are declared, so the order of creation does not matter.
        db.execSQL(DATABASE_CREATE_TABLE_CAVES);
        db.execSQL(DATABASE_CREATE_TABLE_SURVEYS);
        db.execSQL(DATABASE_CREATE_TABLE_MEASURE_DATA);
        db.execSQL(DATABASE_CREATE_TABLE_LRUD);
        db.execSQL(DATABASE_CREATE_TABLE_DRAWS);
        db.execSQL(DATABASE_CREATE_TABLE_SYMBOLS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Upgrading from 21, for example, copies caves.db to old_21.db in the app's database
            // directory. A failed copy is only printed, and the migration still runs.
            exportDatabase(context.getDatabasePath("old_" + oldVersion + ".db").getPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        /**
         * update to surveys
         */
        if (oldVersion < 22) {
            // Same schema as DATABASE_CREATE_TABLE_LRUD, written out inline.
            db.execSQL("create table "
                    + TABLE_LRUD + "(" + COLUMN_LRUD_MD_ID
                    + " integer primary key not null," + COLUMN_LRUD_L
                    + " real," + COLUMN_LRUD_R + " real,"
                    + COLUMN_LRUD_U + " real," + COLUMN_LRUD_D + " real"
                    + ");");

            // Existing caves get a null altitude.
            db.execSQL("ALTER TABLE " + TABLE_CAVES + " ADD COLUMN " + COLUMN_ALTITUDE
                    + " real DEFAULT null");

            // Existing shots get draw_invert 0.
            db.execSQL("ALTER TABLE " + TABLE_MD + " ADD COLUMN " + COLUMN_MD_DRAW_INVERT
                    + " integer DEFAULT 0");

            // Selects shots stored with survey_id 0 so each can inherit the survey of its parent
            // shot.
            Cursor mdCursor = db.query(TABLE_MD, new String[]{
                            COLUMN_MD_PARENT_ID, COLUMN_MD_ID}, COLUMN_MD_SURVEY_ID + " = " + 0,
                    null, null, null, null);

            for (mdCursor.moveToFirst(); !mdCursor.isAfterLast(); mdCursor.moveToNext()) {
                // For example, shot 12 with survey_id 0 and parent 7 in survey 3 is moved to
                // survey 3. A missing parent makes getValue return 0, so the row stays at 0.
                long surveyId = getValue(db, TABLE_MD, COLUMN_MD_SURVEY_ID,
                        COLUMN_MD_ID + " = " + mdCursor.getLong(mdCursor
                                .getColumnIndex(COLUMN_MD_PARENT_ID)));
                ContentValues mdValues = new ContentValues();
                mdValues.put(COLUMN_MD_SURVEY_ID, surveyId);
                db.update(TABLE_MD, mdValues, COLUMN_MD_ID + " = " + mdCursor.getLong(mdCursor
                        .getColumnIndex(COLUMN_MD_ID)), null);
            }
            mdCursor.close();
        }

        // Existing caves get a null photo path.
        if (oldVersion < 24) {
            db.execSQL("ALTER TABLE " + TABLE_CAVES + " ADD COLUMN " + COLUMN_PHOTO
                    + " text DEFAULT null");
        }

        // Each later block adds one flag column with default 0, so older rows read as false or
        // unrotated.
        if (oldVersion < 25) {
            db.execSQL("ALTER TABLE " + TABLE_MD + " ADD COLUMN " + COLUMN_MD_HAS_XSECTION
                    + " integer DEFAULT 0");
        }

        if (oldVersion < 26) {
            db.execSQL("ALTER TABLE " + TABLE_SYMBOLS + " ADD COLUMN " + COLUMN_SYM_ROTATE
                    + " integer DEFAULT 0");
        }

        if (oldVersion < 27) {
            db.execSQL("ALTER TABLE " + TABLE_MD + " ADD COLUMN " + COLUMN_MD_HAS_YSECTION
                    + " integer DEFAULT 0");
        }
    }

    /**
     * Returns the column's value from the first row matching where. When no row matches,
     * moveToFirst leaves the cursor unpositioned, getLong throws, and the exception is swallowed,
     * so the result is 0.
     */
    private long getValue(SQLiteDatabase db, String tableName, String column, String where) {
        Cursor cursor = db.query(tableName, new String[]{column}, where,
                null, null, null, null);
        long result = 0;
        cursor.moveToFirst();
        try {
            result = cursor.getLong(cursor
                    .getColumnIndex(column));
        } catch (Exception ignored) {
        }
        // Closed outside the try so the cursor is released even when the read fails.
        cursor.close();
        return result;
    }

    /**
     * Overwrites outputFilename with a byte copy of caves.db, creating the file first if needed.
     * It returns true on success and otherwise throws.
     */
    public boolean exportDatabase(String outputFilename) throws IOException {
        File exportFile = new File(outputFilename);
        File currentDB = context.getDatabasePath(DATABASE_NAME);
        if (!exportFile.exists()) {
            exportFile.createNewFile();
        }
        FileUtils.copyFile(new FileInputStream(currentDB), new FileOutputStream(exportFile));
        return true;
    }

    /**
     * Overwrites caves.db with the given file's bytes, without checking its content or schema
     * version.
     */
    public boolean importDatabase(File inputFile) throws IOException {
        File currentDB = context.getDatabasePath(DATABASE_NAME);
        FileUtils.copyFile(new FileInputStream(inputFile), new FileOutputStream(currentDB));
        return true;
    }
}
