/*
 * Moves survey measures between text, the database and several export formats.
 * translateCaveDataLine and translateSniperDataLine parse rows inside one datasource transaction
 * and insert measure points for MainSurvey.surveyId. The insertion resolves each parent by name,
 * and the cave import queues points whose parent is not inserted yet. The results* methods read
 * that survey's points back and build plain, .srv, .dat, .svx or SVG text. For SVG, resultsToSvg
 * fills the cords field, resets the shared lines/labels/points fields, walks the point tree with
 * svgPlan or svgPrzekroj to fill them, and then joins them, so calls on one instance must not
 * overlap.
 */
package com.lanroto.qave.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.GeomagneticField;

import com.lanroto.qave.cave.Graphic;
import com.lanroto.qave.cave.MainSurvey;
import com.lanroto.qave.commons.Units;
import com.lanroto.qave.db.DataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataFormat {

    /**
     * Created once in the constructor. Each public method opens and closes it around its own work,
     * so it is closed between calls.
     */
    private DataSource datasource;
    /**
     * SVG fragments built up by svgPlan/svgPrzekroj during one resultsToSvg call. resultsToSvg
     * resets them to "" before the walk.
     */
    private String lines;
    private String labels;
    private String points;

    /**
     * One coordinate row per point, in the same order as the points list. Column 0 is the
     * horizontal position, column 1 the plan vertical and column 2 the profile height.
     */
    private double[][] cords;
    /**
     * Public and mutable. It scales drawings, is passed to recalculateCords and sets the SVG grid
     * spacing, so changing it changes every later SVG export.
     */
    public static int exportScale = 4;
    /**
     * Used both as the split regex and as the output separator, so imports and exports agree on
     * tabs.
     */
    private static final String DATADIVIDER = "\t";

    public DataFormat(Context context) {
        datasource = new DataSource(context);
    }

    /**
     * Increments the last letter of a splay suffix ("" gives "a", "z" gets an extra "a").
     * @param arr String charArray
     * @return String
     */
    private String letterIncrement(char[] arr) {
        // The array is changed in place, so callers pass a fresh toCharArray() copy. Starting from
        // "", the sequence is a, b, ..., z, za, zb, ..., zz, zza.
        if(arr.length == 0) {
            return "a";
        } else if (arr[arr.length - 1] == 'z') {
            return (String.valueOf(arr) + "a");
        } else {
            arr[arr.length - 1]++;
            return String.valueOf(arr);
        }
    }

    /**
     * Do the job.
     * Translate data from cave format to Survey database.
     *
     * @param bufReader Data
     */
    public void translateCaveDataLine(BufferedReader bufReader) {
        // All deletes and inserts below run in one transaction, so a failing row can undo the
        // whole import.
        datasource.open();
        datasource.beginTransaction();

        // Importing replaces the survey's measures rather than adding to them. The deletion is
        // undone too when a RuntimeException ends the transaction with false.
        datasource.deleteAllMeasuresForSurvey(MainSurvey.surveyId);

        /*
         * Points whose parent was not inserted yet.
         * They are stored in this Vector and get their parent once it is inserted.
         */
        Vector<MeasurePoint> noP = new Vector<MeasurePoint>();

        String str;
        // Collects "###" lines. They follow their point's row, so they are attached to newId, the
        // last inserted point, only when the next data row or the end of input arrives.
        String points_description = "";
        String prefix = null;
        // True while the current line is a description line; reset after every processed non-empty
        // line.
        boolean wasRead = false;
        long newId = -1;
        try {
            // Blank lines are skipped entirely and do not reset wasRead.
            while ((str = bufReader.readLine()) != null) {
                if (!str.equals("")) {
                    // String.matches needs the whole line to match, so ".*" is required; any line
                    // starting with "###" counts as description.
                    if (str.matches("^###.*")) {
                        wasRead = true;
                    }

                    if (str.matches("^prefix:.*")) {
                        // For example, "prefix:12" gives "12.", which is then removed from "12.A3"
                        // to give "A3". Only a leading prefix is removed.
                        prefix = str.replace("prefix:", "") + ".";

                    } else {

                        // A "###" line falls through to the else branch below and is appended to
                        // points_description instead of being parsed.
                        if (!wasRead) {    //jeżeli to nie jest linijka z opisem

                            // Flushes the previous point's description before the new row.
                            // replaceFirst drops the leading "\n" added per line, e.g. lines
                            // "###a" and "###b" give "\na\nb", stored as "a\nb".
                            if (!points_description.equals("")) {
                                datasource.updateMeasurePointDescription(newId, points_description.replaceFirst("\n", ""));
                                points_description = "";
                            }

                            // Tab-separated rows are expected; a line with no tab is split on ':'
                            // instead. A row with fewer than seven fields, or a non-numeric field,
                            // throws a RuntimeException, which rolls the import back.
                            String[] s = str.split(DATADIVIDER);
                            if (s.length < 2) {
                                s = str.split(":");
                            }

                            // Field order is name, start, end, flag, distance, azimuth,
                            // inclination, matching what resultsToString writes. A row is reversed
                            // when its name equals its start.
                            boolean isReversed = s[0].equals(s[1]);
                            boolean isShotTo = (!s[2].equals("") && !s[2].equals("-"));
                            // parseBoolean gives true only for "true" in any case; anything else
                            // is false.
                            boolean wasUsedToCompute = Boolean.parseBoolean(s[3]);
                            boolean wasUsedToAverage = false;
                            // A flagged row with no end station is stored as a point used for
                            // averaging.
                            if (wasUsedToCompute && !isShotTo) {
                                wasUsedToAverage = true;
                            }

                            // For a reversed shot the parent is the end station, e.g. row "A3, A3,
                            // A2, ..." takes A2 as parent.
                            String parent_name = isReversed && isShotTo ? s[2] : s[1];

                            String temp_name = s[0];
                            // Only a name beginning with the prefix loses it, e.g. with prefix
                            // "12." the name "12.A3" becomes "A3" while "A3" stays unchanged.
                            if (prefix != null) {
                                if (parent_name.startsWith(prefix)) parent_name = parent_name.substring(prefix.length());
                                if (temp_name.startsWith(prefix)) temp_name = temp_name.substring(prefix.length());
                            }


                            // A negative id, tested below, means no point of that name exists yet.
                            long parent_id = datasource.getParentUid(parent_name);

                            // points_description is always "" here, because it was flushed just
                            // above. The real description is set later through
                            // updateMeasurePointDescription.
                            newId = datasource.createMeasurePoint(MainSurvey.surveyId, parent_id,
                                    temp_name, points_description,
                                    Double.parseDouble(s[4]), Double.parseDouble(s[5]), Double.parseDouble(s[6]), 0,
                                    isReversed, isShotTo, wasUsedToAverage);

                            //Shot Backward when Point was not created jet, afterwards adding parent_id
                            if (noP.size() > 0 && isShotTo) {
                                // i advances only when nothing is removed, so removing an element
                                // does not skip the one that slides into its place.
                                for (int i = 0; i < noP.size(); ) {
                                    // Queued entries keep the awaited parent's name in their
                                    // description field, not a real description.
                                    if (noP.get(i).getDescription().equals(temp_name)) {
                                        datasource.updateMeasurePointParent(noP.get(i).getUid(), newId);
                                        noP.remove(i);
                                    } else i++;
                                }
                            }

                            // Points whose parent is unknown are queued until a shot with that
                            // name is inserted. Names "0" and "0.0" are not queued, since they
                            // have no parent to wait for.
                            if (parent_id < 0 && !temp_name.equals("0") && !temp_name.equals("0.0")) {
                                MeasurePoint tmp = new MeasurePoint(null);
                                tmp.setUid(newId);
                                tmp.setDescription(parent_name);
                                noP.add(tmp);
                            }
                        } else {
                            // substring(3) strips the "###" marker.
                            points_description += "\n" + str.substring(3);
                        }

                        wasRead = false;
                    }
                }
            }
        } catch (
                IOException e
                )

        {
            // On a read error the loop stops and the method continues to the final description
            // flush and endTransaction() below.
            e.printStackTrace();
        } catch (RuntimeException e) {
            // A row that does not parse rolls the import back, so the survey keeps its measures.
            datasource.endTransaction(false);
            datasource.close();
            throw e;
        }

        //last point
        if (!points_description.equals(""))

        {
            // The last point's description has no following row to trigger the flush, so it is
            // written here.
            datasource.updateMeasurePointDescription(newId, points_description.replaceFirst("\n", ""));
        }

        datasource.endTransaction();
        datasource.close();

    }

    /**
     * Do the job.
     * Translate data from Sniper format to Survey database.
     */
    public void translateSniperDataLine(BufferedReader bufReader) {
        // Unlike the cave import, existing measures are not deleted, so rows are added to the
        // survey.
        datasource.open();
        datasource.beginTransaction();

        String str;
        try {
            while ((str = bufReader.readLine()) != null) {
                // Blank lines and "Unit=" header lines are skipped; every other line goes to
                // insertPointFromStringToDb.
                if (!str.equals("") && !str.matches("^Unit=.*")) {
                    insertPointFromStringToDb(datasource, str);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            // A row that does not parse rolls the import back.
            datasource.endTransaction(false);
            datasource.close();
            throw e;
        }

        datasource.endTransaction();
        datasource.close();
    }

    /**
     * Insert a Point to Survey databese from String row.
     * Format of the row(tab separated):  Station1|Station2|Distance|Azimuth|Inclination
     *
     * @param datasource Datasource object with oppened connection.
     * @param row        String
     */
    public static void insertPointFromStringToDb(DataSource datasource, String row) {
        // Rows with fewer than five tab-separated fields are silently ignored. A non-numeric
        // number field throws a NumberFormatException, which the caller turns into a rollback.
        String[] s = row.split(DATADIVIDER);
        if (s.length >= 5) {
            String station1 = s[0].trim();
            String station2 = s[1].trim();

            boolean isShotTo = false;

            // A station such as "A12:b" (optional letters, digits, ':', letters) makes the row a
            // splay; anything else, e.g. "A13", is a shot.
            if (!station2.matches("([A-Za-z])*[0-9]+:[A-Za-z]+")) {
                isShotTo = true;
            }

            double distance = Double.parseDouble(s[2].trim());
            double azimuth = Double.parseDouble(s[3].trim());
            double inclination = Double.parseDouble(s[4].trim());
            long sur_id = MainSurvey.surveyId;
            String description = "";

            // The description becomes the leading letters of station2 when it starts with letters
            // then digits: "A13" gives "A", "13" gives "", and "x" does not match, so it stays "".
            Pattern p = Pattern.compile("(^[A-Za-z]*)[0-9]+");
            Matcher m = p.matcher(station2);
            if (m.find()) {
                description = m.group(1);
            }


            // If station1 is unknown, there are two cases. A zero-length, zero-angle row whose
            // station2 exists links station1 under station2, and station1 becomes the point name.
            // Otherwise station1 is created as a root point with zero measures. The assignment
            // inside the condition runs only when all three values are 0.
            long parent_id = datasource.getParentUid(station1);
            if (parent_id < 0) {
                if (distance == 0 && azimuth == 0 && inclination == 0
                        && (parent_id = datasource.getParentUid(station2)) != -1) {
                    m = p.matcher(station1);
                    if (m.find()) {
                        description = m.group(1);
                    }
                    station2 = station1;
                } else {
                    // The new root's id becomes the parent of the point inserted below.
                    parent_id = datasource.createMeasurePoint(sur_id, -1,
                            station1, description, 0, 0, 0, 0,
                            false, true, false);
                }
            }

            // A shot is named after its target station, a splay after its source; in the linking
            // case station2 already holds station1.
            String point_name = isShotTo ? station2 : station1;

            datasource.createMeasurePoint(sur_id, parent_id, point_name, description, distance, azimuth, inclination, 0, false, isShotTo, false);
        }

    }

    /**
     * Prepare data in the survey text format.
     * @return String - Results in Survey format translated to string.
     */
    public String resultsToString() {
        // Builds the format that translateCaveDataLine reads back.
        String stringData = "";
        datasource.open();
        Vector<MeasurePoint> pointsList = datasource.getMeasuresForSurvey(MainSurvey.surveyId);
        datasource.close();

        // Names are written as "<surveyId>.<name>", and this prefix line lets the importer strip
        // that prefix again.
        stringData += "prefix:" + MainSurvey.surveyId + "\n";

        for (MeasurePoint measure_point : pointsList) {
            // A start of "-" and an empty end are written without the prefix. The flag column is
            // isShotTo || wasUsedToAverage; on import, a true flag with no end station restores
            // wasUsedToAverage.
            stringData += measure_point.getPrefix() + "." + measure_point.getStringId() + DATADIVIDER
                    + (measure_point.getStart().equals("-") ? "" : measure_point.getPrefix() + ".") + measure_point.getStart() + DATADIVIDER
                    + (measure_point.getEnd().equals("") ? "" : measure_point.getPrefix() + ".") + measure_point.getEnd() + DATADIVIDER
                    + (measure_point.isShotTo() || measure_point.wasUsedToAverage()) + DATADIVIDER
                    + measure_point.getDistance() + DATADIVIDER + measure_point.getAzimuth() + DATADIVIDER + measure_point.getInclination() + DATADIVIDER
                    + "\n";

            // Each line of a multi-line description gets its own marker, e.g. "a\nb" becomes
            // "###a\n###b".
            if (!measure_point.getDescription().equals("")) {
                stringData += "###" + measure_point.getDescription().replaceAll("\n", "\n###") + "\n";
            }
        }


        return stringData;
    }

    /**
     * Prepare data to export to an .srv file.
     * @return String - Results in Survey format translated to string.
     */
    public String resultsToSrv() {
        // The header carries units, prefix, date, team and description, with each description line
        // behind ';'.
        String stringData = "";
        datasource.open();
        Survey sur = datasource.getSurvey(MainSurvey.surveyId);
        Vector<MeasurePoint> pointsList = datasource.getMeasuresForSurvey(sur.getId());
        datasource.close();

        stringData += "#units meters order=DAV\n";
        stringData += "#Units A=D V=D\n";
        stringData += "#Prefix " + sur.getId() + "\n\n";
        stringData += "#date " + Survey.formatDateToDb(sur.getDate()) + "\n";
        stringData += ";team " + sur.getTeam().replaceAll("\n", ", ") + "\n";
        stringData += ";" + sur.getDescription().replaceAll("\n", "\n;") + "\n";


        String main = "";
        String surtax = "";

        // Shots starting at "-" are left out, and so are splays used for averaging. The remaining
        // splays collect in surtax and are written after all shots.
        for (MeasurePoint measure_point : pointsList) {
            if (measure_point.isShotTo()) {
                if (!measure_point.getStart().equals("-")) {
                    main += measure_point.getStart() + DATADIVIDER + measure_point.getEnd() + DATADIVIDER;
                    main += measure_point.getDistance() + DATADIVIDER + measure_point.getAzimuth() + DATADIVIDER + measure_point.getInclination() + "\n";
                }
            } else if (!measure_point.wasUsedToAverage()) {
                // Splay rows use "-" as the to-station.
                surtax += measure_point.getStart() + DATADIVIDER + "-" + DATADIVIDER;
                surtax += measure_point.getDistance() + DATADIVIDER + measure_point.getAzimuth() + DATADIVIDER + measure_point.getInclination() + "\n";
            }
        }

        stringData += main + surtax;

        return stringData;
    }

    /**
     * Prepare data to export to an .dat file.
     * @return String - Results in Survey format translated to string.
     */
    public String resultsToDat() {
        // The datasource stays open through the loop because an LRUD row is fetched for each
        // point; it is closed just before returning.
        String stringData = "";
        String splay_prefix = "", splay_suffix = "";
        datasource.open();
        Survey sur = datasource.getSurvey(MainSurvey.surveyId);
        // A negative cave id means no cave, and the first line is then empty.
        Cave cav = sur.getCaveId() < 0 ? null : datasource.getCave(sur.getCaveId());
        Vector<MeasurePoint> pointsList = datasource.getMeasuresForSurvey(sur.getId());

        stringData += (cav != null ? cav.getName() : "") + "\n";
        stringData += "SURVEY NAME: " + sur.getId() + "\n";
        stringData += "SURVEY DATE: " + Survey.formatDateToDb(sur.getDate(), "M d yyyy") + "\t COMMENT: " + sur.getDescription().replaceAll("\n", " ") + "\n";
        stringData += "SURVEY TEAM:\n";
        stringData += sur.getTeam().replaceAll("\n", ", ") + "\n";
        // Declination and corrections are written as fixed zeros.
        stringData += "DECLINATION: 0.00\tFORMAT: DMMDLRUDLADNF\tCORRECTIONS: 0.00 0.00 0.00\n\n";
        stringData += "FROM\tTO\tLENGTH\tBEARING\tINC\tLEFT\tUP\tDOWN\tRIGHT\tFLAGS\tCOMMENTS\n\n";

        for (MeasurePoint measure_point : pointsList) {
            // Points used for averaging are skipped.
            if (!measure_point.wasUsedToAverage()) {
                MeasurePointLRUD lrud = datasource.getLrudForMeasurePoint(measure_point.getUid());

                // FROM is the previous point's id, or "0" when there is none.
                stringData += measure_point.getPrev() != null ? measure_point.getPrev().getStringId() : "0";

                if (measure_point.isShotTo()) {
                    stringData += "\t" + measure_point.getStringId();
                } else {
                    // Splays get generated names from their start plus a letter. The counter
                    // restarts only when a splay has a different start than the last splay, e.g.
                    // A3a, A3b, then B1a. Shots in between do not reset it.
                    if (!splay_prefix.equals(measure_point.getStart())) {
                        splay_prefix = measure_point.getStart();
                        splay_suffix = "";
                    }
                    splay_suffix = letterIncrement(splay_suffix.toCharArray());
                    stringData += "\t" + splay_prefix + splay_suffix;
                }
                // Lengths are converted to feet, while angles are written as they are. The
                // calculated values are used, not the raw ones.
                stringData += "\t" + String.valueOf(Units.toFeet(measure_point.getCalculatedDistance()))
                        + "\t" + String.valueOf(measure_point.getCalculatedAzimuth())
                        + "\t" + String.valueOf(measure_point.getCalculatedInclination());

                // A missing LRUD row, or any NaN dimension, is written as 0.
                if (lrud != null) {
                    stringData += "\t" + (Double.isNaN(lrud.getL()) ? "0" : String.valueOf(Units.toFeet(lrud.getL())))
                            + "\t" + (Double.isNaN(lrud.getU()) ? "0" : String.valueOf(Units.toFeet(lrud.getU())))
                            + "\t" + (Double.isNaN(lrud.getD()) ? "0" : String.valueOf(Units.toFeet(lrud.getD())))
                            + "\t" + (Double.isNaN(lrud.getR()) ? "0" : String.valueOf(Units.toFeet(lrud.getR())));
                } else {
                    stringData += "\t0\t0\t0\t0";
                }

                // Splays are flagged "#|L#". Newlines in descriptions become spaces, so one row
                // stays on one line.
                stringData += "\t" + (measure_point.isShotTo() ? "" : "#|L#") + "\t" + measure_point.getDescription().replaceAll("\n", " ") + "\n";


            }

        }
        datasource.close();
        return stringData;
    }

    /**
     * Prepare data to export to an .svx file.
     * @param zeroPointUid long
     * @return String - Results in SVX format translated to string.
     */
    @SuppressLint("DefaultLocale")
    public String resultsToSvx(long zeroPointUid) {
        String stringData = "";
        datasource.open();
        Survey sur = datasource.getSurvey(MainSurvey.surveyId);
        Cave cav = sur.getCaveId() < 0 ? null : datasource.getCave(sur.getCaveId());
        Vector<MeasurePoint> pointsList = datasource.getMeasuresForSurvey(sur.getId());
        datasource.close();

        // declination
        GeomagneticField geoField = null;

        // Declination is computed only when the cave exists, has both coordinates different from
        // -1000 and has a non-NaN altitude. It is taken for the survey date.
        if (cav != null && cav.getLatitude() != -1000 && cav.getLongitude() != -1000 && !Double.isNaN(cav.getAltitude())) {
            geoField = new GeomagneticField(cav.getLatitude().floatValue(), cav.getLongitude().floatValue()
                    , cav.getAltitude().floatValue(), sur.getDate().getTimeInMillis());
        }


        // Non-alphanumeric characters are stripped after normalization, the result is lowercased
        // and the survey id appended. For example, a name that normalizes to "Big Cave 2" with id
        // 7 gives "bigcave2_7".
        String sessionName = NormalizeLetter.substitutePolishLettersWithNormal(cav != null ? cav.getName() : "");
        sessionName = sessionName.replaceAll("[^a-zA-Z0-9]", "").toLowerCase();
        sessionName += "_" + sur.getId();

        stringData += "*begin " + sessionName + "\n";
        if (geoField != null)
            stringData += "*calibrate declination " + String.format(Locale.ROOT, "%.2f", -geoField.getDeclination()) + "\n";

        // Shots go under the normal data header, and splays under "*flags splay".
        String main = "*data normal from to tape compass clino ignoreall\n";
        String surtax = "*flags splay\n";
        String entrance = "";

        for (MeasurePoint measure_point : pointsList) {

            // The entrance line is remembered during the scan and written before the data, with
            // dots in the id changed to underscores.
            if (measure_point.getUid() == zeroPointUid) {
                entrance = "*entrance " + measure_point.getStringId().replaceAll("\\.", "_") + "\n";
            }

            // The same selection as in resultsToSrv: shots not starting at "-", and splays not
            // used for averaging.
            if (measure_point.isShotTo()) {
                if (!measure_point.getStart().equals("-")) {
                    main += formatSvxRow(measure_point, false);
                }
            } else if (!measure_point.wasUsedToAverage()) {
                surtax += formatSvxRow(measure_point, true);
            }
        }

        stringData += entrance;
        stringData += "*date " + Survey.formatDateToDb(sur.getDate(), "yyyy.MM.dd") + "\n";
        stringData += "*team " + sur.getTeam().replaceAll("\n", ", ") + "\n";

        stringData += main + surtax;

        stringData += "*end " + sessionName + "\n";

        return stringData;
    }

    /**
     * Format one data row.
     * Used for SVX file.
     *
     * @param measure_point MeasurePoint
     * @param isSplay       boolean
     * @return String
     */
    private String formatSvxRow(MeasurePoint measure_point, boolean isSplay) {
        // Dots in station names become underscores, matching the entrance name. A splay's
        // to-station is ".", and numbers get three decimals with Locale.ROOT.
        String row = "";
        row += measure_point.getStart().replaceAll("\\.", "_") + DATADIVIDER;
        row += isSplay ? ".\t" : measure_point.getEnd().replaceAll("\\.", "_") + DATADIVIDER;
        row += String.format(Locale.ROOT, "%.3f", measure_point.getDistance()) + DATADIVIDER;
        row += String.format(Locale.ROOT, "%.3f", measure_point.getAzimuth()) + DATADIVIDER;
        row += String.format(Locale.ROOT, "%.3f", measure_point.getInclination()) + "\n";

        return row;
    }

    /**
     * Deep copy of a path point list.
     *
     * @param list ArrayList PathPoint
     * @return ArrayList PathPoint
     */
    public static ArrayList<PathPoint> cloneList(ArrayList<PathPoint> list) {
        // Each element is replaced by item.clone(), so getDrawsForSurvey can scale and translate
        // the copies instead of the list from draw.getArrayPath().
        ArrayList<PathPoint> clone = new ArrayList<PathPoint>(list.size());
        for (PathPoint item : list) clone.add(item.clone());
        return clone;
    }

    /**
     * Draws of the selected layer (e.g. cross sections).
     *
     * @param surveyId long
     * @param mX       float
     * @param mY       float
     * @param layer    int
     * @return String string representation of all path tags for selected layer.
     */
    private String getDrawsForSurvey(long surveyId, float mX, float mY, int layer) {
        // Opens and closes the datasource itself, so it is called only after resultsToSvg has
        // closed it.
        datasource.open();

        ArrayList<Draw> draws = datasource.getDrawsForSurvey(surveyId, layer);

        datasource.close();

        String paths = "";

        for (Draw draw : draws) {
            ArrayList<PathPoint> recalculated = cloneList(draw.getArrayPath());

            for (PathPoint pathPoint : recalculated) {
                // mX and mY are applied after scaling, so the offsets themselves are not
                // multiplied by exportScale.
                pathPoint.scale(exportScale);
                pathPoint.translate(mX, mY);
            }

            paths += printPath(recalculated, draw);
        }

        return paths;
    }

    /**
     * @param pathArray ArrayList PathPoint
     * @param draw      Draw
     * @return String
     */
    private String printPath(ArrayList<PathPoint> pathArray, Draw draw) {
        // Keeps the low 24 bits as six hex digits and drops the alpha byte, e.g. 0xFF00FF00 gives
        // "#00FF00".
        String color = String.format("#%06X", (0xFFFFFF & draw.getColor()));
        String pathString = "<path ";

        // ERASER, PEN and any unknown tool share the default solid stroke. EDGE gets only an id
        // here, because its visible stroke comes from the <use> element below.
        switch (draw.getDrawTool()) {
            case Draw.EXTENSION:
                pathString += "fill=\"none\" stroke=\"" + color + "\" stroke-width=\"0.5mm\" stroke-dasharray=\"3,1\" ";
                break;
            case Draw.EDGE:
                pathString += "id=\"DRAW_" + draw.getUid() + "\"  ";
                break;
            case Draw.ANNOTATION:
                pathString += "fill=\"none\" stroke=\"" + color + "\" stroke-width=\"0.18mm\" ";
                break;
            case Draw.FILL:
                pathString += "fill=\"" + color + "\" stroke=\"none\" opacity=\"0.2\" ";
                break;
            case Draw.ERASER:
            case Draw.PEN:
            default:
                pathString += "fill=\"none\" stroke=\"" + color + "\" stroke-width=\"0.5mm\" ";
                break;
        }

        // pathArray must not be empty. A single point becomes a moveto with nothing drawn after
        // it.
        if (pathArray.size() == 1) {
            pathString += "d=\"M" + pathArray.get(0).x + "," + pathArray.get(0).y + "\" />";
        } else {
            pathString += "d=\"M" + pathArray.get(0).x + "," + pathArray.get(0).y;

            // Points come in groups of three after the first: indexes i-2 and i-1 are the control
            // points and i is the end. With 7 points the curves use (1,2,3) and (4,5,6).
            for (int i = 3; i < pathArray.size(); i += 3) {
                pathString += printPathPointCords(pathArray.get(i), pathArray.get(i - 2), pathArray.get(i - 1));
            }

            // The final straight segment reaches the last point even when it is not a curve end,
            // e.g. index 4 with 5 points. With 7 points it repeats point 6.
            pathString += " L" + pathArray.get(pathArray.size() - 1).x + "," + pathArray.get(pathArray.size() - 1).y;

            if (Draw.FILL == draw.getDrawTool())
                pathString += " Z";     //jeżeli polygon, to zamknąć poligona

            pathString += "\" />";

            // An EDGE path is placed in <defs> and drawn twice by reference: once as a stroke and
            // once as text along the path. Both references use "DRAW_<uid>", so the id must be
            // unique per draw.
            if (Draw.EDGE == draw.getDrawTool()) {
                pathString = "<defs>" + pathString + "</defs>"
                        + "<use xlink:href=\"#DRAW_" + draw.getUid() + "\" " +
                        "fill=\"none\" stroke=\"" + color + "\" stroke-width=\"0.25mm\" />"
                        + "<text style=\"font-family:'SpeleoUIS'; font-size:7pt;\">"
                        + "<textPath xlink:href=\"#DRAW_" + draw.getUid() + "\">"
                        + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"
                        + "</textPath></text>";
            }
        }

        return pathString;
    }

    /**
     * @param to       PathPoint
     * @param control1 PathPoint
     * @param control2 PathPoint
     * @return String
     */
    private String printPathPointCords(PathPoint to, PathPoint control1, PathPoint control2) {
        // Emits an SVG cubic Bezier command: two control points, then the end point.
        return " C" + (control1.x) + "," + (control1.y)
                + " " + (control2.x) + "," + (control2.y)
                + " " + (to.x) + "," + (to.y);
    }

    /**
     * Builds the SVG export of the survey: plan view (drawType 0) or profile view.
     *
     * @param drawType   int
     * @param zeroPointUid long
     * @return String Data to export to .SVG file.
     */
    public String resultsToSvg(int drawType, long zeroPointUid) {
        datasource.open();
        Vector<MeasurePoint> pointsList = datasource.getMeasuresForSurvey(MainSurvey.surveyId);
        datasource.close();

        int angle;
        // Plan view uses angle 0, while the profile view is projected at the current Graphic
        // angle.
        if (drawType == 0) angle = 0;
        else angle = Graphic.getAngle();

        String stringData = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
        stringData += "<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" " +
                "\"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n";
        // For example, angle 0 writes "270 - 90" and angle 90 writes "180 - 0".
        stringData += "<!-- angle: " + ((630 - angle) % 360) + " - " + ((450 - angle) % 360) + " -->\n";


        PointCalculate pc = new PointCalculate(pointsList);

        // Stored in the field because svgPlan/svgPrzekroj read rows by each point's index in
        // pointsList.
        cords = pc.recalculateCords(exportScale, angle, zeroPointUid);


        // The width spans the Y range and the height spans X (plan) or H (profile), plus 40 for
        // the 20-unit margin that the move offsets add on each side.
        int w = (int) Math.floor(pc.getMaxY() - pc.getMinY()) + 40;
        int h = (int) Math.floor(drawType == 0 ? pc.getMaxX() - pc.getMinX() : pc.getMaxH() - pc.getMinH()) + 40;

        // width/height are in mm and match the viewBox, so one user unit is one millimetre.
        stringData += "<svg version=\"1.1\" id=\"Layer_1\" xmlns=\"http://www.w3.org/2000/svg\" " +
                "xmlns:xlink=\"http://www.w3.org/1999/xlink\" x=\"0px\" y=\"0px\" " +
                "width=\"" + w + "mm\" height=\"" + h + "mm\" viewBox=\"0 0 " + w + " " + h + "\" "
                + "enable-background=\"new 0 0 " + w + " " + h + "\" xml:space=\"preserve\">\n";

        stringData += "<g>\n";
        stringData += "<desc></desc>\n";


        stringData += "<g>\n";

        // The first line is offset so the grid falls on multiples of exportScale. For example,
        // minY -13 with scale 4 starts at 21, and after the shift of 20 - floor(-13) = 33 that is
        // y = -12.
        for (double i = Math.ceil(Math.abs(pc.getMinY() % exportScale) + 20); i < w; i += exportScale) {
            stringData += svgLine(i, 0, i, h, 1, false, "#dddddd", "0.25mm");
        }

        // The same alignment for horizontal lines, measured from the top edge at maxX or maxH.
        for (double i = Math.floor(Math.abs((drawType == 0 ? pc.getMaxX() : pc.getMaxH()) % exportScale) + 20); i < h; i += exportScale) {
            stringData += svgLine(0, i, w, i, 1, false, "#dddddd", "0.25mm");
        }

        stringData += "</g>\n";

        // Cleared here because these fields keep the previous export's text otherwise.
        lines = "";
        labels = "";
        points = "";

        String draws = "";
        String crosSections = "";
        if (drawType == 0) {
            // Starts the walk at the first point, so the list must not be empty. The move offsets
            // put minY at 20 and, with the flipped axis, maxX at 20 from the top.
            svgPlan(pointsList.firstElement(), 20 - (int) Math.floor(pc.getMinY()), (int) Math.floor(pc.getMaxX()) + 20, 0, 0, pointsList);
            // The SVG position of the first point's coordinates, using the same shift as svgPlan,
            // passed as the offset for the drawings.
            float mX = (float) (cords[0][0] + 20 - Math.floor(pc.getMinY()));
            float mY = (float) (-cords[0][1] + 20 + Math.floor(pc.getMaxX()));
            draws = getDrawsForSurvey(MainSurvey.surveyId, mX, mY, -1);
            crosSections = getDrawsForSurvey(MainSurvey.surveyId, mX, mY, 500);
        } else {

            // The profile view uses truncating int casts instead of floor and includes no
            // drawings.
            svgPrzekroj(pointsList.firstElement(), 20 - (int) pc.getMinY(), (int) pc.getMaxH() + 20, 0, 0, pointsList);
        }

        // Later groups paint over earlier ones: drawings, then lines, points, labels and cross
        // sections on top.
        stringData += "<g>\n" + draws + "</g>\n";
        stringData += "<g>\n" + lines + "</g>\n";
        stringData += "<g>\n" + points + "</g>\n";
        stringData += "<g>\n" + labels + "</g>\n";
        stringData += "<g>\n" + crosSections + "</g>\n";
        stringData += "</g>\n</svg>";

        return stringData;
    }

    /**
     * Raw point.
     * Format: <circle cx="" cy="" r="" fill="" />
     *
     * @param cordX double
     * @param cordY double
     * @return String
     */
    private String svgPoint(double cordX, double cordY) {
        // String.format uses the default locale, so any ',' is turned back into '.', e.g. "12,50"
        // becomes "12.50".
        String point = "<circle cx=\""
                + String.format("%.2f", cordX).replaceAll(",", ".") + "\" cy=\""
                + String.format("%.2f", cordY).replaceAll(",", ".")
                + "\" r=\"0.2\" fill=\"#111111\" />\n";

        return point;
    }

    /**
     * Raw label.
     * Format: <text x="" y="" font-size="" fill="">name</text>
     *
     * @param cordX double
     * @param cordY double
     * @param name  String
     * @return String
     */
    private String svgLabel(double cordX, double cordY, String name) {
        // The label sits one unit to the right of its point.
        String label = "<text x=\"" + String.format("%.2f", 1 + cordX).replaceAll(",", ".") + "\" y=\""
                + String.format("%.2f", cordY).replaceAll(",", ".") + "\" font-size=\"3\" fill=\"#000000\">" + name + "</text>\n";

        return label;
    }

    /**
     * Raw line.
     * Format: <line fill="" stroke="" stroke-width="" x1="" y1="" x2="" y2="" />
     *
     * @param x1    double
     * @param y1    double
     * @param x2    double
     * @param y2    double
     * @param alpha double
     * @param isDashed boolean dashed line
     * @param color String
     * @param width String
     * @return String
     */
    private String svgLine(double x1, double y1, double x2, double y2
            , double alpha, boolean isDashed, String color, String width) {
        // Dashing and opacity are added only when needed; alpha 1 or more leaves out the opacity
        // attribute.
        String line = "<line fill=\"none\" stroke=\"" + color + "\" stroke-width=\"" + width + "\" ";
        if (isDashed) line += "stroke-dasharray=\"2,2\" ";
        if (alpha < 1.0) line += "opacity=\"" + String.format("%.2f", alpha).replaceAll(",", ".") + "\" ";
        line +=
                "x1=\"" + String.format("%.2f", x1).replaceAll(",", ".") + "\" "
                        + "y1=\"" + String.format("%.2f", y1).replaceAll(",", ".") + "\" "
                        + "x2=\"" + String.format("%.2f", x2).replaceAll(",", ".") + "\" "
                        + "y2=\"" + String.format("%.2f", y2).replaceAll(",", ".") + "\" />\n";

        return line;
    }

    /**
     * Adding sequence of point profile view to print string
     *
     * @param moveY      int
     * @param moveH      int
     * @param mData      MeasurePoint
     * @param pointsList Vector MeasurePoint
     * @param startY     double
     * @param startH     double
     */
    private void svgPrzekroj(MeasurePoint mData, int moveY, int moveH, double startY, double startH, Vector<MeasurePoint> pointsList) {
        // Looks the point up by position so it reads the matching cords row.
        int position = pointsList.indexOf(mData);

        // Averaged points are never drawn, and splays only when Graphic.showSurtaxes is set.
        // Children are still visited either way.
        if ((!mData.wasUsedToAverage() && (Graphic.showSurtaxes || mData.isShotTo()))) {

            // Rotates the azimuth by the view angle so it is measured against the projection
            // plane.
            double newAzimuth = (mData.getAzimuth() + Graphic.getAngle() + 270) % 360;

            // Opacity depends on how much a splay points across the plane: 30 gives 0.67, 90 gives
            // 0, 180 gives 1, 200 gives 0.78 and 270 gives 0.
            double alpha = newAzimuth / 90.;

            if (alpha < 1.) {
                alpha = 1. - alpha;

            } else if (alpha >= 2 && alpha <= 3.) {
                alpha = 3. - alpha;

            } else {
                alpha -= Math.floor(alpha);
            }

            String color = "#111111";

            // Shots get a point and a label. Splays get one of two colours depending on which side
            // of the plane they point.
            if (mData.isShotTo()) {
                points += svgPoint(cords[position][0] + moveY, -cords[position][2] + moveH);
                labels += svgLabel(cords[position][0] + moveY, -cords[position][2] + moveH, mData.getStringId());

            } else {
                if (newAzimuth > 180) {
                    color = "#5674b9";
                } else {
                    color = "#00aeef";
                }
            }

            // Draws from the parent's position to this point. Heights are negated so that up in
            // the cave is up in SVG.
            lines += svgLine(moveY + startY, -startH + moveH, cords[position][0] + moveY,
                    -cords[position][2] + moveH, mData.isShotTo() ? 1 : alpha, !mData.isShotTo(), color, "0.18mm");
        }

        // Children start from this point's coordinates, so the recursion goes as deep as the point
        // tree.
        if (mData.hasChildren()) {
            for (MeasurePoint mp : mData.getChildren()) {
                svgPrzekroj(mp, moveY, moveH, cords[position][0], cords[position][2], pointsList);
            }
        }
    }

    /**
     * Adding sequence of point plan view to print string
     *
     * @param moveY      int
     * @param moveX      int
     * @param mData      MeasurePoint
     * @param pointsList Vector MeasurePoint
     * @param startY     double
     * @param startX     double
     */
    private void svgPlan(MeasurePoint mData, int moveY, int moveX, double startY, double startX, Vector<MeasurePoint> pointsList) {
        int position = pointsList.indexOf(mData);

        if ((!mData.wasUsedToAverage() && (Graphic.showSurtaxes || mData.isShotTo()))) {

            // Steeper splays fade: inclination 0 gives 1, ±45 gives 0.5 and ±90 gives 0. Shots are
            // always drawn at full opacity.
            double alpha = 1 - Math.abs((mData.getInclination()) / 90);

            String color = "#111111";

            if (mData.isShotTo()) {
                points += svgPoint(cords[position][0] + moveY, -cords[position][1] + moveX);
                labels += svgLabel(cords[position][0] + moveY, -cords[position][1] + moveX, mData.getStringId());

            } else {
                // Splays get one of two colours depending on whether they point down or up.
                if (mData.getInclination() < 0) {
                    color = "#5674b9";
                } else {
                    color = "#00aeef";
                }
            }

            // Draws from the parent's plan position to this point, with X negated so that larger X
            // is higher on the page.
            lines += svgLine(moveY + startY, -startX + moveX, cords[position][0] + moveY,
                    -cords[position][1] + moveX, mData.isShotTo() ? 1 : alpha, !mData.isShotTo(), color, "0.18mm");

        }

        // Each child starts from this point's plan coordinates.
        if (mData.hasChildren()) {
            for (MeasurePoint mp : mData.getChildren()) {
                svgPlan(mp, moveY, moveX, cords[position][0], cords[position][1], pointsList);
            }
        }
    }
}
