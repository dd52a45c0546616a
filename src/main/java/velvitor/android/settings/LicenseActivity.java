/*
 * Shows the bundled license page from the app's assets in a WebView, under a toolbar with an up
 * arrow.
 */
package velvitor.android.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import velvitor.android.R;

public class LicenseActivity extends AppCompatActivity {
  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_license);

    final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    WebView webView = (WebView) findViewById(R.id.webview);
    webView.loadUrl("file:///android_asset/licenses.html");
  }

  /**
   * Any options item, the up arrow included, closes the activity.
   */
  @Override public final boolean onOptionsItemSelected(MenuItem item) {
    finish();
    return true;
  }
}
