/*
 * Settings screen for one of several modes, chosen by the integer extra "meth_id" on the launching
 * intent. The mode decides which preference XML is loaded, the window title, and the key prefix
 * that every per-mode preference key starts with. onCreate fills each preference summary with its
 * current value. onSharedPreferenceChanged then checks every edited value: numeric fields are
 * limited to a per-key range through applyBoundedValue, the font path must end in .ttf, and list
 * summaries show the selected entry. The isUpdating flag stops the writes made by these steps from
 * running the listener again.
 */
package com.lorronia.bxla.params;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import app.prefs.util.StringUtils;

import com.lorronia.bxla.AppVariables;
import com.lorronia.bxla.R;

/**
 * Acts as its own change listener, so the summary and bounds logic runs whenever a preference on
 * this screen is saved.
 */
public class PrefSetting extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Scratch references reused by onCreate, the listener and applyBoundedValue; any call to
	 * applyBoundedValue replaces currentEditPref, so callers must look the preference up again
	 * after it.
	 */
	public ListPreference currentListPref;
	public EditTextPreference currentEditPref;
	/**
	 * While true, onSharedPreferenceChanged returns at once; this blocks recursion when setText
	 * and putString write values back to the store.
	 */
	public Boolean isUpdating = false;
	public int methodId;
	/**
	 * Set from AppVariables.methodPrefix(methodId); "db_vacuum_period" and "external_font" are
	 * shared keys and are looked up without it.
	 */
	public String keyPrefix;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent myIntent = getIntent();
	    // Defaults to -1 when the extra is missing.
	    methodId = myIntent.getIntExtra("meth_id", -1);
		
	    // Any methodId outside 0 to 3, including the -1 default, loads no preference XML.
	    switch (methodId) {
	    case 0:
			addPreferencesFromResource(R.xml.pref_setting);
	    	break;
	   	case 1:
			addPreferencesFromResource(R.xml.pref_1_setting);
	    	break;
	    case 2:
			addPreferencesFromResource(R.xml.pref_2_setting);
	    	break;
	    case 3:
			addPreferencesFromResource(R.xml.pref_3_setting);
	    	break;
	    }
		// Builds a title such as "BX Setting [X]", where X is what AppVariables.modeTitle returns
		// for this mode.
		setTitle(StringUtils.newBuilder("BX Setting [").append(AppVariables.modeTitle(methodId)).append("]").toString());
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		keyPrefix = AppVariables.methodPrefix(methodId);

		// Suppress value clamping while the summaries are being filled in
		isUpdating = true;
		// The listener is registered before the summaries are set, so the flag set just above must
		// stay true until all setup is done.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// Each lookup passes keyPrefix and a suffix to StringUtils.appendAndFind, then copies the
		// stored text into the summary so the value shows without opening the dialog.
		currentEditPref = (EditTextPreference) StringUtils.appendAndFind
				(new StringBuilder(), keyPrefix,"_pull",this);
		currentEditPref.setSummary(currentEditPref.getText());
		currentEditPref = (EditTextPreference) StringUtils.appendAndFind
				(new StringBuilder(), keyPrefix,"_count_job",this);
		currentEditPref.setSummary(currentEditPref.getText());
		currentEditPref = (EditTextPreference) StringUtils.appendAndFind
				(new StringBuilder(), keyPrefix,"_count",this);
		currentEditPref.setSummary(currentEditPref.getText());
		
		// Mode 2 shows "_sub_letter" and "_letter_adds" in place of "_sub"; the shared setSummary
		// after the branch covers "_sub" or "_letter_adds", whichever was chosen.
		if (methodId != 2) {
			currentEditPref = (EditTextPreference) findPreference(new StringBuilder()
				.append(keyPrefix).append("_sub").toString());
		} else {
			currentEditPref = (EditTextPreference) StringUtils.appendAndFind
					(new StringBuilder(), keyPrefix,"_sub_letter",this);
			currentEditPref.setSummary(currentEditPref.getText());
			currentEditPref = (EditTextPreference) findPreference(new StringBuilder()
					.append(keyPrefix).append("_letter_adds").toString());
		}
		currentEditPref.setSummary(currentEditPref.getText());
		currentEditPref = (EditTextPreference) StringUtils.appendAndFind
				(new StringBuilder(), keyPrefix,"_add",this);
		currentEditPref.setSummary(currentEditPref.getText());
		currentEditPref = (EditTextPreference) StringUtils.appendAndFind
				(new StringBuilder(), keyPrefix,"_max_ball",this);
		currentEditPref.setSummary(currentEditPref.getText());
		currentEditPref = (EditTextPreference) StringUtils.appendAndFind
				(new StringBuilder(), keyPrefix,"_tim",this);
		currentEditPref.setSummary(currentEditPref.getText());
		// The three pause settings are skipped in mode 1.
		if (methodId != 1) {
			currentEditPref = (EditTextPreference) StringUtils.appendAndFind
					(new StringBuilder(), keyPrefix,"_pause",this);
			currentEditPref.setSummary(currentEditPref.getText());
			currentEditPref = (EditTextPreference) StringUtils.appendAndFind
					(new StringBuilder(), keyPrefix,"_pause_example",this);
			currentEditPref.setSummary(currentEditPref.getText());
			currentEditPref = (EditTextPreference) StringUtils.appendAndFind
					(new StringBuilder(), keyPrefix,"_pause_last_job",this);
			currentEditPref.setSummary(currentEditPref.getText());
		}
		currentEditPref = (EditTextPreference) StringUtils.appendAndFind
				(new StringBuilder(), keyPrefix,"_difficult",this);
		currentEditPref.setSummary(currentEditPref.getText());
		currentEditPref = (EditTextPreference) StringUtils.appendAndFind
				(new StringBuilder(), keyPrefix,"_old",this);
		currentEditPref.setSummary(currentEditPref.getText());
		currentEditPref = (EditTextPreference) StringUtils.appendAndFind
				(new StringBuilder(), keyPrefix,"_repeat_N1",this);
		currentEditPref.setSummary(currentEditPref.getText());
		currentEditPref = (EditTextPreference) StringUtils.appendAndFind
				(new StringBuilder(), keyPrefix,"_repeat_N2",this);
		currentEditPref.setSummary(currentEditPref.getText());
		currentEditPref = (EditTextPreference) StringUtils.appendAndFind
				(new StringBuilder(), keyPrefix,"_repeat_N3",this);
		currentEditPref.setSummary(currentEditPref.getText());
		currentEditPref = (EditTextPreference) StringUtils.appendAndFind
				(new StringBuilder(), keyPrefix,"_repeat_K1",this);
		currentEditPref.setSummary(currentEditPref.getText());
		currentEditPref = (EditTextPreference) StringUtils.appendAndFind
				(new StringBuilder(), keyPrefix,"_repeat_K2",this);
		currentEditPref.setSummary(currentEditPref.getText());
		currentEditPref = (EditTextPreference) StringUtils.appendAndFind
				(new StringBuilder(), keyPrefix,"_repeat_K3",this);
		currentEditPref.setSummary(currentEditPref.getText());
		currentEditPref = (EditTextPreference) StringUtils.appendAndFind
				(new StringBuilder(), keyPrefix,"_foul_N1",this);
		currentEditPref.setSummary(currentEditPref.getText());
		currentEditPref = (EditTextPreference) StringUtils.appendAndFind
				(new StringBuilder(), keyPrefix,"_foul_N2",this);
		currentEditPref.setSummary(currentEditPref.getText());
		currentEditPref = (EditTextPreference) StringUtils.appendAndFind
				(new StringBuilder(), keyPrefix,"_foul_N3",this);
		currentEditPref.setSummary(currentEditPref.getText());
		currentEditPref = (EditTextPreference) findPreference("db_vacuum_period");
		currentEditPref.setSummary(currentEditPref.getText());
		
		currentEditPref = (EditTextPreference) findPreference("external_font");
		// An empty or null font path shows the placeholder string from pref_external_font_empty
		// instead of a blank summary.
		if (currentEditPref.getText() != null && currentEditPref.getText().length() != 0) {
			currentEditPref.setSummary(currentEditPref.getText());
		} else {
			currentEditPref.setSummary(getString(R.string.pref_external_font_empty));
		}
		
		// "_straf" is skipped in mode 2 and "_tesr" is skipped in mode 1, matching the branches
		// above.
		if (methodId != 2) {
			currentListPref = (ListPreference) StringUtils.appendAndFind
				(new StringBuilder(), keyPrefix,"_straf",this);
			// getEntry gives the label of the selected item, not its stored value.
			currentListPref.setSummary(currentListPref.getEntry());
		}
		currentListPref = (ListPreference) StringUtils.appendAndFind
			(new StringBuilder(), keyPrefix,"_learn",this);
		currentListPref.setSummary(currentListPref.getEntry());
		currentListPref = (ListPreference) StringUtils.appendAndFind
			(new StringBuilder(), keyPrefix,"_trsc",this);
		currentListPref.setSummary(currentListPref.getEntry());
		
		if (methodId != 1) {
			currentListPref = (ListPreference) StringUtils.appendAndFind
				(new StringBuilder(), keyPrefix,"_tesr",this);
			currentListPref.setSummary(currentListPref.getEntry());
		}
        // From here on, user edits go through the listener's checks.
        isUpdating = false;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		getPreferenceScreen().getSharedPreferences()
		.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The listener is active only while the screen is in the foreground; onResume registers it
		// again.
		getPreferenceScreen().getSharedPreferences().
		unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().
		registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Nested calls caused by this method's own writes return here.
		if (isUpdating) return;
		isUpdating = true;
		// Keys without a matching preference on this screen produce null, and neither instanceof
		// branch runs.
		Preference pref = findPreference(key);
		if (pref instanceof EditTextPreference) {
			 // Each key check is a separate if, not else-if; a value is clamped only when its key
			 // matches one of the suffixes. Most defaults come from AppVariables.defaultPrefValue
			 // per mode, while some use fixed numbers.
			 if (StringUtils.appendAndEquals
					(new StringBuilder(), keyPrefix,"_pull",key)) {
				 applyBoundedValue(sharedPreferences, key, AppVariables.defaultPrefValue("_pull", methodId), 1, 30);
			 }
			 if (StringUtils.appendAndEquals
					 (new StringBuilder(), keyPrefix,"_count_job",key)) {
				 applyBoundedValue(sharedPreferences, key, AppVariables.defaultPrefValue("_count_job", methodId), 1, 99);
			 }
			 if (StringUtils.appendAndEquals
					 (new StringBuilder(), keyPrefix,"_count",key)) {
				 applyBoundedValue(sharedPreferences, key, AppVariables.defaultPrefValue("_count", methodId), 1, 9);
			 }
			 if (StringUtils.appendAndEquals
						(new StringBuilder(), keyPrefix,"_add",key)) {
				 applyBoundedValue(sharedPreferences, key, AppVariables.defaultPrefValue("_add", methodId), 1, 99);
			 }
			 if (StringUtils.appendAndEquals
						(new StringBuilder(), keyPrefix,"_sub",key)) {
				 applyBoundedValue(sharedPreferences, key, AppVariables.defaultPrefValue("_sub", methodId), 0, 99);
			 }
			 if (StringUtils.appendAndEquals
						(new StringBuilder(), keyPrefix,"_sub_letter",key)) {
				 // "_sub_letter" and "_letter_adds" are used only by mode 2, so their defaults are
				 // fixed numbers and not looked up per mode.
				 applyBoundedValue(sharedPreferences, key, 1, 0, 99);
			 }
			 if (StringUtils.appendAndEquals
						(new StringBuilder(), keyPrefix,"_letter_adds",key)) {
				 applyBoundedValue(sharedPreferences, key, 50, 0, 99);
			 }
			 if (StringUtils.appendAndEquals
					(new StringBuilder(), keyPrefix,"_max_ball",key)) {
				 applyBoundedValue(sharedPreferences, key, AppVariables.defaultPrefValue("_max_ball", methodId), 1, 99);
			 }
			 if (StringUtils.appendAndEquals
						(new StringBuilder(), keyPrefix,"_tim",key)) {
				 applyBoundedValue(sharedPreferences, key, AppVariables.defaultPrefValue("_tim", methodId), 0, 99);
			 }
			if (StringUtils.appendAndEquals
					(new StringBuilder(), keyPrefix,"_pause",key)) {
				// Pause settings allow 0 to 60; "_pause" falls back to 0 when emptied, and the
				// other two fall back to 2.
				applyBoundedValue(sharedPreferences, key, 0, 0, 60);
			}
			if (StringUtils.appendAndEquals
					(new StringBuilder(), keyPrefix,"_pause_example",key)) {
				applyBoundedValue(sharedPreferences, key, 2, 0, 60);
			}
			if (StringUtils.appendAndEquals
					(new StringBuilder(), keyPrefix,"_pause_last_job",key)) {
				applyBoundedValue(sharedPreferences, key, 2, 0, 60);
			}
			if (StringUtils.appendAndEquals
					(new StringBuilder(), keyPrefix,"_difficult",key)) {
				applyBoundedValue(sharedPreferences, key, 1, 1, 99);
			}
			if (StringUtils.appendAndEquals
					(new StringBuilder(), keyPrefix,"_old",key)) {
				// "_old" has the widest range, 1 to 999, with a default of 40.
				applyBoundedValue(sharedPreferences, key, 40, 1, 999);
			}
			if (StringUtils.appendAndEquals
					(new StringBuilder(), keyPrefix,"_repeat_N1",key)) {
				applyBoundedValue(sharedPreferences, key, AppVariables.defaultPrefValue("_repeat_N1", methodId), 1, 99);
			}
			if (StringUtils.appendAndEquals
					(new StringBuilder(), keyPrefix,"_repeat_N2",key)) {
				applyBoundedValue(sharedPreferences, key, AppVariables.defaultPrefValue("_repeat_N2", methodId), 1, 99);
			}
			if (StringUtils.appendAndEquals
					(new StringBuilder(), keyPrefix,"_repeat_N3",key)) {
				applyBoundedValue(sharedPreferences, key, AppVariables.defaultPrefValue("_repeat_N3", methodId), 1, 99);
			}
			if (StringUtils.appendAndEquals
					(new StringBuilder(), keyPrefix,"_repeat_K1",key)) {
				applyBoundedValue(sharedPreferences, key, AppVariables.defaultPrefValue("_repeat_K1", methodId), 1, 10);
			}
			if (StringUtils.appendAndEquals
					(new StringBuilder(), keyPrefix,"_repeat_K2",key)) {
				applyBoundedValue(sharedPreferences, key, 1, 1, 10);
			}
			if (StringUtils.appendAndEquals
					(new StringBuilder(), keyPrefix,"_repeat_K3",key)) {
				applyBoundedValue(sharedPreferences, key, AppVariables.defaultPrefValue("_repeat_K3", methodId), 1, 10);
			}
			if (StringUtils.appendAndEquals
					(new StringBuilder(), keyPrefix,"_foul_N1",key)) {
				applyBoundedValue(sharedPreferences, key, AppVariables.defaultPrefValue("_foul_N1", methodId), 1, 99);
			}
			if (StringUtils.appendAndEquals
					(new StringBuilder(), keyPrefix,"_foul_N2",key)) {
				applyBoundedValue(sharedPreferences, key, AppVariables.defaultPrefValue("_foul_N2", methodId), 1, 99);
			}
			if (StringUtils.appendAndEquals
					(new StringBuilder(), keyPrefix,"_foul_N3",key)) {
				applyBoundedValue(sharedPreferences, key, AppVariables.defaultPrefValue("_foul_N3", methodId), 1, 99);
			}
			// A shared key, compared directly with no mode prefix.
			if (key.equals("db_vacuum_period")) {
				applyBoundedValue(sharedPreferences, key, 3, 1, 9);
			}
			if (key.equals("external_font")) {
				// Only a path to a .ttf file is accepted; anything else is cleared
				String value = sharedPreferences.getString(key, "").trim();
				if (value.length() < 4 || !value.substring(value.length() - 4).equalsIgnoreCase(".ttf")) value = "";
				currentEditPref = (EditTextPreference) findPreference(key);
				// setText updates the dialog's text, and putString below stores the same cleaned
				// value, so the field and the store agree.
				currentEditPref.setText(value);
				if (currentEditPref.getText() != null && currentEditPref.getText().length() != 0) {
					currentEditPref.setSummary(currentEditPref.getText());
				} else {
					currentEditPref.setSummary(getString(R.string.pref_external_font_empty));
				}
				sharedPreferences.edit().putString(key, value).apply();
			}
		}
		// Applies to any list key, since no key check is made here.
		if (pref instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) pref;
			pref.setSummary(listPreference.getEntry());
		}
		// Clears the guard only after all write-backs, so their nested callbacks have already
		// returned early.
		isUpdating = false;
	}

    // Clamps the stored numeric value to [minVal, maxVal], using defValue when empty
    public final void applyBoundedValue(SharedPreferences sharedPreferences, String key, int defValue, int minVal, int maxVal) {
        // The default applies when the key is absent, and the check below covers a key that exists
        // but holds an empty string.
        String value = sharedPreferences.getString(key, String.valueOf(defValue));
        if (value.equals("")) {
            value = String.valueOf(defValue);
        }
        int val = Integer.parseInt(value);
        // Only the value string is replaced here; val still holds the parsed number, and since
        // minVal is at most maxVal in every call, at most one of the two checks changes the value.
        if (val < minVal) {
            value = String.valueOf(minVal);
        }
        if (val > maxVal) {
            value = String.valueOf(maxVal);
        }
        // The preference is looked up again by key, so the editor's text and summary show the
        // clamped value and not what the user typed.
        currentEditPref = (EditTextPreference) findPreference(key);
        currentEditPref.setText(value);
        currentEditPref.setSummary(currentEditPref.getText());
        // Storing the value again updates the store; the isUpdating flag set by the caller stops
        // this write from running the listener again.
        sharedPreferences.edit().putString(key, value).apply();
    }
}
