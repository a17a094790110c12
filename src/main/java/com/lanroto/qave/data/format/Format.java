/*
 * Provides the shared base for the survey exporters. The constructor stores the context and survey
 * id and creates one DataSource, and each small helper opens it, runs one read and closes it
 * again, so helper calls never overlap. Subclasses override dataToFile to write the survey fixed
 * at construction, while the base dataToFile and dataFromFile do nothing. getDeclination chains
 * these helpers to find the magnetic declination at the survey's cave.
 */
package com.lanroto.qave.data.format;

import android.content.Context;
import android.hardware.GeomagneticField;

import com.lanroto.qave.data.Cave;
import com.lanroto.qave.data.Draw;
import com.lanroto.qave.data.MeasurePoint;
import com.lanroto.qave.data.PathPoint;
import com.lanroto.qave.data.Survey;
import com.lanroto.qave.data.Symbol;
import com.lanroto.qave.db.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

public class Format {

    protected Context context;
    protected DataSource datasource;
    protected long surveyId;

    public Format(Context context, long surveyId) {
        this.context = context;
        datasource = new DataSource(context);
        this.surveyId = surveyId;
    }

    /**
     * Returns a new list, presized to the input, holding duplicate() of each point in input order;
     * callers change the returned list rather than the input list.
     */
    public static ArrayList<PathPoint> cloneList(ArrayList<PathPoint> list) {
        ArrayList<PathPoint> clone = new ArrayList<>(list.size());
        for (PathPoint item : list) {
            clone.add(item.duplicate());
        }
        return clone;
    }

    public void dataToFile(File file) throws Exception {

    }

    public void dataFromFile(File file) throws Exception {

    }

    protected Vector<MeasurePoint> getMeasurementsFromDataSource(long surveyId) {
        datasource.open();
        Vector<MeasurePoint> measurements = datasource.getMeasuresForSurvey(surveyId);
        datasource.close();
        return measurements;
    }

    protected ArrayList<Draw> getDrawsFromDataSource(long surveyId, int drawTool) {
        datasource.open();
        ArrayList<Draw> draws = datasource.getDrawsForSurvey(surveyId, drawTool);
        datasource.close();
        return draws;
    }

    protected ArrayList<Symbol> getSymbolsFromDataSource(long surveyId, int drawTool) {
        datasource.open();
        ArrayList<Symbol> symbols = datasource.getSymbolsForSurvey(surveyId, drawTool);
        datasource.close();
        return symbols;
    }

    protected Survey getSurveyFromDataSource(long surveyId) {
        datasource.open();
        Survey survey = datasource.getSurvey(surveyId);
        datasource.close();
        return survey;
    }

    protected Cave getCaveFromDataSource(long caveId) {
        // A negative id means the survey has no cave: null is returned without opening the data
        // source, and getDeclination then returns null too.
        if (caveId < 0) return null;
        datasource.open();
        Cave cave = datasource.getCave(caveId);
        datasource.close();
        return cave;
    }

    // Increments the last letter; after 'z' a new 'a' is appended
    protected String letterIncrement(char[] letter) {

        if (letter.length == 0)
            return "a";

        char last = letter[letter.length - 1];
        // For {'a','z'} the array is left untouched and "aza" is returned, so the name grows by
        // one letter instead of wrapping.
        if (last == 'z')
            return String.valueOf(letter) + "a";

        // Otherwise the caller's array is changed in place: {'a','b'} becomes {'a','c'} and "ac"
        // is returned.
        letter[letter.length - 1] = (char) (last + 1);
        return String.valueOf(letter);
    }

    protected Float getDeclination() {

        Survey survey = getSurveyFromDataSource(surveyId);
        Cave cave = getCaveFromDataSource(survey.getCaveId());
        if (cave == null) return null;

        GeomagneticField geomagneticField = null;
        // The field is built only when both coordinates differ from -1000 and altitude is not NaN,
        // and it uses the survey date so the declination matches when the survey was taken; in any
        // other case null is returned.
        if (cave.getLatitude() != -1000 && cave.getLongitude() != -1000 && !Double.isNaN(cave.getAltitude())) {
            geomagneticField = new GeomagneticField(
                    cave.getLatitude().floatValue(),
                    cave.getLongitude().floatValue(),
                    cave.getAltitude().floatValue(),
                    survey.getDate().getTimeInMillis()
            );
        }
        return (geomagneticField != null) ? geomagneticField.getDeclination() : null;
    }
}
