/*
 * Shows a sign-in screen whose buttons open the login and sign-up pages in a Trusted Web Activity,
 * then finishes with RESULT_OK once the view model reports a successful login. The auth redirect
 * comes back through onNewIntent, where the view model extracts the code and starts the login.
 * Three collectors link the view model to the screen: errors go to an error display, login results
 * can close the activity, and the loading state switches between the progress bar and the button
 * layout. Launch extras can first trigger a logout or an account-deletion page, and startup also
 * checks Google Play Services.
 */
package velvitor.android.login

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import app.api.VelvitorApi
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.androidbrowserhelper.trusted.TwaLauncher
import ui.layouts.WebPageViews
import velvitor.android.R
import velvitor.android.VelvitorApp
import app.main.AppUtils
import login.LoginWebViewClient

class LoginActivity : AppCompatActivity() {
  var binding: WebPageViews? = null
  val viewModel: LoginViewModel by viewModels()

  override fun onBackPressed() {
    // If the web view is showing, back only hides it and resets the state to not loading. Only a
    // second back press leaves the activity.
    if (binding!!.webView.visibility == View.VISIBLE) {
      binding!!.webView.visibility = View.INVISIBLE
      viewModel.mutableState.value = LoginViewModel.UIState()
    } else {
      super.onBackPressed()
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val viewBinding = WebPageViews.inflate(layoutInflater)
    binding = viewBinding
    setContentView(viewBinding.root)

    binding!!.signInButton.setOnClickListener {
      // The login address comes from a string resource formatted with the account base URL.
      TwaLauncher(this).launch(Uri.parse(getString(R.string.login_url, AppUtils.getAccountBaseUrl())))
    }
    binding!!.signUpButton.setOnClickListener {
      TwaLauncher(this).launch(Uri.parse(VelvitorApi.SIGN_UP_URL))
    }

    binding!!.webView.webViewClient = LoginWebViewClient(this)
    with(binding!!.webView.settings) {
      javaScriptEnabled = true
      domStorageEnabled = true
      // The environment's agent comes first, followed by the WebView's default agent string, so
      // the server receives both.
      userAgentString = "${VelvitorApp.instance.environment.userAgent} ${this.userAgentString} WebViewForExample"
    }
    // These collectors run only while the activity is started; each one is launched on its own,
    // since none of these flows ends.
    lifecycleScope.launchWhenStarted {
      launch { viewModel.errors.collect { e ->
        AppUtils.showError(e, this@LoginActivity, false)
      } }
      launch { viewModel.loginResults.collect { r ->
        if (r is LoginViewModel.LoginResult.Success) {
          setResult(Activity.RESULT_OK)
          finish()
        }
      } }
      launch { viewModel.uiState.collect { s ->
        val isLoading = s.loading
        binding!!.progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        binding!!.linearLayout.visibility = if (isLoading) View.GONE else View.VISIBLE
      } }
    }
    // A deletion request logs out and opens the account page, then returns early. That skips the
    // plain logout check and the Play Services check.
    if (intent.getBooleanExtra("deletion", false)) {
      viewModel.logout()
      TwaLauncher(this).launch(Uri.parse("https://apps.example/profile/account"))
      return
    }
    val isLogout = intent.getBooleanExtra("logout", false)
    if (isLogout) {
      viewModel.logout()
    }
    with(GoogleApiAvailability.getInstance()) {
      val value = this.isGooglePlayServicesAvailable(
        VelvitorApp.instance,
        GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE
      )
      if (value != ConnectionResult.SUCCESS) {
        // A dialog appears only for errors the user can resolve. Other failures are ignored here.
        if (this.isUserResolvableError(value)) {
          this.getErrorDialog(
            this@LoginActivity,
            value,
            ErrorDialogRequestCode
          )!!.show()
        }
      }
    }
  }

  public override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    // The code is null for a null intent, a missing data URI or a URI that extractAuthCode
    // rejects. In each of those cases nothing happens.
    val code = intent?.data?.let(viewModel::extractAuthCode)
    if (code != null) {
      binding!!.webView.visibility = View.INVISIBLE
      viewModel.login(code)
    }
  }

  companion object {
    private const val ErrorDialogRequestCode = 9000
    const val NO_VALUE = 0
  }
}
