package velvitor.android.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceCategory;

/**
 * The "manage account" section of the settings screen; it holds the "delete_account" entry.
 */
public class DeleteAccountPreferenceCategory extends PreferenceCategory {

  public DeleteAccountPreferenceCategory(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
