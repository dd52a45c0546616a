package app.memo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable

/**
 * The serializer that also takes null: the receiver itself when it already does, else its
 * nullable wrapper.
 */
fun <T : Any> KSerializer<T>.toNullable(): KSerializer<T?> {
    return if (!descriptor.isNullable) {
        nullable
    } else {
        // Unchecked cast. A serializer with a nullable descriptor already handles null.
        this as KSerializer<T?>
    }
}
