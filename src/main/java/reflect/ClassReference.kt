/*
 * Wraps a Java class as a JvmClassProvider; equality and hash follow the wrapped class, and its
 * text notes that Kotlin reflection is unavailable.
 */
package reflect

class ClassReference(
    override val jClass: Class<*>
) : JvmClassProvider {
    override fun equals(other: Any?): Boolean =
        other is ClassReference && jClass == other.jClass

    override fun hashCode(): Int =
        jClass.hashCode()

    override fun toString(): String =
        "$jClass (Kotlin reflection is not available)"
}
