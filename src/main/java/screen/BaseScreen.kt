package screen

import android.view.View
import binding.Bindable

/**
 * The view half of a screen: it owns the root view and passes user actions to the registered
 * listener, which is null while the host is stopped.
 */
abstract class BaseScreen<L> : Bindable<L> {
    abstract val rootView: View

    /**
     * Readers must allow for null: it is null before registerListener and after
     * unregisterListener.
     */
    var listener: L? = null
        private set

    override fun registerListener(listener: L) {
        this.listener = listener
    }

    override fun unregisterListener() {
        listener = null
    }
}
