package z8

import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder

// Adds one element per registered subclass serializer, keyed by its serial name.
class b_2(
    val i: e<Any>,
) : (ClassSerialDescriptorBuilder) -> Unit {
    /**
     * Element order follows the iteration order of i.e, so the descriptor's element indices follow
     * it too.
     */
    override fun invoke(builder: ClassSerialDescriptorBuilder) {
        for ((name, serializer) in i.e) {
            builder.element(name, serializer.c())
        }
    }
}
