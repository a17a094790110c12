/*
 * Drives the Settings activity and its AppSettings fragment under Robolectric, opened both from
 * Main's menu and from a running Survey. Values travel through the default SharedPreferences. When
 * receiveResult hands the survey RESULT_OK for its settings request, the survey copies them into
 * static fields of BluetoothActivity, MeasureData, Graphic, VectorGraphic and Therion, and the
 * assertions read those fields directly. Surveys are seeded with DataSource and opened with
 * UserSteps.openSurvey, the path a user takes through Main.
 */
package com.lanroto.qave;

import static com.lanroto.qave.UserSteps.idle;
import static com.lanroto.qave.UserSteps.next;
import static com.lanroto.qave.UserSteps.openSurvey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.lanroto.qave.activity.Main;
import com.lanroto.qave.activity.Settings;
import com.lanroto.qave.activity.Survey;
import com.lanroto.qave.cave.BluetoothActivity;
import com.lanroto.qave.data.Cave;
import com.lanroto.qave.data.MeasureData;
import com.lanroto.qave.data.format.Therion;
import com.lanroto.qave.data.format.VectorGraphic;
import com.lanroto.qave.db.DataSource;
import com.lanroto.qave.fragment.AppSettings;
import com.lanroto.qave.fragment.Graphic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** Settings: opened from Main and from a survey, summaries, colours, and what the survey reads back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The preferences fragment is declared in the Settings layout under the id appSettings, so it
     * is found by id in the support fragment manager.
     */
    private static AppSettings settingsOf(Settings settings) {
        return (AppSettings) settings.getSupportFragmentManager().findFragmentById(R.id.appSettings);
    }

    /** A cave with one survey, opened from Main as a user goes. */
    private static Survey openNewSurvey() {
        DataSource db = new DataSource(RuntimeEnvironment.getApplication());
        db.open();
        Cave cave = db.createCave("Alpha", "", "", -1000, -1000, Double.NaN, null);
        db.createSurvey(Calendar.getInstance(), "team", "", cave.getId());
        db.close();
        // The rows are written and the connection closed before the survey is opened, so the
        // activity loads them itself.
        return openSurvey(0, 1).get();
    }

    @Test
    public void showsEachValueFromMain() {
        // Settings is started from Main with a plain startActivity, so next() from UserSteps takes
        // the recorded intent and builds the activity from it.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        AppSettings settings = settingsOf(next(main, Settings.class).get());

        // With nothing stored yet, these are the defaults: "3 shots", a 0.8% error after the
        // description text, a scale of 1:250 and multipliers of x 1. Each list preference shows
        // its current entry as its summary.
        assertEquals("3 shots", settings.findPreference("nextPoint").getSummary().toString());
        assertEquals(main.getString(R.string.prefs_approximation_error_desc) + " 0.8%",
                settings.findPreference("averageError").getSummary().toString());
        assertEquals("1:250", settings.findPreference("exportScale").getSummary().toString());
        assertEquals("x 1", settings.findPreference("fontSize").getSummary().toString());
        assertEquals("x 1", settings.findPreference("lineThickness").getSummary().toString());
        for (String key : new String[]{"measurementsOrder", "showSplaysType"}) {
            ListPreference list = settings.findPreference(key);
            assertEquals(list.getEntry(), list.getSummary());
        }

        ((ListPreference) settings.findPreference("nextPoint")).setValue("1");
        ((ListPreference) settings.findPreference("showSplaysType")).setValue("2");
        ((EditTextPreference) settings.findPreference("fontSize")).setText("1,5");
        // Summaries follow new values at once. "1" gives the singular "1 shot", and the text
        // "1,5", written with a comma, is shown as "x 1.5".
        assertEquals("1 shot", settings.findPreference("nextPoint").getSummary().toString());
        assertEquals(main.getResources().getStringArray(R.array.show_splays_entries)[2],
                settings.findPreference("showSplaysType").getSummary().toString());
        assertEquals("x 1.5", settings.findPreference("fontSize").getSummary().toString());
    }

    @Test
    public void customColoursArePickedAndDrawn() {
        Survey survey = openNewSurvey();
        shadowOf(survey).clickMenuItem(R.id.action_settings);
        // Settings is started for a result, so its intent comes from
        // getNextStartedActivityForResult. The same intent is handed back to receiveResult below,
        // so the result matches the survey's request.
        Intent settingsIntent = shadowOf(survey).getNextStartedActivityForResult().intent;
        AppSettings settings = settingsOf(Robolectric.buildActivity(Settings.class, settingsIntent).setup().get());

        Preference shotColor = settings.findPreference("shotColor");
        // Both colour entries stay disabled until defaultColors is checked; checking it enables
        // the shot colour and the splay colour together.
        assertFalse(shotColor.isEnabled());
        ((CheckBoxPreference) settings.findPreference("defaultColors")).setChecked(true);
        assertTrue(shotColor.isEnabled());
        assertTrue(settings.findPreference("splayColor").isEnabled());

        shotColor.performClick();
        // The colour picker dialog appears through posted work, so the looper is idled before the
        // latest dialog is fetched.
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        // The picker's swatches carry their colour ints as view tags, so the red swatch is found
        // by the tag Color.RED. Tapping it stores that int under shotColor straight away.
        picker.getWindow().getDecorView().findViewWithTag(Color.RED).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(survey);
        assertEquals(Color.RED, prefs.getInt("shotColor", 0));

        // On RESULT_OK the survey reloads the colours into Graphic. The shot colour becomes red,
        // and the splay colour, never picked, comes from the R.color.symbol resource.
        shadowOf(survey).receiveResult(settingsIntent, Activity.RESULT_OK, null);
        assertTrue(Graphic.defaultColors);
        assertEquals(Color.RED, Graphic.shotColor);
        assertEquals(survey.getColor(R.color.symbol), Graphic.splayColor);
    }

    @Test
    public void surveyAppliesEveryValueOnReturn() {
        Survey survey = openNewSurvey();
        shadowOf(survey).clickMenuItem(R.id.action_settings);
        Intent settingsIntent = shadowOf(survey).getNextStartedActivityForResult().intent;
        // Values are written with commit(), not through the fragment, so this test checks only the
        // reading side. commit() writes synchronously, so everything is stored before the result
        // arrives. Decimal values use a comma.
        PreferenceManager.getDefaultSharedPreferences(survey).edit()
                .putBoolean("autoReconnect", true).putBoolean("vibrateOnAutoShot", false)
                .putString("nextPoint", "1").putBoolean("reverseShots", true)
                .putString("measurementsOrder", "1").putBoolean("increasedAccuracy", true)
                .putString("averageError", "1,5").putString("showSplaysType", "2")
                .putBoolean("showLabels", false).putBoolean("showSketches", false)
                .putString("fontSize", "2,5").putString("lineThickness", "3")
                .putString("exportScale", "500").putBoolean("flattenTh2Lines", true).commit();

        shadowOf(survey).receiveResult(settingsIntent, Activity.RESULT_OK, null);

        assertTrue(BluetoothActivity.autoReconnect);
        assertFalse(BluetoothActivity.vibrateOnAutoShot);
        assertEquals(1, BluetoothActivity.goNextAfter);
        assertTrue(BluetoothActivity.reverseShots);
        // measurementsOrder "1" leaves reverseOrder false.
        assertFalse(BluetoothActivity.reverseOrder);
        assertTrue(BluetoothActivity.increasedAccuracy);
        // The stored "1,5" is read as a percentage: 1.5 / 100 gives the 0.015 kept in
        // MeasureData.averageError.
        assertEquals(0.015, MeasureData.averageError, 1e-9);
        assertEquals(2, Graphic.showSplays);
        assertFalse(Graphic.showLabels);
        assertFalse(Graphic.showSketches);
        assertEquals(2.5f, Graphic.fontSizeMultiplier, 1e-6);
        assertEquals(3f, Graphic.lineSizeMultiplier, 1e-6);
        // The stored "500" is not kept as it stands: the survey turns it into 2 in
        // VectorGraphic.exportScale.
        assertEquals(2, VectorGraphic.exportScale);
        assertTrue(Therion.flattenTh2Lines);
    }
}
