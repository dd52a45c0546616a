package reflect

/**
 * ClassReference bases both equality and hashing entirely on this Java class.
 */
interface JvmClassProvider {

    /**
     * Returns the Java class this instance stands for.
     */
    val jClass: Class<*>
}
