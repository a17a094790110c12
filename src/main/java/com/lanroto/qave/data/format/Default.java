/*
 * Writes a survey's points as tab-separated text and reads such text back into the datasource.
 * dataToFile writes a "prefix:<surveyId>" header, then one row per point (id, start, end, flag,
 * distance, azimuth, inclination), with any description on following lines that start with "###".
 * dataFromFile runs in one datasource transaction. It first tries translateCaveDataLine and, if
 * that throws or yields no points, retries the file with translateSniperDataLine, which passes
 * each line to the static insertPointFromStringToDb.
 */
package com.lanroto.qave.data.format;

import android.content.Context;

import com.lanroto.qave.data.MeasurePoint;
import com.lanroto.qave.db.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class Default extends Format {

    /**
     * The same divider is used by the writer and by both readers, so changing it breaks reading of
     * files already written.
     */
    private static final String DATA_DIVIDER = "\t";

    public Default(Context context, long surveyId) {
        super(context, surveyId);
    }

    @Override
    public void dataToFile(File file) throws Exception {

        Vector<MeasurePoint> points = getMeasurementsFromDataSource(surveyId);

        FileOutputStream stream = new FileOutputStream(file);

        try {
            // For survey 7 the header is "prefix:7", and translateCaveDataLine turns it back into
            // the prefix "7." that it strips from station names.
            String header = "prefix:" + surveyId + '\n';
            stream.write(header.getBytes());

            for(MeasurePoint point : points) {

                // A start of "-" and an empty end are written without the prefix. For prefix 7, id
                // "3", start "2", empty end, shot flag true and 10.0/90.0/-5.0, the row is
                // "7.3\t7.2\t\ttrue\t10.0\t90.0\t-5.0\t" followed by a newline. An averaged point
                // also writes true.
                String line = point.getPrefix() + "." +
                            point.getStringIdWithLabel() + DATA_DIVIDER +
                            (point.getStart().equals("-") ? "" : (point.getPrefix() + ".")) +
                            point.getStart() + DATA_DIVIDER +
                            (point.getEnd().equals("") ? "" : (point.getPrefix() + ".")) +
                            point.getEnd() + DATA_DIVIDER +
                            (point.isShotTo() || point.wasUsedToAverage()) + DATA_DIVIDER +
                            point.getDistance() + DATA_DIVIDER +
                            point.getAzimuth() + DATA_DIVIDER +
                            point.getInclination() + DATA_DIVIDER +
                            "\n";
                if(!point.getDescription().equals("")) {
                    // Every description line gets the "###" marker, so "a\nb" becomes
                    // "###a\n###b\n", which the reader strips again.
                    line += "###" + point.getDescription().replaceAll("\n", "\n###") + '\n';
                }
                stream.write(line.getBytes());
            }
            stream.flush();
        } finally {
            stream.close();
        }
    }

    @Override
    public void dataFromFile(File file) throws Exception {

        datasource.open();
        // The transaction starts before the file is opened. If opening fails, the transaction is
        // ended without commit and the datasource is closed before rethrowing.
        datasource.beginTransaction();
        FileInputStream stream;
        try {
            stream = new FileInputStream(file);
        } catch (Throwable e) {
            datasource.endTransaction(false);
            datasource.close();
            throw e;
        }
        InputStreamReader stream_reader = new InputStreamReader(stream);
        BufferedReader reader = new BufferedReader(stream_reader);
        try {
            // This parser deletes the survey's existing points before reading.
            translateCaveDataLine(reader);
            // A file that gives no point, an empty one too, is refused like a wrong one.
            if (datasource.getMeasuresForSurvey(surveyId).isEmpty()) throw new Exception("no points");
            datasource.endTransaction(true);
        } catch (Throwable e) {
            // On failure, fall back to the Sniper format, read again from the start of the file
            // after the rows of the failed parse are dropped. The import commits only if that
            // produced at least one point; otherwise the first error is rethrown.
            stream.close();
            datasource.deleteAllMeasuresForSurvey(surveyId);
            stream = new FileInputStream(file);
            translateSniperDataLine(new BufferedReader(new InputStreamReader(stream)));
            Vector<MeasurePoint> points = datasource.getMeasuresForSurvey(surveyId);
            if (points.size() > 0) {
                datasource.endTransaction(true);
            } else {
                datasource.endTransaction(false);
                throw e;
            }
        } finally {
            // Closes whichever stream is current, which after a fallback is the second one, since
            // the first was closed before reopening the file.
            datasource.close();
            stream.close();
        }
    }

    /**
     * Reads prefix, data and "###" description lines. A description collected from "###" lines is
     * attached to the most recently created point when the next data row or the end of input is
     * reached. Rows with fewer than seven fields throw, which sends dataFromFile to its fallback.
     */
    private void translateCaveDataLine(BufferedReader reader) throws Exception {
        datasource.deleteAllMeasuresForSurvey(surveyId);
        Vector<MeasurePoint> pointsToBeParents = new Vector<MeasurePoint>();
        String prefix = null;
        long newPoint = -1;
        boolean descriptionLine = false;
        String description = "";
        String line;
        while ((line = reader.readLine()) != null) {
            if(line.equals(""))
                continue;

            // The marker holds for this one line only and is cleared after every non-prefix line.
            if (line.matches("^###.*")) {
                descriptionLine = true;
            }

            if (line.matches("^prefix:.*")) {
                prefix = line.replace("prefix:", "") + ".";
            } else {

                if (!descriptionLine) {
                    if (!description.equals("")) {
                        // replaceFirst removes the leading newline that each appended description
                        // line brings.
                        datasource.updateMeasurePointDescription(newPoint, description.replaceFirst("\n", ""));
                        description = "";
                    }
                    String[] pointData = line.split(DATA_DIVIDER);
                    // A row with fewer than two tab-separated fields is split on ":" instead.
                    if(pointData.length < 2) {
                        pointData = line.split(":");
                    }
                    // For example, the row "7.4\t7.4\t7.2\t..." has id equal to start and a
                    // non-empty end, so its parent becomes "7.2", which is "2" after the prefix is
                    // stripped.
                    boolean doubles = pointData[0].equals(pointData[1]);
                    boolean notAverage = !pointData[2].equals("") && !pointData[2].equals("-");
                    // if it's average of more than one points, it's not shotTo
                    boolean shotTo = (Boolean.parseBoolean(pointData[3])) && !notAverage;
                    String parent = doubles && notAverage ? pointData[2] : pointData[1];
                    String child = pointData[0];
                    if (prefix != null) {
                        if (parent.startsWith(prefix)) parent = parent.substring(prefix.length());
                        if (child.startsWith(prefix)) child = child.substring(prefix.length());
                    }
                    // A negative result is taken below as "parent not created yet".
                    long parentId = datasource.getParentUid(parent, surveyId);
                    newPoint = datasource.createMeasurePoint(surveyId,
                            parentId,
                            child,
                            description,
                            Double.parseDouble(pointData[4]),
                            Double.parseDouble(pointData[5]),
                            Double.parseDouble(pointData[6]),
                            0,
                            doubles,
                            notAverage,
                            shotTo);

                    // Only an averaging row can resolve waiting points: each queued point whose
                    // stored parent name equals this child is re-parented to the new point and
                    // leaves the queue.
                    if (pointsToBeParents.size() > 0 && notAverage) {
                        for (int i = 0; i < pointsToBeParents.size(); ++i) {
                            if (pointsToBeParents.get(i).getDescription().equals(child)) {
                                datasource.updateMeasurePointParent(pointsToBeParents.get(i).getUid(), newPoint);
                                pointsToBeParents.remove(i);
                                // stay on the same index after removal
                                --i;
                            }
                        }
                    }

                    // A point whose parent is not known yet is queued, unless it is the root
                    // station "0" or "0.0". A bare MeasurePoint serves as holder, and its
                    // description field carries the parent name rather than a real description.
                    if (parentId < 0l && !child.equals("0") && !child.equals("0.0")) {
                        MeasurePoint toBeParent = new MeasurePoint(null);
                        toBeParent.setUid(newPoint);
                        toBeParent.setDescription(parent);
                        pointsToBeParents.add(toBeParent);
                    }
                } else {
                    // substring(3) drops the "###" marker.
                    description += '\n' + line.substring(3);
                }
                descriptionLine = false;
            }
        }
        // Attaches a description that follows the last data row.
        if (!description.equals("")) {
            datasource.updateMeasurePointDescription(newPoint, description.replaceFirst("\n", ""));
        }
    }

    /**
     * Skips blank lines and "Unit=" lines and inserts every other line. On any error it ends the
     * transaction without commit and closes the datasource before rethrowing.
     */
    private void translateSniperDataLine(BufferedReader reader) throws Exception {
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if(line.equals("") || line.matches("^Unit=.*"))
                    continue;
                insertPointFromStringToDb(datasource, line, surveyId);
            }
        } catch (Throwable e) {
            datasource.endTransaction(false);
            datasource.close();
            throw e;
        }
    }

    static public void insertPointFromStringToDb(DataSource datasource, String line, long surveyId) {
        String[] args = line.split(DATA_DIVIDER);
        // Lines with fewer than five tab-separated fields are ignored without error.
        if (args.length < 5)
            return;
        String from = args[0].trim();
        String to = args[1].trim();
        // A "to" like "12:a" or "B3:x" (optional letters, digits, a colon, letters) marks a side
        // shot, which is stored under the "from" name.
        boolean shotTo = !to.matches("([A-Za-z])*[0-9]+:[A-Za-z]+");
        // A field that is not a number throws NumberFormatException, which ends the whole fallback
        // import.
        double distance = Double.parseDouble(args[2].trim());
        double azimuth = Double.parseDouble(args[3].trim());
        double inclination = Double.parseDouble(args[4].trim());
        long parentId = datasource.getParentUid(from, surveyId);
        // When the "from" station is unknown, a root point with that name and zero readings is
        // created to act as the parent. A zero-length, zero-angle row takes the "to" station as
        // its parent if that station already exists.
        if (parentId < 0) {
            if (distance == 0 && azimuth == 0 && inclination == 0) {
                if ((parentId = datasource.getParentUid(to, surveyId)) != -1) {
                    to = from;
                    from = to;
                } else {
                    parentId = datasource.createMeasurePoint(surveyId, -1, from, "", 0, 0, 0, 0, false, true, false);
                }
            } else {
                parentId = datasource.createMeasurePoint(surveyId, -1, from, "", 0, 0, 0, 0, false, true, false);
            }
        }
        datasource.createMeasurePoint(surveyId, parentId, shotTo ? to : from, "", distance, azimuth, inclination, 0, false, shotTo, false);
    }
}
