/*
 * Exports one survey to Therion. resultsToTh produces a .th centreline file, and resultsToTh2
 * produces a .th2 drawing scrap for either the plan or the extended elevation. Both load the
 * survey, its cave and its measurements in a single open/close of the data source, and both name
 * the survey or scrap from the normalised cave name plus the survey id. The scrap combines drawn
 * polylines, station points computed by PointCalculate and text labels. The two static settings
 * are shared by every instance and control Bezier simplification of lines and the drawing units
 * per metre.
 */
package com.lanroto.qave.data.format;

import android.content.Context;
import android.hardware.GeomagneticField;

import androidx.annotation.NonNull;

import com.lanroto.qave.common.Codes;
import com.lanroto.qave.data.Cave;
import com.lanroto.qave.data.Draw;
import com.lanroto.qave.data.MeasurePoint;
import com.lanroto.qave.data.NormalizeLetter;
import com.lanroto.qave.data.PathPoint;
import com.lanroto.qave.data.PointCalculate;
import com.lanroto.qave.data.Survey;
import com.lanroto.qave.data.Symbol;
import com.lanroto.qave.data.bezier.BezierCurve;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class Therion extends Format {

    /**
     * When true, each drawn line is passed through BezierCurve.path2Bezier before export; when
     * false the stored points are used as they are.
     */
    public static boolean flattenTh2Lines = false;
    /**
     * Drawing units per metre. The value is written into the scrap header as "-scale [100 1 m]",
     * passed to recalculateCords, and passed to scale() on every line and label point.
     */
    public static int therionOutputScale = 100;

    public Therion(Context context, long surveyId) {
        super(context, surveyId);
    }

    @Override
    public void dataToFile(File file) throws Exception {
        // The text is built inside the try, so the stream is closed in finally even if building it
        // throws.
        FileOutputStream outputStream = new FileOutputStream(file);
        try {
            outputStream.write(resultsToTh().getBytes());
            outputStream.flush();
        } finally {
            outputStream.close();
        }
    }

    /**
     * type must be Codes.GRAPHIC_PLAN or Codes.GRAPHIC_EXTENDED_ELEVATION; for any other value an
     * empty file is written.
     */
    public void dataToFileTH2(File file, int type, long entranceUid) throws Exception {

        FileOutputStream outputStream = new FileOutputStream(file);
        try {
            outputStream.write(resultsToTh2(type, entranceUid).getBytes());
            outputStream.flush();
        } finally {
            outputStream.close();
        }
    }

    // Convert Qave data to therion format
    // Return value is a String with therion format code
    private String resultsToTh() {

        datasource.open();
        Survey survey = datasource.getSurvey(surveyId);
        // A negative cave id leaves cave null, which empties the cave part of the name and
        // suppresses the declination.
        Cave cave = survey.getCaveId() < 0 ? null : datasource.getCave(survey.getCaveId());
        Vector<MeasurePoint> measurements = datasource.getMeasuresForSurvey(survey.getId());
        datasource.close();

        String data = "";
        data += "encoding utf-8\n";
        data += getExportComment() + "\n";

        // The same naming rule as the Survex export applies: "Big Cave 2" with survey 7 gives
        // "bigcave2_7".
        String caveName = NormalizeLetter.substitutePolishLettersWithNormal(cave != null ? cave.getName() : "")
                .replaceAll("[^a-zA-Z0-9]", "").toLowerCase() + "_" + survey.getId();

        data += "survey " + caveName;
        // The trailing backslash continues the survey line, so the title and declination options
        // belong to the same command. Newlines in the description become spaces so the quoted
        // title stays on one line.
        if (survey.getDescription().length() > 0) {
            data += " \\\n-title \"" +
                    survey.getDescription().replaceAll("\n", " ") + "\"";
        }

        GeomagneticField geomagneticField = null;
        if (cave != null && cave.getLatitude() != -1000 && cave.getLongitude() != -1000 && !Double.isNaN(cave.getAltitude())) {
            geomagneticField = new GeomagneticField(
                    cave.getLatitude().floatValue(),
                    cave.getLongitude().floatValue(),
                    cave.getAltitude().floatValue(),
                    survey.getDate().getTimeInMillis()
            );
        }
        // The declination is omitted when there is no cave or its position is incomplete.
        if (geomagneticField != null) {
            data += " \\\n-declination [" + String.format(Locale.ROOT, "%.2f", geomagneticField.getDeclination()) + " degrees]";
        }

        data += "\n\n" +
                "centerline\n";

        // Each line of the team text becomes its own team entry.
        String[] teams = survey.getTeam().split("\n");

        for (String team : teams) {
            data += "team \"" + team + "\"\n";
        }

        data += "date " + Survey.formatDateToDb(survey.getDate(), "yyyy.MM.dd") + "\n";
        data += "data normal from to tape compass clino\n";

        String shots = "";
        String splays = "";

        // Shots starting at "-" are skipped, splays folded into an average are dropped, and a
        // splay's to-station is "-". A multi-line description stays a comment because every
        // continuation line is prefixed with "#".
        for (MeasurePoint measure : measurements) {

            if (measure.isShotTo()) {
                if (!measure.getStart().equals("-")) {
                    shots += measure.getStart() + " "
                            + measure.getEnd() + " "
                            + String.format(Locale.ROOT, "%.3f", measure.getDistance()) + " "
                            + String.format(Locale.ROOT, "%.3f", measure.getAzimuth()) + " "
                            + String.format(Locale.ROOT, "%.3f", measure.getInclination());
                    if (!measure.getDescription().equals("")) {
                        shots += " #" + measure.getDescription().replaceAll("\n", "\n#");
                    }
                    shots += "\n";
                }
            } else {
                if (!measure.wasUsedToAverage()) {
                    splays += measure.getStart() + " - "
                            + String.format(Locale.ROOT, "%.3f", measure.getDistance()) + " "
                            + String.format(Locale.ROOT, "%.3f", measure.getAzimuth()) + " "
                            + String.format(Locale.ROOT, "%.3f", measure.getInclination());
                    if (!measure.getDescription().equals("")) {
                        splays += " #" + measure.getDescription().replaceAll("\n", "\n#");
                    }
                    splays += "\n";
                }
            }
        }

        // Inside the centreline, all shots come before all splays, and each group is separated by
        // a blank line.
        data += "\n" + shots + "\n" + splays + "\n";
        data += "endcenterline\n";
        data += "endsurvey\n";

        return data;
    }


    @NonNull
    private String getExportComment() {
        // Stamps the current time of export, not the survey date, so repeated exports of the same
        // data differ in this line.
        String YMDHMS = "yyyy.MM.dd HH:mm:ss";
        SimpleDateFormat formatDate = new SimpleDateFormat(YMDHMS, Locale.US);
        String date = formatDate.format(new Date());
        return ("# Created at " + date + " by Qave ver. 2.2.421 rev. 2.2.4\n");
    }


    // Convert Qave data to Therion *.th2 format
    // Return value is a String with therion format code
    public String resultsToTh2(int mode, long entranceUid) {

        // Any other mode returns an empty string before the data source is opened.
        if ((mode != Codes.GRAPHIC_PLAN) && (mode != Codes.GRAPHIC_EXTENDED_ELEVATION)) return "";

        datasource.open();
        Survey survey = datasource.getSurvey(surveyId);
        Cave cave = survey.getCaveId() < 0 ? null : datasource.getCave(survey.getCaveId());
        Vector<MeasurePoint> measurements = datasource.getMeasuresForSurvey(survey.getId());
        datasource.close();

        // Recalculate point coordinates
        PointCalculate pointcalculate = new PointCalculate(
                (Vector<MeasurePoint>) measurements.clone());
        // One coordinate row is returned per measurement. getPointsForTherionSurvey pairs row i
        // with measurements.get(i), so the rows must follow the order of measurements.
        double[][] out = pointcalculate.recalculateCords(therionOutputScale, 0, 0.0, entranceUid);

        // Retrieve polylines
        ArrayList<Draw> draws = getDrawsFromDataSource(survey.getId(), (Codes.GRAPHIC_PLAN == mode) ? -1 : 361);

        // Retrieve symbols
        ArrayList<Symbol> symbols = getSymbolsFromDataSource(survey.getId(), (Codes.GRAPHIC_PLAN == mode) ? -1 : 361);

        String data = "";
        data += "encoding utf-8\n";
        data += getExportComment() + "\n";

        String caveName = NormalizeLetter.substitutePolishLettersWithNormal(cave != null ? cave.getName() : "")
                .replaceAll("[^a-zA-Z0-9]", "").toLowerCase() + "_" + survey.getId();

        // The scrap name adds _plan or _ee to the survey name. The -scale option declares
        // therionOutputScale units per metre, matching the scaling applied to lines and labels.
        data += "scrap " + caveName + ((Codes.GRAPHIC_PLAN == mode) ? "_plan" : "_ee") +
                " -projection " + ((Codes.GRAPHIC_PLAN == mode) ? "plan" : "extended") +
                " -scale [" + therionOutputScale + " 1 m]\n\n";

        // Lines are written first, then station points, then labels, and each block is followed by
        // a blank line.
        data += getDrawsForTherionSurvey(draws) + "\n";
        data += getPointsForTherionSurvey(out, measurements, mode) + "\n";
        data += getSymbolsForTherionSurvey(symbols) + "\n";

        data += "endscrap\n";
        return data;
    }

    // Convert Qave polyline set to therion line objects
    // Return value is a String with therion format code
    private String getDrawsForTherionSurvey(ArrayList<Draw> arrayDraws) {
        String th2Code = "";

        for (Draw drawObject : arrayDraws) {
            th2Code += getTh2Line(drawObject);
        }

        return th2Code;
    }

    // Convert Qave survey stations to therion point objects
    // Return value is a String with therion format code
    private String getPointsForTherionSurvey(double[][] out, Vector<MeasurePoint> measurements, int mode) {
        String th2Code = "";

        // Only measurements that are shots get a station point. The plan uses columns 0 and 1 of
        // each row as x and y, while the extended elevation uses column 3 as x and column 2 as y.
        for (int i = 0; i < out.length; ++i) {
            if (measurements.get(i).isShotTo()) {
                if (Codes.GRAPHIC_PLAN == mode) {
                    th2Code += "point " + out[i][0] + " " + out[i][1] + " station -name " + measurements.get(i).getStringIdWithLabel() + "\n";
                } else {
                    th2Code += "point " + out[i][3] + " " + out[i][2] + " station -name " + measurements.get(i).getStringIdWithLabel() + "\n";
                }
            }
        }
        return th2Code;
    }

    // Convert Qave labels to therion point objects
    // Return value is a String with therion format code
    private String getSymbolsForTherionSurvey(ArrayList<Symbol> arraySymbols) {
        String th2Code = "";

        for (Symbol it : arraySymbols) {

            // The position is scaled and its y negated, the same treatment the line points receive
            // in getTh2Line.
            PathPoint value = it.getPosition();
            value.scale(therionOutputScale);
            value.y *= -1;

            // Types listed in Symbol.SYMBOLS are not written. Any other type text becomes a label,
            // with newlines turned into spaces and the id built from the symbol's uid.
            if (!Symbol.SYMBOLS.containsKey(it.getType())) {
                th2Code += "point " + value.x + " " + value.y + " label -id label-" + it.getUid() +
                        " -text \"" + it.getType().replaceAll("\n", " ") + "\"\n";
            }
        }
        return th2Code;
    }

    // Convert Qave polyline to therion Th2 line code
    // Return value is a String with poly line therion format code
    private String getTh2Line(Draw drawObject) {
        ArrayList<PathPoint> arrayPath;
        // In both branches the points handled below come from cloneList, and each one is scaled
        // and has its y negated before output.
        if (flattenTh2Lines) {
            // Simplify lines using Bezier curves
            BezierCurve bezierCurve = new BezierCurve(1.0);
            arrayPath = bezierCurve.path2Bezier(cloneList(drawObject.getArrayPath()));
        } else {
            arrayPath = cloneList(drawObject.getArrayPath());
        }
        for (PathPoint value : arrayPath) {
            value.scale(therionOutputScale);
            value.y *= -1;
        }

        // Skip lines with a single point or two points at the same location
        if ((arrayPath.size() == 1) ||
                (arrayPath.size() == 2) && (arrayPath.get(0).x == arrayPath.get(1).x) && (arrayPath.get(0).y == arrayPath.get(1).y)) {
            return "";
        }

        String th2Code = "";
        // Extension lines become presumed walls, edges become pits, annotations and fills become
        // borders, and any other tool becomes a plain wall.
        switch (drawObject.getDrawTool()) {
            case Draw.EXTENSION:
                th2Code += "line " + "wall -subtype presumed";
                break;
            case Draw.EDGE:
                th2Code += "line " + "pit";
                break;
            case Draw.ANNOTATION:
                th2Code += "line " + "border";
                break;
            case Draw.FILL:
                th2Code += "line " + "border";
                // Water borders need more than four points
                if (arrayPath.size() <= 4) {
                    return "";
                }
                break;
            default:
                th2Code += "line " + "wall";
                break;
        }

        // A line is closed when it has at least five points and its first and last points
        // coincide. A fill is always closed, since the area block below is built on it.
        if (((arrayPath.size() >= 5) && (arrayPath.get(0).x == arrayPath.get(arrayPath.size() - 1).x) &&
                (arrayPath.get(0).y == arrayPath.get(arrayPath.size() - 1).y)) ||
                (Draw.FILL == drawObject.getDrawTool())) {
            th2Code += " -close on";
        }
        th2Code += " -id line-" + drawObject.getUid() + "\n";

        // Points are written as Bezier segments of three points each, starting with the first point
        th2Code += arrayPath.get(0).x + " " + arrayPath.get(0).y + "\n";
        // Each step uses points i-2 and i-1 as control points and point i as the anchor. With 7
        // points, segments (1,2,3) and (4,5,6) are written, then point 6 again as the end. With 5
        // points only (1,2,3) is a curve and point 4 follows as a plain point. A fill ends with
        // point 0 instead.
        for (int i = 3; i < arrayPath.size(); i += 3) {
            th2Code += getTh2LineSegment(arrayPath.get(i), arrayPath.get(i - 2), arrayPath.get(i - 1));
        }

        // Water lines end at the first point, others at the last one
        if (Draw.FILL == drawObject.getDrawTool()) {
            th2Code += arrayPath.get(0).x + " " + arrayPath.get(0).y + "\n";
        } else {
            th2Code += arrayPath.get(arrayPath.size() - 1).x + " " + arrayPath.get(arrayPath.size() - 1).y + "\n";
        }

        th2Code += "endline\n\n";

        // Add a corresponding area object if a line is a water border
        if (Draw.FILL == drawObject.getDrawTool()) {
            // The area refers to its border by the same line-<uid> id that was written in the line
            // header.
            th2Code += "area water\n";
            th2Code += "line-" + drawObject.getUid() + "\n";
            th2Code += "endarea\n\n";
        }

        return th2Code;
    }

    // Format cubic Bezier curve segment from three points
    // Return value is a String with therion parameters to insert into line object
    private String getTh2LineSegment(PathPoint point1, PathPoint point2, PathPoint point3) {

        // The two control points are written first, followed by the anchor point

        return point2.x + " " + point2.y + " " + point3.x + " " +
                point3.y + " " + point1.x + " " + point1.y + "\n";

    }
}
