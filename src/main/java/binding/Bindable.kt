package binding

/**
 * A view that reports user actions to one listener at a time; the host registers the listener
 * while it is started and unregisters it when stopped.
 */
interface Bindable<L> {
    fun registerListener(listener: L)

    /**
     * Takes no argument because it drops whichever listener is currently registered.
     */
    fun unregisterListener()
}
