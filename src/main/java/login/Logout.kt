/*
 * Logs out on the IO dispatcher, since unregisterToken blocks on a Firebase task and a network
 * call.
 */
package login

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun logout() {
    withContext(Dispatchers.IO) {
        unregisterToken()
    }
}
