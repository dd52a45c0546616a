package app.worker

import androidx.work.ListenableWorker
import androidx.work.OverwritingInputMerger
import androidx.work.WorkRequest

class OverwritingWorkRequest(
    builder: OverwritingWorkRequestBuilder
) : WorkRequest(builder.a, builder.b, builder.c) {

    class OverwritingWorkRequestBuilder(worker: Class<out ListenableWorker>)
        : WorkRequest.Builder<OverwritingWorkRequestBuilder, OverwritingWorkRequest>(worker) {

        init {
            // Sets the input merger so a later value overwrites an earlier one for the same key.
            b.d = OverwritingInputMerger::class.java.name
        }
    }
}
