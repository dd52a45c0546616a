package z8

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder

// Adds one element per registered subclass serializer, keyed by its serial name.
@OptIn(InternalSerializationApi::class)
class b_2(
    val i: SealedClassSerializer<Any>,
) : (ClassSerialDescriptorBuilder) -> Unit {
    /**
     * Element order follows the iteration order of i.e, so the descriptor's element indices follow
     * it too.
     */
    override fun invoke(builder: ClassSerialDescriptorBuilder) {
        // SealedClassSerializer.serialName2Serializer is private, so it is read by reflection.
        @Suppress("UNCHECKED_CAST")
        val e = SealedClassSerializer::class.java.getDeclaredField("serialName2Serializer")
            .apply { isAccessible = true }.get(i) as Map<String, KSerializer<*>>
        for ((name, serializer) in e) {
            builder.element(name, serializer.descriptor)
        }
    }
}
