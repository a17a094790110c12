/*
 * Writes one survey as Survex .svx text. The whole file is built in memory as a single begin/end
 * block named after the cave and survey id, then written in one call. Measurements are read in
 * stored order and sorted into a centreline shot section and a splay section. An optional entrance
 * station and the declination from the base class are added to the header.
 */
package com.lanroto.qave.data.format;

import android.content.Context;

import com.lanroto.qave.data.MeasurePoint;
import com.lanroto.qave.data.NormalizeLetter;
import com.lanroto.qave.data.Survey;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Vector;

public class Survex extends Format {

    public Survex(Context context, long surveyId) {
        super(context, surveyId);
    }

    @Override
    public void dataToFile(File file) throws Exception {
        // Measurement uids start at 1, so 0 marks no station as the entrance.
        dataToFile(file, 0L);
    }

    /**
     * entranceUid selects the measurement whose station is written as *entrance. The text is built
     * inside the try, so the stream is closed in finally even when building or writing fails.
     */
    public void dataToFile(File file, long entranceUid) throws Exception {

        FileOutputStream outputStream = new FileOutputStream(file);
        try {
            outputStream.write(resultsToSvx(entranceUid).getBytes());
            outputStream.flush();
        } finally {
            outputStream.close();
        }
    }

    private String resultsToSvx(long entranceUid) {

        Vector<MeasurePoint> measurements = getMeasurementsFromDataSource(surveyId);
        Survey survey = getSurveyFromDataSource(surveyId);

        // Polish letters are substituted, everything but ASCII letters and digits is removed, and
        // the result is lowercased, so cave "Big Cave 2" with survey 7 gives "bigcave2_7"; with no
        // cave the name is just "_7".
        String cave = NormalizeLetter.substitutePolishLettersWithNormal(
                (getCaveFromDataSource(survey.getCaveId()) != null) ? getCaveFromDataSource(survey.getCaveId()).getName() : "")
                .replaceAll("[^a-zA-Z0-9]", "").toLowerCase() + "_" + survey.getId();

        String data = "*begin " + cave + "\n";
        Float declination = getDeclination();
        if (declination != null) data += "*declination " + String.format(Locale.ROOT, "%.2f", declination) + " degrees\n";

        String shots = "*data normal from to tape compass clino ignoreall\n";

        String flags = "*flags splay\n";
        String entrance = "";

        for (MeasurePoint measure : measurements) {

            // Dots become underscores because Survex reads a dot in a station name as a separator
            // between survey levels; the same replacement is done in formatSvxRow so the names
            // match.
            if (measure.getUid() == entranceUid) {
                entrance = "*entrance " + measure.getStringIdWithLabel().replaceAll("\\.", "_") + "\n";
            }

            // Shots whose start is "-" are dropped. Splays already folded into an average are not
            // written again, and the remaining splays go under *flags splay with "." as their
            // to-station.
            if (measure.isShotTo()) {
                if (!measure.getStart().equals("-")) {
                    shots += formatSvxRow(measure, false);
                }
            } else {
                if (!measure.wasUsedToAverage()) {
                    flags += formatSvxRow(measure, true);
                }
            }
        }

        // The sections follow a fixed order: header and declination, entrance, date, team with
        // newlines joined by ", ", shots, splays, then *end using the same name as *begin.
        String result = data;
        result += entrance;
        result += "*date " + Survey.formatDateToDb(survey.getDate(), "yyyy.MM.dd") + "\n";
        result += "*team " + survey.getTeam().replaceAll("\n", ", ") + "\n";
        result += shots;
        result += flags;
        result += "*end " + cave + "\n";

        return result;
    }

    private String formatSvxRow(MeasurePoint measure, boolean splay) {
        String row = "";
        row += measure.getStart().replaceAll("\\.", "_") + "\t";
        row += (splay) ? ".\t" : (measure.getEnd().replaceAll("\\.", "_") + "\t");
        row += String.format(Locale.ROOT, "%.3f", measure.getDistance()) + "\t";
        row += String.format(Locale.ROOT, "%.3f", measure.getAzimuth()) + "\t";
        row += String.format(Locale.ROOT, "%.3f", measure.getInclination()) + "\n";
        return row;
    }
}
