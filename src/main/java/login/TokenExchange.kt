package login

import velvitor.android.login.LoginViewModel

/**
 * The web view's sign-in with the code from the redirect: the same token exchange, account sync
 * and device registration as LoginViewModel.login, whose result finishes LoginActivity.
 */
fun LoginViewModel.tokenExchangeCoroutine(code: String) = login(code)
