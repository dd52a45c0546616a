/*
 * Function object that hands a device token to a background job on the IO dispatcher and returns
 * without waiting for it.
 */
package fcm

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object RegisterDeviceAction: (String) -> Unit {
    override fun invoke(deviceToken: String) {
        CoroutineScope(Dispatchers.IO).launch {
            RegisterDeviceJob(deviceToken).execute()
        }
    }
}
