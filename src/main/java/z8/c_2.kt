/*
 * Supplies the element layout for a sealed descriptor: a string "type" element, then a "value"
 * element whose nested contextual descriptor b_2 fills from the same serializer.
 */
package z8

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.buildSerialDescriptor

@OptIn(InternalSerializationApi::class)
class c_2(
    val i: SealedClassSerializer<Any>,
) : (ClassSerialDescriptorBuilder) -> Unit {
    override fun invoke(builder: ClassSerialDescriptorBuilder) {
        builder.element("type", String.serializer().descriptor)
        // The nested name embeds the base class's simple name, so a base class Foo yields
        // kotlinx.serialization.Sealed<Foo>.
        builder.element(
            "value",
            buildSerialDescriptor(
                "kotlinx.serialization.Sealed<" + i.baseClass.simpleName + ">",
                SerialKind.CONTEXTUAL,
                builder = b_2(i),
            ),
        )
    }
}
