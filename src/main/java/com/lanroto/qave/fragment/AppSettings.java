/*
 * Settings screen, built from the preference XML, that keeps each preference's summary showing its
 * current value. Summaries are first filled from the preference widgets in setPreferences. They
 * are then refreshed from SharedPreferences on each change, but only while the fragment is
 * resumed, because the listener is registered in onResume and removed in onPause. In both paths
 * the shotColor and splayColor items are enabled exactly when the defaultColors box is checked.
 */
package com.lanroto.qave.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.lanroto.qave.R;

public class AppSettings extends PreferenceFragmentCompat implements SharedPreferences
        .OnSharedPreferenceChangeListener {

    /**
     * Default shared preferences for the host activity, assigned in onCreatePreferences.
     */
    public SharedPreferences sharedPreferences;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Must follow addPreferencesFromResource, because findPreference only finds keys once the
        // XML is loaded.
        setPreferences();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
        Preference pref = findPreference(key);
        // Keys not listed here, such as the color pickers themselves, leave every summary
        // unchanged.
        switch (key) {
            case "measurementsOrder":
                pref.setSummary(((ListPreference) pref).getEntry());
                break;
            case "nextPoint":
                // Read with an empty default. A value of "1" gives "1" plus the singular string,
                // and any other value uses the plural.
                pref.setSummary(setNextPointPrefSummary(sharedPref.getString(key, "")));
                break;
            case "averageError":
                pref.setSummary(setAverageErrorPrefSummary(sharedPref.getString(key, "")));
                break;
            case "showSplaysType":
                pref.setSummary(((ListPreference) pref).getEntry());
                break;
            case "exportScale":
                // For example, "500" shows as "1:500". Parsing drops leading zeros, so "0500" also
                // gives "1:500".
                pref.setSummary(setScalePrefSummary(sharedPref.getString(key, "")));
                break;
            case "defaultColors":
                // Checked enables both color pickers, and unchecked disables them.
                boolean f = ((CheckBoxPreference) pref).isChecked();
                findPreference("shotColor").setEnabled(f);
                findPreference("splayColor").setEnabled(f);
                break;
            case "fontSize":
                pref.setSummary(setMultiplierPrefSummary(sharedPref.getString(key, "")));
                break;
            case "lineThickness":
                pref.setSummary(setMultiplierPrefSummary(sharedPref.getString(key, "")));
                break;
        }
    }

    /**
     * Mirrors each case of onSharedPreferenceChanged so the screen matches the saved values on
     * first display.
     */
    private void setPreferences() {
        Preference pref = findPreference("nextPoint");
        pref.setSummary(setNextPointPrefSummary(((ListPreference) pref).getValue()));

        pref = findPreference("measurementsOrder");
        pref.setSummary(((ListPreference) pref).getEntry());

        pref = findPreference("averageError");
        pref.setSummary(setAverageErrorPrefSummary(((EditTextPreference) pref).getText()));

        pref = findPreference("showSplaysType");
        pref.setSummary(((ListPreference) pref).getEntry());

        pref = findPreference("exportScale");
        pref.setSummary(setScalePrefSummary(((ListPreference) pref).getValue()));

        pref = findPreference("defaultColors");
        boolean f = ((CheckBoxPreference) pref).isChecked();
        findPreference("shotColor").setEnabled(f);
        findPreference("splayColor").setEnabled(f);

        pref = findPreference("fontSize");
        pref.setSummary(setMultiplierPrefSummary(((EditTextPreference) pref).getText()));

        pref = findPreference("lineThickness");
        pref.setSummary(setMultiplierPrefSummary(((EditTextPreference) pref).getText()));
    }

    private String setMultiplierPrefSummary(String s) {
        // "1,5" becomes "x 1.5", so comma and dot decimals show the same way.
        return "x " + s.replace(",", ".");
    }

    private String setNextPointPrefSummary(String s) {
        return s + " " + getString(s.equals("1") ? R.string.after_shot : R.string.after_shots);
    }

    private String setAverageErrorPrefSummary(String s) {
        // For example, "2,5" becomes the description string followed by " 2.5%".
        return getString(R.string.prefs_approximation_error_desc) + " " +
                s.replace(",", ".") + "%";
    }

    private String setScalePrefSummary(String s) {
        return "1:" + Integer.parseInt(s);
    }
}
