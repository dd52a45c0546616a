/*
 * Supplies a SEALED descriptor for j, with c_2 laying out its elements and b_2 listing the
 * subclasses.
 */
package z8

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildSerialDescriptor

// Builds the sealed descriptor with a "type" and a "value" element.
@OptIn(InternalSerializationApi::class)
class d_2(
    val j: SealedClassSerializer<Any>,
) : () -> SerialDescriptor {
    /**
     * Fixed serial name for the descriptor, independent of j's base class.
     */
    val i = "velvitor.android.analytics.AppEvent"

    override fun invoke(): SerialDescriptor =
        buildSerialDescriptor(i, PolymorphicKind.SEALED, builder = c_2(j))
}
