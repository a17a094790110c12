/*
 * Settings screen built from R.xml.preferences that keeps several preference summaries showing
 * their current values. onCreate fills the summaries once at start. Afterwards
 * onSharedPreferenceChanged rewrites the summary of the key that changed and toggles the two color
 * options with defaultColors. The change listener is registered only between onResume and onPause,
 * so updates happen while the screen is visible.
 */
package com.lanroto.qave.cave;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.lanroto.qave.R;

/**
 * Activity do wyświetlania ustawień programu
 */

public class Options extends PreferenceActivity  implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static final int OPTIONS = 1000;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		ListPreference nextPointPref =(ListPreference)findPreference("nextPoint");
		// Summaries are set here because the change listener fires only on later edits, not for
		// stored values.
		nextPointPref.setSummary(setNextPointPrefSummary(nextPointPref.getValue()));

		ListPreference measurementsOrderPref =(ListPreference)findPreference("measurementsOrder");
		measurementsOrderPref.setSummary(measurementsOrderPref.getEntry());

		EditTextPreference averagePref =(EditTextPreference)findPreference("averageError");
		averagePref.setSummary(setAverageErrorPrefSummary(averagePref.getText()));

		ListPreference exportScalePref =(ListPreference)findPreference("exportScale");
		exportScalePref.setSummary(setScalePrefSummary(exportScalePref.getValue()));

		CheckBoxPreference defaultColorsPref=(CheckBoxPreference)findPreference("defaultColors");
		// Both color choices are enabled only while defaultColors is checked.
		findPreference("shotColor").setEnabled(defaultColorsPref.isChecked());
		findPreference("splayColor").setEnabled(defaultColorsPref.isChecked());

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

		if(key.equals("nextPoint")){
			findPreference(key).setSummary(setNextPointPrefSummary(prefs.getString(key, "")));
		}
		else if(key.equals("averageError")){
			findPreference(key).setSummary(setAverageErrorPrefSummary(prefs.getString(key, "")));
		}
		else if(key.equals("exportScale")){
			findPreference(key).setSummary(setScalePrefSummary(prefs.getString(key, "")));
		}
		else if(key.equals("defaultColors")){
			// The checkbox state is read from the preference itself rather than from prefs.
			boolean defaultColorsChecked=((CheckBoxPreference)findPreference(key)).isChecked();
			findPreference("shotColor").setEnabled(defaultColorsChecked);
			findPreference("splayColor").setEnabled(defaultColorsChecked);
		}
		else if(key.equals("measurementsOrder")){
			Preference measurementsOrderPref =findPreference(key);
			String[] entryValues=getResources().getStringArray(R.array.shotsOrderValues);
			String[] entries=getResources().getStringArray(R.array.shotsOrder);
			// Defaults to "0" when the key is missing. The loop keeps the last matching index, and
			// falls back to the first entry if nothing matches. It assumes both arrays have the
			// same length.
			String value=prefs.getString(key,"0");
			int selected=0;
			for(int i=0;i<entries.length;i++){
				if(entryValues[i].equals(value)) selected=i;
			}
			measurementsOrderPref.setSummary(entries[selected]);
		}

	}

	private String setNextPointPrefSummary(String value){
		String measuresString=getString(R.string.after_shots);
		// Only the value "1" gets the singular wording. Every other value uses the plural.
		if(value.equals("1")) measuresString=getString(R.string.after_shot);
		return getString(R.string.prefs_next_point_after_desc)+" "+value+" "+measuresString;
	}

	private String setAverageErrorPrefSummary(String value){
		return getString(R.string.prefs_approximation_error_desc)+" "+value+"%";
	}

	private String setScalePrefSummary(String value){
		// The value is parsed as an integer, so "500" gives "1:500". A non-numeric value throws
		// NumberFormatException.
		return "1:"+Integer.parseInt(value);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering matches the registration in onResume, so no callbacks arrive while paused.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}
}
