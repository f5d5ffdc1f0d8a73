/*
 * Shows the preference screen from an XML resource and connects its export and import entries to
 * the host SettingsActivity behind a storage permission check. It also reacts to changes of the
 * Less Fun option while the fragment is resumed. A Less Fun change is copied into the app_prefs
 * preferences together with a flag telling whether it differs from the value read at creation, and
 * the activity is then recreated.
 */
package app.listeners;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.teldaren.to_dolist.R;
import com.teldaren.to_dolist.SettingsActivity;

public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    // Less Fun setting value at the time the fragment was created
    public boolean lessFunEnabled;

    // This particular method is called when the fragment is being created
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Loading the prefs from xml resource
        addPreferencesFromResource(R.xml.preferences_layout);
        // Get value of Less Fun setting
        SharedPreferences settingsPref;
        settingsPref = getActivity().getSharedPreferences(getString(R.string.app_prefs), Context.MODE_PRIVATE);
        // Defaults to false when the key has never been stored.
        lessFunEnabled = settingsPref.getBoolean(getString(R.string.less_fun_pref_key), false);

        Preference exportPref = findPreference(getString(R.string.export_pref_key));
        exportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Without write permission it requests both read and write with request code 1 and
                // does not export on this click.
                if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                                    "android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
                } else {
                    (((SettingsActivity) getActivity())).exportData();
                }
                // Returning true marks the click as handled.
                return true;
            }
        });
        Preference importPref = findPreference(getString(R.string.import_pref_key));
        importPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    // Import asks only for write permission, with request code 2, and does not
                    // import on this click.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
                } else {
                    (((SettingsActivity) getActivity())).importData();
                }
                return true;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with registering in onResume, so changes are handled only while
        // the fragment is in the foreground.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // For Less Fun key simply recreate the SettingsActivity to apply the changes
        if (key.equals(getString(R.string.less_fun_pref_key))) {
            SharedPreferences.Editor editor;
            editor = getActivity().getSharedPreferences(getString(R.string.app_prefs), Context.MODE_PRIVATE).edit();

            CheckBoxPreference lessFunPref = (CheckBoxPreference)findPreference(getString(R.string.less_fun_pref_key));
            editor.putBoolean(getString(R.string.less_fun_pref_key), lessFunPref.isChecked()); // Save the Less Fun setting
            // Recreation builds a new fragment whose onCreate rereads the saved value, so the
            // comparison is against the value at the latest recreation. For example, starting from
            // false, checking the box stores true; after the restart, unchecking it also stores
            // true.
            if (lessFunEnabled == lessFunPref.isChecked()) {
                editor.putBoolean(getString(R.string.need_to_recreate_pref_key), false);
            } else {
                editor.putBoolean(getString(R.string.need_to_recreate_pref_key), true);
            }

            editor.apply();

            // apply() has already updated the in-memory values, so the recreated screen reads the
            // new Less Fun setting.
            getActivity().recreate();
        }
    }
}
