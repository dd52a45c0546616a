/*
 * Shows the login settings screen: the activity sets its layout and toolbar, then places a
 * preference fragment in the content area. The fragment builds its list from an XML resource,
 * keeps the API base URL entry's summary equal to its stored value, and marks the activity result
 * as OK once any preference changes. A change listener is attached in onResume and removed in
 * onPause, so changes are only seen while the fragment is in the foreground.
 */
package velvitor.android.login;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import velvitor.android.R;

public class LoginSettingsActivity extends AppCompatActivity {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_settings);
		
		// The toolbar from the layout becomes the action bar, so the layout must contain a Toolbar
		// with this id.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Replacing, not adding, fills the content area with a single fragment.
		transaction.replace(R.id.content, new SettingsFragment(), null);
		transaction.commit();
	}
	
	public static class SettingsFragment extends PreferenceFragmentCompat {
		
		/**
		 * Holds the API base URL preference found in onCreatePreferences; the listener updates its
		 * summary, so it must be set before the listener is registered in onResume.
		 */
		public Preference preference;
		
		public final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				// Any changed key sets RESULT_OK, so the caller learns that settings were edited
				// even if only another key changed.
				getActivity().setResult(Activity.RESULT_OK);
				// Only the API base URL key gets its summary refreshed; other keys just set the
				// result.
				if ("dev_api_base_url".equals(key)) {
					preference.setSummary(sharedPreferences.getString(key, ""));
				}
			}
		};
		
		@Override
		public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// The preference manager is only set once the fragment has been created, so the screen
			// cannot be built before that ("This should be called after super.onCreate." otherwise).
			addPreferencesFromResource(R.xml.preferences_login);
			
			preference = findPreference("dev_api_base_url");
			// The summary starts as the stored URL, or an empty string when none is saved.
			preference.setSummary(getPreferenceScreen().getSharedPreferences().getString("dev_api_base_url", ""));
		}
		
		// Stops watching preference changes.
		@Override
		public final void onPause() {
			super.onPause();
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);
		}
		
		// Starts watching preference changes.
		@Override
		public final void onResume() {
			super.onResume();
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);
		}
		
	}
	
}
