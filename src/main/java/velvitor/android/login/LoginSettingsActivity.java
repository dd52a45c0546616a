package velvitor.android.login;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.g_2;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.a0;
import androidx.fragment.app.a_2;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.b_2;
import androidx.preference.e;

import velvitor.android.R;

public class LoginSettingsActivity extends g_2 {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_settings);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		H(toolbar);
		
		a0 fragmentManager = D();
		a_2 transaction = new a_2(fragmentManager);
		transaction.d(R.id.content, new SettingsFragment(), null);
		transaction.f();
	}
	
	public static class SettingsFragment extends b_2 {
		
		public Preference preference;
		
		public final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				// Any change to the shared preferences marks the activity's result as OK, so the
				// caller sees that settings may have changed.
				j().setResult(Activity.RESULT_OK);
				// Only the base URL entry mirrors its stored value into the preference as it
				// changes.
				if ("dev_api_base_url".equals(key)) {
					preference.y(sharedPreferences.getString(key, ""));
				}
			}
		};
		
		@Override
		public final void Y(String rootKey) {
			// The preference manager is only set once the fragment has been created, so the screen
			// cannot be built before that.
			e prefs = d0;
			if (prefs == null) {
				throw new RuntimeException("This should be called after super.onCreate.");
			}
			
			PreferenceScreen screen = prefs.d(T(), R.xml.preferences_login, d0.g);
			Z(screen);
			
			preference = a("dev_api_base_url");
			// Shows the stored base URL at once, with an empty string when none is stored yet.
			preference.y(d0.g.f().getString("dev_api_base_url", ""));
		}
		
		// Stops watching preference changes.
		@Override
		public final void I() {
			// The listener lives only while the fragment is in the foreground, so changes made
			// elsewhere while paused are not mirrored.
			J = true;
			d0.g.f().unregisterOnSharedPreferenceChangeListener(preferenceListener);
		}
		
		// Starts watching preference changes.
		@Override
		public final void J() {
			J = true;
			d0.g.f().registerOnSharedPreferenceChangeListener(preferenceListener);
		}
		
	}
	
}
