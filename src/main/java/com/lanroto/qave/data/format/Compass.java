/*
 * Builds a plain-text table of one survey's shots and writes it to a file: dataToFile asks
 * resultsToDat for the whole text and writes it as bytes, closing the stream even when the write
 * fails. resultsToDat opens the shared datasource and reads the survey, its optional cave and its
 * points. It then builds a fixed header followed by one tab-separated row per shot, and closes the
 * datasource in a finally block.
 */
package com.lanroto.qave.data.format;

import android.content.Context;

import com.lanroto.qave.common.Units;
import com.lanroto.qave.data.Cave;
import com.lanroto.qave.data.MeasurePoint;
import com.lanroto.qave.data.MeasurePointLRUD;
import com.lanroto.qave.data.Survey;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

public class Compass extends Format {

    public Compass(Context context, long surveyId) {
        super(context, surveyId);
    }

    @Override
    public void dataToFile(File file) throws Exception {
        FileOutputStream s_out = new FileOutputStream(file);
        try {
            // getBytes uses the platform default charset, so non-ASCII names depend on the device
            // setting.
            s_out.write(resultsToDat().getBytes());
            s_out.flush();
        } finally {
            s_out.close();
        }
    }

    private String resultsToDat() {

        datasource.open();
        try {
            Survey survey = datasource.getSurvey(surveyId);
            // A negative cave id means the survey has no cave, so the first header line is left
            // empty.
            Cave cave = survey.getCaveId() < 0 ? null : datasource.getCave(survey.getCaveId());
            Vector<MeasurePoint> points = datasource.getMeasuresForSurvey(survey.getId());

            // Newlines in the description become spaces and newlines in the team become ", ", so
            // each header field stays on its own single line.
            String result = (cave != null ? cave.getName() : "") + '\n' +
                    "SURVEY NAME: " + survey.getId() + '\n' +
                    "SURVEY DATE: " + Survey.formatDateToDb(survey.getDate(), "M d yyyy") +
                    "\t COMMENT: " + survey.getDescription().replaceAll("\n", " ") + '\n' +
                    "SURVEY TEAM:\n" + survey.getTeam().replaceAll("\n", ", ") + '\n' +
                    "DECLINATION: 0.00\tFORMAT: DMMDLRUDLADNF\tCORRECTIONS: 0.00 0.00 0.00\n\n" +
                    "FROM\tTO\tLENGTH\tBEARING\tINC\tLEFT\tUP\tDOWN\tRIGHT\tFLAGS\tCOMMENTS\n\n";

            // name of station that stands before branch
            String curStartPoint = "";
            // The letter suffix counts side shots per start station and starts again whenever the
            // start station changes between consecutive side shots.
            String splaySuffix = "";
            for (MeasurePoint point : points) {
                // Points that were folded into an average are skipped, so only the averaged shot
                // gets a row.
                if (point.wasUsedToAverage())
                    continue;
                MeasurePointLRUD lrud = datasource.getLrudForMeasurePoint(point.getUid());

                // A point without a previous point is written as coming from station "0".
                result += (point.getPrev() != null ? point.getPrev().getStringIdWithLabel() : "0");
                // add end station name
                if (point.isShotTo()) {
                    // normal point
                    result += "\t" + point.getStringIdWithLabel();
                } else {
                    if (!curStartPoint.equals(point.getStart())) {
                        curStartPoint = point.getStart();
                        splaySuffix = "";
                    }
                    // A side shot has no station of its own, so its end name is built from its start
                    // station and a letter: "5a", "5b", ...
                    splaySuffix = letterIncrement(splaySuffix.toCharArray());
                    result += "\t" + curStartPoint + splaySuffix;
                }

                // add shot data
                result += "\t" + Units.toFeet(point.getCalculatedDistance()) +
                        "\t" + point.getCalculatedAzimuth() +
                        "\t" + point.getCalculatedInclination();

                // Passage sizes are written in L, U, D, R order to match the header, each
                // converted to feet. A NaN dimension is written as "0", and a point with no LRUD
                // record gets four zeros.
                if (lrud != null)
                    result += "\t" + (Double.isNaN(lrud.getL()) ? "0" : Units.toFeet(lrud.getL())) +
                            "\t" + (Double.isNaN(lrud.getU()) ? "0" : Units.toFeet(lrud.getU())) +
                            "\t" + (Double.isNaN(lrud.getD()) ? "0" : Units.toFeet(lrud.getD())) +
                            "\t" + (Double.isNaN(lrud.getR()) ? "0" : Units.toFeet(lrud.getR()));
                else
                    result += "\t" + "0\t0\t0\t0";

                // Side shots get the flag text "#|L#" in the flags column, and normal shots leave
                // it empty.
                result += "\t" + (point.isShotTo() ? "" : "#|L#");

                result += "\t" + point.getDescription().replaceAll("\n", " ") + '\n';

            }

            return result;
        } finally {
            datasource.close();
        }
    }
}
