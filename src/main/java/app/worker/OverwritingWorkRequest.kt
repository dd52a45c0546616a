package app.worker

import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.OverwritingInputMerger
import androidx.work.WorkRequest

class OverwritingWorkRequest(
    builder: OverwritingWorkRequestBuilder
) : WorkRequest(builder.request.id, builder.request.workSpec, builder.request.tags) {

    // WorkRequest.Builder cannot be subclassed outside androidx.work (package-private constructor
    // and abstract members), so the id, spec and tags come from a OneTimeWorkRequest.Builder.
    class OverwritingWorkRequestBuilder(worker: Class<out ListenableWorker>) {
        val request: WorkRequest = OneTimeWorkRequest.Builder(worker).build()

        init {
            // Sets the input merger so a later value overwrites an earlier one for the same key.
            request.workSpec.inputMergerClassName = OverwritingInputMerger::class.java.name
        }
    }
}
