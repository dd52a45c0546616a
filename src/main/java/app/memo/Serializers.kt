package app.memo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable

/**
 * Returns the receiver itself when the check passes; otherwise wraps it.
 */
fun <T : Any> KSerializer<T>.cached(): KSerializer<T?> {
    return if (!descriptor.isNullable) {
        nullable
    } else {
        this as KSerializer<T?>
    }
}
