/*
 * Runs the token exchange in the view model's scope, with failures going to its exceptionHandler.
 */
package login

import android.webkit.CookieManager
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import velvitor.android.login.LoginViewModel

fun loginWithAuthCode(code: String, viewModel: LoginViewModel) {
    viewModel.run {
        viewModelScope.launch(exceptionHandler) {
            // Clears WebView cookies first; no callback is passed, so the removal is not awaited.
            CookieManager.getInstance().removeAllCookies(null)
            tokenExchangeCoroutine(code)
        }
    }
}
