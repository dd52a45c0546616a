/*
 * Extends Kotlin's Function with an arity property that implementers supply.
 */
package reflect

interface ArityFunction<out R> : Function<R> {
    val arity: Int
}
