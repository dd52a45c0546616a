/*
 * Covariant interface whose single method c returns a SerialDescriptor.
 */
package z8

import kotlinx.serialization.descriptors.SerialDescriptor

interface a_2<out T> {
    fun c(): SerialDescriptor
}
