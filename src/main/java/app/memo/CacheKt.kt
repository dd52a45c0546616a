package app.memo

import c9.h_2
import app.analytics.codec.a_2

/**
 * Returns the receiver itself when the check passes; otherwise wraps it.
 */
fun <T> a_2<T>.cached(): a_2<T> {
    return if (!c().f()) {
        h_2(this)
    } else {
        this
    }
}
