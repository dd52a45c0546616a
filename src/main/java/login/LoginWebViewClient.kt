/*
 * Watches the login WebView: shows it once a page finishes loading and diverts any navigation
 * whose URL yields an auth code into loginWithAuthCode.
 */
package login

import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import velvitor.android.login.LoginActivity

class LoginWebViewClient(val activity: LoginActivity) : WebViewClient() {

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        activity.binding!!.webView.visibility = View.VISIBLE
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request or a URL without a code leaves code null, so the WebView loads that URL
        // normally.
        val code = request?.let { activity.viewModel.extractAuthCode(it.url) }
        return if (code != null) {
            loginWithAuthCode(code, activity.viewModel)
            true
        } else {
            super.shouldOverrideUrlLoading(view, request)
        }
    }
}
