/*
 * Writes one survey as Walls .srv text, built in memory and written in a single call with the
 * stream closed in finally. The header fixes metres, the distance-azimuth-vertical column order
 * and degrees, and prefixes stations with the survey id. Team and description are carried as ';'
 * comment lines. All shots, then all splays, follow in stored order.
 */
package com.lanroto.qave.data.format;

import android.content.Context;

import com.lanroto.qave.data.MeasurePoint;
import com.lanroto.qave.data.Survey;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Vector;

public class Walls extends Format {

    public Walls(Context context, long surveyId) {
        super(context, surveyId);
    }

    @Override
    public void dataToFile(File file) throws Exception {
        FileOutputStream outputStream = new FileOutputStream(file);
        try {
            outputStream.write(resultsToSrv().getBytes());
            outputStream.flush();
        } finally {
            outputStream.close();
        }
    }

    private String resultsToSrv() {

        datasource.open();
        Survey survey = datasource.getSurvey(surveyId);
        Vector<MeasurePoint> measurements = datasource.getMeasuresForSurvey(survey.getId());
        datasource.close();

        String data = "";

        // order=DAV must match the column order of the rows below: distance, azimuth, then
        // inclination.
        data += "#units meters order=DAV\n";
        data += "#Units A=D V=D\n";
        data += "#Prefix " + survey.getId() + "\n\n";

        data += "#date " + Survey.formatDateToDb(survey.getDate()) + "\n";
        data += ";team " + survey.getTeam().replaceAll("\n", ", ") + "\n";
        // Every line of a multi-line description gets its own ';', so no part of it is read as
        // data.
        data += ";" + survey.getDescription().replaceAll("\n", "\n;") + "\n";

        String shots = "";
        String splays = "";

        // Shots starting at "-" and splays already used in an average are left out, and splays use
        // "-" as their to-station.
        for (MeasurePoint measure : measurements) {

            if (measure.isShotTo()) {
                if (!measure.getStart().equals("-")) {
                    shots += measure.getStart() + "\t"
                            + measure.getEnd() + "\t"
                            + String.format(Locale.ROOT, "%.3f", measure.getDistance()) + "\t"
                            + String.format(Locale.ROOT, "%.3f", measure.getAzimuth()) + "\t"
                            + String.format(Locale.ROOT, "%.3f", measure.getInclination()) + "\n";
                }
            } else {
                if (!measure.wasUsedToAverage()) {
                    splays += measure.getStart() + "\t-\t"
                            + String.format(Locale.ROOT, "%.3f", measure.getDistance()) + "\t"
                            + String.format(Locale.ROOT, "%.3f", measure.getAzimuth()) + "\t"
                            + String.format(Locale.ROOT, "%.3f", measure.getInclination()) + "\n";
                }
            }
        }

        data += shots + splays;

        return data;
    }
}
