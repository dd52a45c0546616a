/*
 * Runs the login exchange and logout off the main thread and publishes the results to the
 * activity. Errors and login results go through conflated channels exposed as flows, and the
 * loading state is a state flow. Any exception in login or logout reaches the shared
 * exceptionHandler, which clears loading and queues the error.
 */
package velvitor.android.login

import app.db.AccountStore
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.VelvitorApi
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import velvitor.android.VelvitorApp
import app.main.AppUtils

class LoginViewModel : ViewModel() {
  sealed class LoginResult {
    object Success : LoginResult()
  }

  data class UIState(val loading: Boolean = false)

  /**
   * Conflated: while nobody collects, only the newest error is kept and older ones are dropped.
   */
  private val errorChannel = Channel<Exception>(Channel.CONFLATED)
  val errors = errorChannel.receiveAsFlow()
  private val resultChannel = Channel<LoginResult>(Channel.CONFLATED)
  val loginResults = resultChannel.receiveAsFlow()
  val mutableState = MutableStateFlow(UIState())
  val uiState = mutableState.asStateFlow()

  val exceptionHandler = CoroutineExceptionHandler { _, exception ->
    mutableState.value = UIState()
    errorChannel.trySendBlocking(exception as Exception)
  }

  fun login(code: String) {
    viewModelScope.launch(exceptionHandler) {
      // On success loading is never cleared here, because the activity finishes on Success
      // instead.
      mutableState.value = UIState(true)
      withContext(Dispatchers.IO) {
        // The result is delivered through resultChannel.
        run {
          VelvitorApi.requestAccessToken(
            "redirect_uri=velvitor%3A%2F%2Fandroid%2F&grant_type=authorization_code&code=$code",
            null
          )
          AppUtils.onLogin()
          AccountStore.syncMyAccount()
          with(VelvitorApp.instance.accountSettings) {
            val accountId = AccountStore.getMyAccount().id
            current().setFlag(accountId.toString(), true)
          }
          // Waits for the messaging token on this IO thread. If it fails, the exception goes to
          // the handler and Success is not sent.
          val token = Tasks.await(Firebase.messaging.token)
          VelvitorApi.registerDevice(token)
          resultChannel.trySendBlocking(LoginResult.Success)
        }
      }
    }
  }

  fun logout() {
    viewModelScope.launch(exceptionHandler) {
      withContext(Dispatchers.IO) {
        login.logout()
      }
    }
  }

  fun extractAuthCode(uri: Uri): String? = listOf(
    *uri.toString().split("?").toTypedArray()
  ).let { bits ->
    if (bits.isEmpty()) return@let null
    return@let if (bits[0] == "velvitor://android/" && bits.size > 1 && bits[1].startsWith("code=")) {
      // expected to exclude `code=`
      bits[1].substring(5)
    } else {
      null
    }
  }
}
